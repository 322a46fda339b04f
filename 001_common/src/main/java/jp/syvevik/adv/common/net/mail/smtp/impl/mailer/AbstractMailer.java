/*
 * Provides the shared send pipeline for mailers. send checks that the lifecycle is running and
 * that the mail is not null, then runs the registered filters in order, and hands the mail to the
 * subclass's doSend only if every filter accepts. A rejection is reported as a REJECTED event,
 * first to the mailer's listeners and then to the mail's own listeners. Configuration, filters and
 * listeners are held in an AtomicReference and two copy-on-write lists, so they can be changed
 * while other threads send.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.MailFilter;
import jp.syvevik.adv.common.net.mail.smtp.MailListener;
import jp.syvevik.adv.common.net.mail.smtp.Mailer;
import jp.syvevik.adv.common.net.mail.smtp.MailerConfig;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEvent;
import jp.syvevik.adv.common.net.mail.smtp.event.MailingEventType;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象メーラー。
 * メーラー実装用抽象クラス。
 */
public abstract class AbstractMailer extends AbstractLifecycle implements Mailer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMailer.class);

    private final AtomicReference<MailerConfig> config;

    /**
     * Copy-on-write lists let send and notifyMailListeners iterate over a snapshot without
     * locking. Additions or removals during a send take effect on the next one.
     */
    private final CopyOnWriteArrayList<MailFilter> filters;

    private final CopyOnWriteArrayList<MailListener> listeners;

    /**
     * メール送信処理(実装)。
     * @param mail メール
     * @param converter 変換処理
     * @throws MessagingException メール送信に失敗する場合
     */
    protected abstract void doSend(Mail mail, MimeMessageConverter converter) throws MessagingException;

    public AbstractMailer() {
        this(null);
    }

    public AbstractMailer(MailerConfig config) {
        this.config = new AtomicReference<MailerConfig>(config);
        this.filters = new CopyOnWriteArrayList<MailFilter>();
        this.listeners = new CopyOnWriteArrayList<MailListener>();
    }

    @Override
    public boolean send(Mail mail) throws MessagingException {
        // The single-argument form passes null as the converter to doSend.
        return send(mail, null);
    }

    /**
     * メール送信。
     * @param mail メール
     * @param converter MIMEメッセージの変換処理
     * @return 送信実行結果。TRUEは成功、FALSEはフィルタにより拒否
     * @throws MessagingException 送信実行中の例外
     */
    public boolean send(Mail mail, MimeMessageConverter converter) throws MessagingException {
        if (!isRunning()) {
            throw new IllegalStateException("the mailer has not been started");
        }
        if (mail == null) {
            throw new IllegalArgumentException("invalid parameter mail");
        }
        // Filters run in registration order, and the first rejection stops the loop. With filters
        // A then B, if A accepts and B rejects, listeners get a REJECTED event, false is returned,
        // and doSend is never called.
        for (MailFilter filter : getMailFilters()) {
            if (!filter.accepts(this, mail)) {
                notifyMailListeners(mail, new MailingEvent(MailingEventType.REJECTED, this, mail));
                return false;
            }
        }
        // A MessagingException from doSend propagates to the caller without being logged here. The
        // success log below is written only if doSend returned normally and verbose mode is on.
        doSend(mail, converter);
        if (isVerbose() && LOGGER.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("sent a mail: ").append(mail);
            LOGGER.info(sb.toString());
        }
        return true;
    }

    @Override
    public final MailerConfig getConfig() {
        return config.get();
    }

    @Override
    public final void setConfig(MailerConfig config) {
        this.config.set(config);
    }

    /**
     * メールフィルター一覧取得。
     * @return メールフィルター一覧
     */
    public final List<MailFilter> getMailFilters() {
        // The live list is returned rather than a copy, so elements added through it skip the null
        // and duplicate checks in addMailFilter.
        return filters;
    }

    @Override
    public final boolean addMailFilter(MailFilter filter) {
        if (filter == null) { // 登録不可
            return false;
        }
        // contains relies on the filter's equals, so two distinct filters that compare equal
        // cannot both be registered.
        if (filters.contains(filter)) { // 登録済み
            return false;
        }
        return filters.add(filter);
    }

    @Override
    public final boolean removeMailFilter(MailFilter filter) {
        if (filter == null) { // 削除不可
            return false;
        }
        return filters.remove(filter);
    }

    /**
     * メールリスナー一覧取得。
     * @return メールリスナー一覧
     */
    public final List<MailListener> getMailListeners() {
        return listeners;
    }

    @Override
    public final boolean addMailListener(MailListener listener) {
        if (listener == null) { // 登録不可
            return false;
        }
        if (listeners.contains(listener)) { // 登録済み
            return false;
        }
        return listeners.add(listener);
    }

    @Override
    public final boolean removeMailListener(MailListener listener) {
        if (listener == null) { // 削除不可
            return false;
        }
        return listeners.remove(listener);
    }

    /**
     * メールリスナーに向けてイベントを通知。
     * @param mail メール
     * @param event メールイベント
     */
    protected void notifyMailListeners(Mail mail, MailingEvent event) {
        // Mailer-level listeners are notified before the mail's own listeners. Each call is
        // wrapped, so an exception from one listener is logged and the rest still receive the
        // event.
        for (MailListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                LOGGER.error("failed to notify listener: " + listener + ", event: " + event, e);
            }
        }
        // A mail whose listener list is null gets no per-mail notifications.
        if (mail.getMailListeners() != null) {
            for (MailListener listener : mail.getMailListeners()) {
                try {
                    listener.onEvent(event);
                } catch (Exception e) {
                    LOGGER.error("failed to notify listener: " + listener + ", event: " + event, e);
                }
            }
        }
    }

    /**
     * MimeMessageConverter
     */
    interface MimeMessageConverter {

        /**
         * MimeMessage変換。
         * 送信前の最終のMimeMessageを操作する場合利用してもよい。
         * @param mimeMessage MIMEメール
         * @param mailSession メールセッション
         * @return 変換後のMIMEメッセージ
         * @throws Exception 変換に失敗する場合
         */
        MimeMessage convert(MimeMessage mimeMessage, Session mailSession) throws Exception;

    }

}
