/*
 * Decouples the caller from delivery. send queues a MailingTask on an executor and returns at
 * once, and a worker thread later hands the mail to an inner mailer. Configuration, filters and
 * listeners are all forwarded to that inner mailer. Starting starts the inner mailer and sets up
 * the executor; stopping shuts the executor down before stopping the inner mailer. Send failures
 * do not reach the caller and are logged by the task or the executor listener.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.mailer;

import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;

import jp.syvevik.adv.common.net.mail.smtp.Mail;
import jp.syvevik.adv.common.net.mail.smtp.MailFilter;
import jp.syvevik.adv.common.net.mail.smtp.MailListener;
import jp.syvevik.adv.common.net.mail.smtp.Mailer;
import jp.syvevik.adv.common.net.mail.smtp.MailerConfig;
import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutors;
import jp.syvevik.adv.common.utils.concurrent.future.XRunnableFuture;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * メールの呼び出しと実際のメール送信の処理を非同期化するメーラー。
 * フィルター及びリスナー機能はInner Mailerに任せる。
 */
public class AsyncMailer extends AbstractLifecycle implements Mailer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncMailer.class);

    protected final AtomicReference<Mailer> mailer;

    protected final AtomicReference<XExecutorService> executor;

    public AsyncMailer(Mailer mailer) {
        this(mailer, null);
    }

    public AsyncMailer(Mailer mailer, XExecutorService executor) {
        this.mailer = new AtomicReference<Mailer>(mailer);
        this.executor = new AtomicReference<XExecutorService>(executor);
    }

    @Override
    protected void doStart() throws Exception {
        // The inner mailer is started with this mailer's verbose setting before any task can be
        // submitted to it.
        getMailer().setVerbose(isVerbose());
        getMailer().start();
        // compareAndSet keeps an executor supplied through the constructor or setExecutor. It
        // creates a one-thread pool named "mailer" only when none is set.
        executor.compareAndSet(null, XExecutors.newFixedThreadPool("mailer", 1));
        executor.get().addExecutorListener(new Listener());
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        // getAndSet(null) clears the executor, so the next start creates a fresh pool even if one
        // was supplied earlier. The timeout returned by the shutdown is the one passed to stopping
        // the inner mailer.
        timeout = ConcurrentUtils.shutdownAndAwaitTermination(executor.getAndSet(null), timeout);
        timeout = LifecycleUtils.stop(getMailer(), timeout);
    }

    @Override
    public void setVerbose(boolean verbose) {
        super.setVerbose(verbose);
        // The inner mailer may not be set yet, so it is updated only when present.
        if (getMailer() != null) {
            getMailer().setVerbose(verbose);
        }
    }

    public Mailer getMailer() {
        return mailer.get();
    }

    public void setMailer(Mailer mailer) {
        this.mailer.set(mailer);
    }

    public XExecutorService getExecutor() {
        return executor.get();
    }

    public void setExecutor(XExecutorService executor) {
        this.executor.set(executor);
    }

    @Override
    public MailerConfig getConfig() {
        return getMailer().getConfig();
    }

    @Override
    public void setConfig(MailerConfig config) {
        getMailer().setConfig(config);
    }

    @Override
    public boolean addMailFilter(MailFilter filter) {
        return getMailer().addMailFilter(filter);
    }

    @Override
    public boolean removeMailFilter(MailFilter filter) {
        return getMailer().removeMailFilter(filter);
    }

    @Override
    public boolean addMailListener(MailListener listener) {
        return getMailer().addMailListener(listener);
    }

    @Override
    public boolean removeMailListener(MailListener listener) {
        return getMailer().removeMailListener(listener);
    }

    @Override
    public boolean send(Mail mail) throws MessagingException {
        assertRunning();
        // The mail is not checked for null here. true means only that the task was submitted; the
        // inner mailer's own result, including a filter rejection, is discarded by the task.
        getExecutor().submit(new MailingTask(mail));
        return true;
    }

    /**
     * メール送信タスク。
     */
    protected class MailingTask implements Runnable {

        protected final Mail mail;

        /**
         * タスク生成。
         * @param mail メール
         */
        public MailingTask(Mail mail) {
            this.mail = mail;
        }

        /**
         * メール取得。
         * @return メール
         */
        public final Mail getMail() {
            return mail;
        }

        /**
         * run is final, so every subclass's send keeps this catch: an exception is logged and the
         * task ends normally.
         */
        @Override
        public final void run() {
            try {
                send();
            } catch (Exception e) {
                LOGGER.error("failed to send mail: " + mail, e);
            }
        }

        /**
         * メール送信。
         * @throws Exception メール送信に失敗する場合
         */
        protected void send() throws Exception {
            getMailer().send(mail);
        }

    }

    /**
     * エグゼキュターリスナー。
     */
    protected class Listener extends XExecutorListenerAdaptor {

        @Override
        public void afterSubmit(XExecutorService executor, RunnableFuture<?> rf, Exception exception) {
            if (exception != null) {
                // These casts require the future to be an XRunnableFuture wrapping a MailingTask,
                // which holds for tasks queued by send.
                MailingTask task = (MailingTask) ((XRunnableFuture) rf).getTask();
                LOGGER.error("failed to send mail: " + task.getMail(), exception);
            }
        }

        @Override
        public void afterExecute(XExecutorService executor, RunnableFuture<?> rf) {
            try {
                // Because run catches every Exception, a failure seen here comes from something
                // other than an ordinary exception in send, such as cancellation.
                rf.get();
            } catch (Exception e) {
                MailingTask task = (MailingTask) ((XRunnableFuture) rf).getTask();
                LOGGER.error("failed to send mail: " + task.getMail(), e);
            }
        }

    }

}
