package jp.syvevik.adv.common.messaging.impl.jgroups;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The envelope sent over a JGroups channel: the message, and for request/reply the id of the
 * posting producer (-1 when none) and of the request.
 */
public class JGroupsMessage<T extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T message;
	/**
	 * -1 means no producer posted this message; a real producer id replaces it.
	 */
	private int producerId = -1;
	/**
	 * Stays 0 until set; together with producerId, it pairs a reply with its request.
	 */
	private int messageId;

	public JGroupsMessage(T message) {
		this.message = message;
	}

	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("producerId", this.producerId)
				.append("messageId", this.messageId).append("message", this.message).toString();
	}

	public T getMessage() {
		return message;
	}

	public int getProducerId() {
		return producerId;
	}

	public void setProducerId(int producerId) {
		this.producerId = producerId;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
}
