/*
 * Adds encrypted sending to the asynchronous mailer. send with a key alias queues a task that
 * calls the inner mailer's secured send on the worker thread, while the inherited send queues a
 * plain send.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import javax.mail.MessagingException;

import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.SecuredMailer;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService;

/**
 * セキュアメールの呼び出しと実際のメール送信の処理を非同期化するメーラー。
 * フィルター及びリスナー機能はInner Mailerに任せる。
 */
public class AsyncSecuredMailer extends AsyncMailer implements SecuredMailer {

    /**
     * Both constructors take a SecuredMailer, which keeps the cast in SecuredMailingTask valid
     * unless setMailer later installs a plain Mailer.
     */
    public AsyncSecuredMailer(SecuredMailer mailer) {
        this(mailer, null);
    }

    public AsyncSecuredMailer(SecuredMailer mailer, XExecutorService executor) {
        super(mailer, executor);
    }

    @Override
    public boolean send(Mail mail, String keyAlias) throws MessagingException {
        if (!isRunning()) {
            throw new IllegalStateException("the mailer has not been started");
        }
        getExecutor().submit(new SecuredMailingTask(mail, keyAlias));
        return true;
    }

    /**
     * セキュアメール送信タスク。
     */
    protected class SecuredMailingTask extends MailingTask {

        private final String keyAlias;

        /**
         * タスク生成。
         * @param mail メール
         * @param keyAlias 証明書エイリアス
         */
        public SecuredMailingTask(Mail mail, String keyAlias) {
            super(mail);
            this.keyAlias = keyAlias;
        }

        /**
         * The key alias captured at submission is passed with the mail. As with plain sends, run
         * logs any failure.
         */
        @Override
        protected void send() throws Exception {
            ((SecuredMailer) getMailer()).send(mail, keyAlias);
        }

    }

}
