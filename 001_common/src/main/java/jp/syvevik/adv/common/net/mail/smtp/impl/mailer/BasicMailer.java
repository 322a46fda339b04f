/*
 * Sends one Mail synchronously through JavaMail. doSend fires a PRE_SEND event, validates the
 * mail, builds a fresh Session from the config, and builds a MimeMessage with recipients, body,
 * attachments and headers. It can pass that message through an optional converter, then sends it
 * with Transport and fires POST_SEND, or FAILED on any exception. When a DnsLookup is set, the
 * SMTP host name is replaced by the address it resolves to. Charset and transfer encoding come
 * from the mail when given and otherwise fall back to the config. Start and stop do nothing.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import jp.syvevik.adv.common.net.dns.DnsLookup;
import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.MailerConfig;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEvent;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEventType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Basic <code>Mailer</code>
 * 
 */
public class BasicMailer extends AbstractMailer {
	/**
	 * Held in an AtomicReference so setDnsLookup can swap or clear the lookup while other threads
	 * are sending. A null value means the configured host name is used as is.
	 */
	private final AtomicReference<DnsLookup> dnsLookup;
	
	/** constructor */
	public BasicMailer() {
		// Passes a null config and no DNS lookup. authenticate dereferences getConfig(), so a
		// config must be present before any mail is sent.
		this(null, null);
	}
	
	/**
	 * @param config mailer config
	 */
	public BasicMailer(MailerConfig config) {
		this(config, null);
	}
	
	/**
	 * @param config mailer config
	 * @param dnsLookup dns lookup
	 */
	public BasicMailer(MailerConfig config, DnsLookup dnsLookup) {
		super(config);
		// A null lookup is allowed here. getHost then returns the configured host unchanged.
		this.dnsLookup = new AtomicReference<DnsLookup>(dnsLookup);
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("config", getConfig())
				.append("filters", getMailFilters())
				.append("dnsLookup", getDnsLookup())
				.toString();
	}
	
	/** gets dns lookup */
	public DnsLookup getDnsLookup() {
		return dnsLookup.get();
	}
	
