/*
 * A mutable outgoing mail. The addresses, subject and body with their charsets, the transfer
 * encoding, the ordered extra headers, the attachments and the listeners are all set through
 * setters. The header map and attachment list start out empty, and addHeader and addAttachment
 * recreate them if a setter has put null in. Because the listener field is transient, a
 * deserialized copy has a null listener list, not an empty one.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.MailListener;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * メール。リスナーは直列化されない。
 */
public class BasicMail implements Mail {

    private static final long serialVersionUID = 1L;

    private String from;
    /**
     * Arrays are stored and returned as the same references, so a later change to the caller's
     * array shows up in the mail.
     */
    private String[] to;
    private String[] cc;
    private String[] bcc;
    private String[] replyTo;
    private boolean html;
    private Date sentDate;
    private String subject;
    private String subjectCharset;
    private String content;
    private String contentCharset;
    private String transferEncoding;
    /**
     * LinkedHashMap keeps headers in insertion order; putting a name again replaces its value but
     * keeps its first position.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private List<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * After deserialization this is null; setMailListeners is the only way here to give the mail a
     * list again.
     */
    private transient List<MailListener> mailListeners = new ArrayList<MailListener>();

    /**
     * Leaves out the body, charsets, sent date, html flag and listeners; address arrays print
     * their elements.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("from", from).append("to", to).append("cc", cc).append("bcc", bcc)
            .append("replyTo", replyTo).append("subject", subject).append("headers", headers)
            .append("attachments", attachments).toString();
    }

    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new LinkedHashMap<String, String>();
        }
        headers.put(name, value);
    }

    /**
     * Duplicates are kept, so adding the same attachment twice lists it twice.
     */
    public void addAttachment(Attachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<Attachment>();
        }
        attachments.add(attachment);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public String[] getCc() {
        return cc;
    }

    public void setCc(String[] cc) {
        this.cc = cc;
    }

    public String[] getBcc() {
        return bcc;
    }

    public void setBcc(String[] bcc) {
        this.bcc = bcc;
    }

    public String[] getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String[] replyTo) {
        this.replyTo = replyTo;
    }

    public boolean isHtml() {
        return html;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubjectCharset() {
        return subjectCharset;
    }

    public void setSubjectCharset(String subjectCharset) {
        this.subjectCharset = subjectCharset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentCharset() {
        return contentCharset;
    }

    public void setContentCharset(String contentCharset) {
        this.contentCharset = contentCharset;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    /**
     * Returns the live map, so changes made through it change the mail.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the caller's map, not a copy; null is allowed and addHeader replaces it later.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<MailListener> getMailListeners() {
        return mailListeners;
    }

    public void setMailListeners(List<MailListener> mailListeners) {
        this.mailListeners = mailListeners;
    }
}
