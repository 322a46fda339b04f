/*
 * Carries one mail notification: a fixed event type plus the mailer, the mail and, for failures,
 * the exception. The last three can be replaced through setters after construction. Both shorter
 * constructors delegate to the four-argument one and pass null for the parts they omit, so an
 * event can start empty and be filled in later.
 */
package jp.syvevik.adv.common.net.mail.smtp.event;

import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.Mailer;

/**
 * メールイベント。
 * <p><i>
 * このクラス及びサブクラスはNot-Thread Safeです。
 * </i></p>
 */
public class MailingEvent {

    /**
     * Only the type is final, so listeners can rely on it not changing while the other fields may
     * be reassigned.
     */
    private final MailingEventType type;

    private Mailer mailer;

    private Mail mail;

    private Exception exception;

    public MailingEvent(MailingEventType type) {
        this(type, null, null, null);
    }

    public MailingEvent(MailingEventType type, Mailer mailer, Mail mail) {
        this(type, mailer, mail, null);
    }

    public MailingEvent(MailingEventType type, Mailer mailer, Mail mail, Exception exception) {
        this.type = type;
        this.mailer = mailer;
        this.mail = mail;
        this.exception = exception;
    }

    /**
     * イベントタイプ。
     */
    public MailingEventType getType() {
        return type;
    }

    /**
     * メーラーの取得。
     * @return メーラー
     */
    public Mailer getMailer() {
        return mailer;
    }

    /**
     * メーラーの設定。
     * @param mailer メーラー
     */
    public void setMailer(Mailer mailer) {
        this.mailer = mailer;
    }

    /**
     * メールの取得。
     * @return メール
     */
    public Mail getMail() {
        return mail;
    }

    /**
     * メールの設定。
     * @param mail メール
     */
    public void setMail(Mail mail) {
        this.mail = mail;
    }

    /**
     * 例外取得。
     * @return 例外
     */
    public Exception getException() {
        return exception;
    }

    /**
     * 例外設定。
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

}
