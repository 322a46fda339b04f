/*
 * Hands mail to a Publisher instead of sending it over SMTP. send runs the filters in order and,
 * if all accept, converts the mail to a BasicMail whose attachments are byte arrays. That copy
 * goes to the publisher for delivery elsewhere. start and stop are passed through to the
 * publisher, and getConfig/setConfig are unsupported. Lifecycle events go only to listeners
 * attached to the mail itself, and the published copy drops them.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;

import jp.syvevik.adv.common.messaging.Publisher;
import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.MailFilter;
import jp.syvevik.adv.common.net.mail.smtp.MailListener;
import jp.syvevik.adv.common.net.mail.smtp.Mailer;
import jp.syvevik.adv.common.net.mail.smtp.MailerConfig;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEvent;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEventType;
import jp.syvevik.adv.common.net.mail.smtp.impl.BasicMail;
import jp.syvevik.adv.common.net.mail.smtp.impl.attachment.ByteArrayAttachment;
import jp.syvevik.adv.common.net.mail.smtp.impl.attachment.FileAttachment;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>Mailer</code> with message broker
 *
 */
public class DistributedMailer extends AbstractLifecycle
		implements Mailer {
    private static final Logger LOGGER = LoggerFactory.getLogger(
    		DistributedMailer.class);

    /**
     * CopyOnWriteArrayList lets send iterate a snapshot while filters are added or removed
     * concurrently, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MailFilter> filters =
    		new CopyOnWriteArrayList<MailFilter>();
	/**
	 * The constructor does not check for null. With a null publisher, doStart throws, and send
	 * reports the failure as a MessagingException.
	 */
	private final AtomicReference<Publisher<Mail>> publisher;
	/**
	 * Listeners added here are only stored and returned by getMailListeners. notifyMailListeners
	 * reads the mail's own listeners instead.
	 */
	private final CopyOnWriteArrayList<MailListener> listeners =
			new CopyOnWriteArrayList<MailListener>();
	
	/**
	 * @param publisher the publisher
	 */
	public DistributedMailer(Publisher<Mail> publisher) {
		this.publisher = new AtomicReference<Publisher<Mail>>(publisher);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void doStart() throws Exception {
		// Verbose is copied to the publisher before it starts, so it starts with the mailer's
		// current setting.
		getPublisher().setVerbose(isVerbose());
		getPublisher().start();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void doStop(long timeout) throws Exception {
		LifecycleUtils.stopQuietly(getPublisher(), timeout);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setVerbose(boolean verbose) {
		super.setVerbose(verbose);
		// The publisher may be null here, so verbose is forwarded only when one is present.
		if(getPublisher() != null) {
			getPublisher().setVerbose(verbose);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean send(Mail mail) throws MessagingException {
		// A null mail is treated as a programming error and throws IllegalArgumentException rather
		// than MessagingException.
		if(mail == null) {
			throw new IllegalArgumentException("invalid parameter mail");
		}
		
		// match mail filter
		for(MailFilter filter : getMailFilters()) {
			// The first filter that rejects the mail fires REJECTED and returns false, so the mail
			// is not converted or published.
			if(!filter.accepts(this, mail)) {
				notifyMailListeners(mail, new MailingEvent(
						MailingEventType.REJECTED, this, mail));
				
				// ignores this mail
				return false;
			}
		}
		
		try {
			// Both conversion errors, such as an unsupported attachment type, and publisher errors
			// end up wrapped in one MessagingException.
			Mail m = convert(mail);
			getPublisher().send(m);
			if(isVerbose() && LOGGER.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("sent a mail: ").append(m);
				LOGGER.info(sb.toString());
			}
			// true means only that the publisher accepted the mail, not that it was delivered.
			return true;
		} catch(Exception e) {
			throw new MessagingException(new StringBuilder().append(
					"failed to send mail: ").append(mail).toString(), e);
		}
	}
	
	/** gets publisher */
	public final Publisher<Mail> getPublisher() {
		return publisher.get();
	}
	
	/** {@inheritDoc} */
	@Override
	public MailerConfig getConfig() {
		// This mailer has no SMTP config, so both accessors always throw.
		throw new UnsupportedOperationException();
	}
	
	/** {@inheritDoc} */
	@Override
	public void setConfig(MailerConfig config) {
		throw new UnsupportedOperationException();
	}
	
	/** gets mail filters */
	public final List<MailFilter> getMailFilters() {
		return this.filters;
	}
	
	/** {@inheritDoc} */
	@Override
	public final boolean addMailFilter(MailFilter filter) {
		// Null or already-present filters, judged by equals, are refused with false.
		if(filter == null || filters.contains(filter)) {
			return false;
		}
		return this.filters.add(filter);
	}
	
	/** {@inheritDoc} */
	@Override
	public final boolean removeMailFilter(MailFilter filter) {
		if(filter == null) {
			return false;
		}
		return this.filters.remove(filter);
	}
	
	/** gets mail listeners */
	public final List<MailListener> getMailListeners() {
		return this.listeners;
	}
	
	/** {@inheritDoc} */
	@Override
	public final boolean addMailListener(MailListener listener) {
		if(listener == null || listeners.contains(listener)) {
			return false;
		}
		return this.listeners.add(listener);
	}
	
	/** {@inheritDoc} */
	@Override
	public final boolean removeMailListener(MailListener listener) {
		if(listener == null) {
			return false;
		}
		return this.listeners.remove(listener);
	}
	
	/**
	 * notifies mail listener
	 * 
	 * @param mail mail
	 * @param event event
	 */
	protected void notifyMailListeners(Mail mail, MailingEvent event) {
		// Events are sent to the listeners on the mail; a null list means no notification.
		if(mail.getMailListeners() == null) {
			return;
		}
		
		// notifies listeners
		for(MailListener listener : mail.getMailListeners()) {
			// A listener that throws is logged and skipped, so the remaining listeners still run
			// and send is not affected.
			try {
				listener.onEvent(event);
			} catch(Exception e) {
				LOGGER.error(new StringBuilder().append(
						"failed to notify listener: ").append(listener).append(
								", event: ").append(event).toString(), e);
			}
		}
	}

	/**
	 * converts mail for distribution
	 * 
	 * @param mail mail
	 * @return converted mail
	 * @throws Exception if conversion failed
	 */
	protected Mail convert(Mail mail) throws Exception {
		// A new BasicMail is built so the published object is a BasicMail whatever Mail type the
		// caller passed.
		BasicMail r = new BasicMail();
		r.setFrom(mail.getFrom());
		r.setTo(mail.getTo());
		r.setCc(mail.getCc());
		r.setBcc(mail.getBcc());
		r.setReplyTo(mail.getReplyTo());
		r.setHtml(mail.isHtml());
		r.setSentDate(mail.getSentDate());
		r.setSubject(mail.getSubject());
		r.setContent(mail.getContent());
		r.setHeaders(mail.getHeaders());
		r.setContentCharset(mail.getContentCharset());
		r.setSubjectCharset(mail.getSubjectCharset());
		r.setTransferEncoding(mail.getTransferEncoding());
		
		// mail listeners not supported in distributed mailer at the moment
		if(mail.getMailListeners() != null &&
				mail.getMailListeners().size() > 0) {
			LOGGER.warn(
					"mail listeners are not supported in distributed mailer at the moment");
		}
		// The published copy never carries listeners; a warning is logged only when the original
		// had some.
		r.setMailListeners(null);
		
		// attachment
		if(mail.getAttachments() != null) {
			List<Mail.Attachment> attachments =
					new LinkedList<Mail.Attachment>();
			
			for(Mail.Attachment attachment : mail.getAttachments()) {
				// Null attachment entries are dropped silently rather than failing the send.
				if(attachment == null) {
					continue;
				}
				if(attachment instanceof ByteArrayAttachment) {
					attachments.add(attachment);
				} else if(attachment instanceof FileAttachment) {
					// A FileAttachment is replaced by a ByteArrayAttachment built from it through
					// ByteArrayAttachment.valueOf.
					attachments.add(ByteArrayAttachment.valueOf(
							(FileAttachment) attachment));
				} else {
					// Any other attachment type aborts the whole send through the
					// MessagingException wrapper in send.
					throw new Exception(new StringBuilder().append(
							"unsupported attachment type: ").append(
									attachment.getClass()).toString());
				}
			}
			
			r.setAttachments(attachments);
		} else {
			// A null attachment list stays null instead of becoming an empty list.
			r.setAttachments(null);
		}
		
		
		return r;
	}
}