	/** sets dns lookup */
	public void setDnsLookup(DnsLookup dnsLookup) {
		this.dnsLookup.set(dnsLookup);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void doStart() throws MessagingException {
	}
	
	/** {@inheritDoc} */
	@Override
	protected void doStop(long timeout) throws Exception {
	}
	
	/** {@inheritDoc} */
	@Override
	protected void doSend(
			Mail mail, MimeMessageConverter converter) throws MessagingException {
		try {
			// PRE_SEND fires before validation, so a mail that validate rejects still produces
			// PRE_SEND followed by FAILED.
			notifyMailListeners(mail, new MailingEvent(
					MailingEventType.PRE_SEND, this, mail));

			// validate runs before any session or message is built, so a mail with no recipients
			// never touches the network.
			validate(mail);
			
			// authenticate session
			Session session = authenticate(mail);

			// create mime message
			MimeMessage message = createMimeMessage(mail, session);
			
			// convert message if necessary
			if(converter != null) {
				// The converter may return a different message, such as an encrypted one. The
				// session is passed along so the replacement can be built on the same session.
				message = converter.convert(message, session);
			}
			
			// send mail
			Transport.send(message);
			
			// Fires only after the send returned without throwing.
			notifyMailListeners(mail, new MailingEvent(
					MailingEventType.POST_SEND, this, mail));
		} catch(MessagingException e) {
			// The FAILED event carries the exception, and the MessagingException is rethrown
			// unchanged. AddressException from a malformed recipient also takes this path.
			notifyMailListeners(mail, new MailingEvent(
					MailingEventType.FAILED, this, mail, e));
			throw e;
		} catch(Exception e) {
			notifyMailListeners(mail, new MailingEvent(
					MailingEventType.FAILED, this, mail, e));
			// Any other exception, for example from the converter, is wrapped with the mail's text
			// and keeps the original cause.
			throw new MessagingException(
					new StringBuilder().append(
							"failed to send mail: ").append(mail).toString(), e);
		}
	}
	
	/**
	 * @param mail mail
	 * @throws MessagingException
	 */
	protected void validate(Mail mail) throws MessagingException {
		// Only To is required; Cc, Bcc and Reply-To are optional. StringUtils.isEmpty rejects both
		// null and "", while a whitespace-only subject or content passes.
		if(mail.getTo() == null || mail.getTo().length == 0) {
			throw new MessagingException("to can not be null");
		}
		if(StringUtils.isEmpty(mail.getSubject())) {
			throw new MessagingException("subject can not be null");
		}
		if(StringUtils.isEmpty(mail.getContent())) {
			throw new MessagingException("content can not be null");
		}
	}

	/** authenticate session
	 * 
	 * @param mail mail
	 * @return authenticated session
	 * @throws MessagingException
	 */
	protected Session authenticate(Mail mail) throws MessagingException {
		// Stays null unless the config enables authentication; Session.getInstance accepts a null
		// authenticator.
		Authenticator auth = null;
		// A new Properties object and Session.getInstance are used on every call, so config or DNS
		// changes take effect on the next send.
		Properties props = new Properties();
		
		// set mail host
		props.put("mail.smtp.host", getHost(getConfig().getHost()));
		props.put("mail.transport.protocol", getConfig().getTransportProtocol());
		
		// authenticate session
		if(getConfig().isAuthenticated()) {
			props.put("mail.smtp.auth", "true");
			auth = new BasicAuthenticator(
					getConfig().getUser(), getConfig().getPassword());
		}
		
		// create session
		return Session.getInstance(props, auth);
	}

	/** constructs mime message
	 * 
	 * @param mail mail
	 * @param session session
	 * @return mime message
	 * @throws MessagingException
	 */
	protected MimeMessage createMimeMessage(Mail mail, Session session) throws MessagingException {
		// construct mime message
		MimeMessage msg = new MimeMessage(session);
		
		// set mail from
		if(!StringUtils.isEmpty(mail.getFrom())) {
			// From is set only when the mail gives a non-empty value.
			msg.setFrom(new InternetAddress(mail.getFrom()));
		}
		
		// set mail to
		for(int i = 0; i < mail.getTo().length; i++) {
			msg.addRecipient(
				Message.RecipientType.TO,
				new InternetAddress(mail.getTo()[i].trim())
			);
		}
		
		// set mail cc
		if(mail.getCc() != null) {
			// A null Cc array is skipped, and an empty one adds nothing. Bcc below follows the
			// same rule.
			for(int i = 0; i < mail.getCc().length; i++) {
				msg.addRecipient(
					Message.RecipientType.CC,
					new InternetAddress(mail.getCc()[i].trim())
				);
			}
		}
		
		// set mail bcc
		if(mail.getBcc() != null) {
			for(int i = 0; i < mail.getBcc().length; i++) {
				msg.addRecipient(
					Message.RecipientType.BCC,
					new InternetAddress(mail.getBcc()[i].trim())
				);
			}
		}
		
		// set reply-to
		if(mail.getReplyTo() != null && mail.getReplyTo().length > 0) {
			// All Reply-To addresses are parsed first and then set in one call, replacing the
			// whole Reply-To list.
			InternetAddress[] addresses = new InternetAddress[mail.getReplyTo().length];
			for(int i = 0; i < addresses.length; i++) {
				addresses[i] = new InternetAddress(mail.getReplyTo()[i].trim());
			}
			msg.setReplyTo(addresses);
		}

		// set subject
		msg.setSubject(mail.getSubject(), getSubjectCharset(mail));
		
		// handles attachments
		if(mail.getAttachments() != null && mail.getAttachments().size() != 0) {
			// multipart mail
			MimeMultipart mainPart = new MimeMultipart();

			// main body
			MimeBodyPart mainBody = new MimeBodyPart();
			// With attachments the text becomes the first part of the multipart. One part per
			// attachment follows, in the order the mail returns them.
			setContent(mainBody, mail);
			mainPart.addBodyPart(mainBody);
			
			// attachment body
			for(Mail.Attachment attachment : mail.getAttachments()) {
				MimeBodyPart attachBody = new MimeBodyPart();
				// The DataHandler wraps the attachment's DataSource, so that source supplies the
				// part's bytes and content type.
				attachBody.setDataHandler(
						new DataHandler(attachment.getDataSource()));
				attachBody.setFileName(attachment.getName());
				mainPart.addBodyPart(attachBody);
			}
			
			// set multipart mail
			msg.setContent(mainPart);
		} else {
			// single mail
			setContent(msg, mail);
		}
		
		// set sent date
		msg.setSentDate(
				mail.getSentDate() == null ? new Date() : mail.getSentDate());
		
		// set headers
		if(mail.getHeaders() != null) {
			// Custom headers are applied last, so setHeader replaces any header of the same name
			// set above. For example, a "Subject" entry overrides the subject set earlier.
			for(Object key : mail.getHeaders().keySet()) {
				Object value = mail.getHeaders().get(key);
				msg.setHeader(key.toString(), value.toString());
			}
		}
		
		return msg;
	}
	
	/**
	 * @param host host
	 * @return host address
	 */
	private String getHost(String host) {
		// The lookup is read once, so a concurrent setDnsLookup cannot change it partway through
		// the call.
		DnsLookup dnsLookup = getDnsLookup();
		
		if(dnsLookup == null) {
			return host;
		}
		
		String r = host;
		// When resolution throws, the exception is swallowed and the host name from the config is
		// returned.
		try {
			InetAddress address = dnsLookup.lookup(host);
			
			if(r != null) {
				r = address.getHostAddress();
			}
		} catch(Exception e) {
			// ignore
		}
		return r;
	}
	
	/**
	 * @param mail mail
	 * @return subject charset
	 */
	private String getSubjectCharset(Mail mail) {
		// The subject charset falls back to the content charset and then to the config. For
		// example, an empty subject charset with content charset "UTF-8" gives "UTF-8".
		if(!StringUtils.isEmpty(mail.getSubjectCharset())) {
			return mail.getSubjectCharset();
		}
		if(!StringUtils.isEmpty(mail.getContentCharset())) {
			return mail.getContentCharset();
		}
		
		return getConfig().getCharset();
	}
	
	/**
	 * @param mail mail
	 * @return content charset
	 */
	private String getCharset(Mail mail) {
		// Unlike the subject, the body never uses the subject charset.
		if(!StringUtils.isEmpty(mail.getContentCharset())) {
			return mail.getContentCharset();
		}
		
		return getConfig().getCharset();
	}
	
	/**
	 * @param mail mail
	 * @return transfer encoding
	 */
	private String getTransferEncoding(Mail mail) {
		if(!StringUtils.isEmpty(mail.getTransferEncoding())) {
			return mail.getTransferEncoding();
		}
		
		return getConfig().getTransferEncoding();
	}
	
	/**
	 * @param part mime part
	 * @param mail mail
	 * @throws MessagingException
	 */
	private void setContent(MimePart part, Mail mail) throws MessagingException {
		// The content type is built as "text/html; charset=" or "text/plain; charset=" plus the
		// resolved charset, for example "text/plain; charset=UTF-8".
		if(mail.isHtml()) {
			part.setContent(
					mail.getContent(),
					new StringBuilder().append(
							"text/html; charset=").append(
									getCharset(mail)).toString());
		} else {
			part.setContent(
					mail.getContent(),
					new StringBuilder().append(
							"text/plain; charset=").append(
									getCharset(mail)).toString());
		}
		// set transfer encoding
		part.setHeader("Content-Transfer-Encoding", getTransferEncoding(mail));
	}

	/** {@code Authenticator} */
	private static class BasicAuthenticator extends Authenticator {
		/**
		 * The user and password are copied from the config when the session is created. JavaMail
		 * asks for them through getPasswordAuthentication when mail.smtp.auth is "true".
		 */
		private String user;
		private String password;
		
		public BasicAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}
		
		/** {@inheritDoc} */
		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password);
		}
	}

}
