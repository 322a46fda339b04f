/*
 * Holds what was read from a fetched mail, filled through setters; every field stays null until it
 * is set.
 */
package jp.syvevik.adv.common.net.mail.pop3;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * What MailParser reads out of a fetched mail: its text content, subject, recipient and date.
 */
public class ParsedMail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private String subject;
	/**
	 * Holds one recipient as a single string.
	 */
	private String to;
	private Date date;

	/**
	 * Shows the subject, recipient and date but not the content.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("subject", subject).append("to", to).append("date", date).toString();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
