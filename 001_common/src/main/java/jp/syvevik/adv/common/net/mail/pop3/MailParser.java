/*
 * Flattens a JavaMail message into one text string, then pulls a subject, a To value and a date
 * out of that text with regular expressions. parse calls getContent, which walks multipart bodies
 * recursively: inline text parts are added with their headers, related and alternative multiparts
 * and attached rfc822 messages are walked again, delivery-status parts are decoded with the
 * charset named in their header, and any other part is added as Base64 text. The matchers are
 * per-instance state that each call resets.
 */
package jp.syvevik.adv.common.net.mail.pop3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailParser {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MailParser.class);

	/**
	 * These matchers belong to each instance and are reset on every use, so one MailParser must
	 * not be used by two threads at once, and a call nested inside another decode overwrites the
	 * outer matcher state.
	 */
	private final Matcher subjectMatcher = Pattern.compile(
			"=\\?(\\p{Print}+)\\?=$", Pattern.MULTILINE).matcher("");
	/**
	 * Captures the rest of a line starting with "To:", leading space included.
	 */
	private final Matcher toMatcher = Pattern.compile("^To:(.*)$",
			Pattern.MULTILINE).matcher("");
	private final Matcher dateMatcher = Pattern.compile("^Date:(.*)$",
			Pattern.MULTILINE).matcher("");
	/**
	 * Because the first group is greedy, group 2 is the text after the last "charset=" on the
	 * line.
	 */
	private final Matcher contentTypeMatcher = Pattern.compile(
			"^Content-Type:(.*)charset=(.*)$", Pattern.MULTILINE).matcher("");

	public ParsedMail parse(Message msg) throws Exception {
		if (msg == null) {
			return null;
		}

		// Top-level headers are left out, so the subject, To and Date matches come from headers of
		// parts or attached messages that appear in the text.
		String content = getContent(msg, false);

		ParsedMail mail = new ParsedMail();
		mail.setContent(content);
		
		subjectMatcher.reset(content);
		toMatcher.reset(content);
		dateMatcher.reset(content);
		
		StringBuilder subject = new StringBuilder();
		// Each line that ends in an encoded word is decoded, and the results are joined with no
		// separator.
		while(subjectMatcher.find()) {
			String s = subjectMatcher.group();
			try {
				subject.append(MimeUtility.decodeText(s));
			} catch (UnsupportedEncodingException e) {
				// Keeps the undecoded text so the subject is never shorter than what was found.
				subject.append(s);
				LOGGER.info("faile to parse subject line: " + s + ", detail: " + e.toString());
			}
		}
		mail.setSubject(subject.toString());
		
		String to = null;
		if(toMatcher.find()) {
			to = toMatcher.group(1);
		}
		mail.setTo(to);
		
		Date date = null;
		// Only the first Date line is used; if it does not parse, the date stays null.
		if(dateMatcher.find()) {
			String s = dateMatcher.group(1);
			try {
				MailDateFormat mdf = new MailDateFormat();  
				date = mdf.parse(s);
			} catch (Exception exp) {
				LOGGER.info("faile to parse date: " + s);
			}
		}
		mail.setDate(date);
		
		return mail;
	}

	private String getContent(Message msg, boolean includeHeader) throws Exception {
		StringBuilder r = new StringBuilder();

		// Any type other than text or multipart throws, so parse fails for such a message.
		if (msg.isMimeType("text/plain") || msg.isMimeType("text/html")) {
			r.append(decode(msg, includeHeader));
		} else if (msg.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) msg.getContent();
			r.append(getContent(mp));
		} else {
			throw new Exception(
					"invalid content type: " + msg.getContentType());
		}

		return r.toString();
	}

	private String getContent(Multipart mp) throws Exception {
		BufferedReader reader = null;
		StringBuilder r = new StringBuilder();
		try {
			// A count failure yields 0, so that multipart adds nothing to the text.
			int count = getCountQuietly(mp);
			for (int i = 0; i < count; i++) {
				Part part = mp.getBodyPart(i);

				StringBuilder header = new StringBuilder();
				Enumeration e = part.getAllHeaders();
				while (e.hasMoreElements()) {
					Header h = (Header) e.nextElement();
					header.append(h.getName()).append(":").append(h.getValue())
							.append("\n");
				}

				String disposition = getDispositionQuietly(part);
				// A disposition that could not be read comes back as "", which is neither null nor
				// inline, so that text part falls through to the later branches.
				if ((disposition == null || Part.INLINE.equalsIgnoreCase(disposition))
						&& (part.isMimeType("text/plain") || part
								.isMimeType("text/html"))) {
					r.append(decode(header.toString(), part) + "\n");
				} else if (part.isMimeType("multipart/related")
						|| part.isMimeType("multipart/alternative")) {
					r.append("\n").append(header.toString()).append("\n");
					String c = getContent((Multipart) part.getContent());
					if (c != null) {
						r.append(c).append("\n");
					}
				} else if (part.isMimeType("message/delivery-status")) {
					r.append(
							decode(header.toString(),
									(InputStream) part.getContent())).append(
							"\n");
				} else if (part.isMimeType("message/rfc822")) {
					r.append("\n").append(header.toString()).append("\n");
					// Only attached messages get their own headers, set between blank lines.
					r.append(getContent((Message) part.getContent(), true));
				} else {
					r.append("\n").append(header.toString()).append("\n");
					// The fallback for attachments and unknown types, written as Base64 lines of
					// 72 characters.
					r.append(Pop3Utils.encodeBase64(part.getInputStream())).append("\n");
				}
			}
		} finally {
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}

		return r.toString();
	}

	private int getCountQuietly(Multipart mp) {
		int count = 0;
		try {
			count = mp.getCount();
		} catch (MessagingException e) {
			LOGGER.warn("failed to get count, detail: " + e.toString());
			count = 0;
		}

		return count;
	}

	private String getDispositionQuietly(Part part) {
		String r = null;
		try {
			r = part.getDisposition();
		} catch (Exception e) {
			LOGGER.warn("failed to get disposition, detail: " + e.toString());
			r = "";
		}

		return r;
	}

	private String decode(Message msg, boolean includeHeader) throws Exception {
		// decoding header of message/rfc822
		String header = "";
		// The header block starts and ends with a newline, keeping it apart from the text around
		// it.
		if (includeHeader) {
			StringBuilder sb = new StringBuilder("\n");
			Enumeration e = msg.getAllHeaders();
			while (e.hasMoreElements()) {
				Header h = (Header) e.nextElement();
				sb.append(h.getName()).append(":").append(h.getValue())
						.append("\n");
			}
			sb.append("\n");
			header = sb.toString();
		}

		// JavaMail has already decoded the content (transfer encoding and charset).
		return header + (String) msg.getContent();
	}

	private String decode(String h, Part part) throws Exception {
		// Parts reach here only when they are text types, so the content is a String.
		return h + (String) part.getContent();
	}

	private String decode(String h, InputStream is) throws Exception {
		String charset = null;

		contentTypeMatcher.reset(h);
		if (contentTypeMatcher.find()) {
			// Only whitespace is trimmed; the empty string and null both make Pop3Utils.decode use
			// the platform default charset.
			charset = StringUtils.trimToEmpty(contentTypeMatcher.group(2));
		}

		return h + Pop3Utils.decode(is, charset);
	}
}
