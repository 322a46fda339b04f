/*
 * Routes each mail event to one of four hook methods, chosen by the event's type. Every hook does
 * nothing, so a subclass overrides only the notifications it needs and inherits empty handling for
 * the rest.
 */
package jp.syvevik.adv.common.net.mail.smtp;

import jp.syvevik.adv.common.net.mail.smtp.event.MailingEvent;

/**
 * メールリスナーアダプタ。
 */
public class MailListenerAdaptor implements MailListener {

    @Override
    public void onEvent(MailingEvent event) {
        // Each MailingEventType constant has its own case. The default branch is reached only if a
        // constant is added to the enum without a matching case here.
        switch (event.getType()) {
        case PRE_SEND:
            onPreSendEvent(event);
            break;
        case POST_SEND:
            onPostSendEvent(event);
            break;
        case FAILED:
            onFailedEvent(event);
            break;
        case REJECTED:
            onRejectedEvent(event);
            break;
        default:
            throw new RuntimeException("assertion failed, invalid event type: " + event.getType());
        }
    }

    /**
     * メール送信前通知の処理。
     * @param event メールイベント
     */
    protected void onPreSendEvent(MailingEvent event) {
        // NOP
    }

    /**
     * メール送信後通知の処理。
     * @param event メールイベント
     */
    protected void onPostSendEvent(MailingEvent event) {
        // NOP
    }

    /**
     * メール送信エラー通知の処理。
     * @param event メールイベント
     */
    protected void onFailedEvent(MailingEvent event) {
        // NOP
    }

    /**
     * メール送信拒否通知（フィルター）の処理。
     * @param event メールイベント
     */
    protected void onRejectedEvent(MailingEvent event) {
        // NOP
    }

}
