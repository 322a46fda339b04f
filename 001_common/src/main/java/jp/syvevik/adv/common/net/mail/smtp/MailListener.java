package jp.syvevik.adv.common.net.mail.smtp;

import jp.syvevik.adv.common.net.mail.smtp.event.MailingEvent;

/**
 * メールリスナー。
 */
public interface MailListener {

    /**
     * メールイベントの処理。
     * @param event メールイベント
     */
    void onEvent(MailingEvent event);

}
