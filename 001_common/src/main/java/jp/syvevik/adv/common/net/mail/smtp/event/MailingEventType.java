package jp.syvevik.adv.common.net.mail.smtp.event;

/**
 * メールイベント種別。
 */
public enum MailingEventType {

    /**
     * メール送信前通知
     */
    PRE_SEND,

    /**
     * メール送信後通知
     */
    POST_SEND,

    /**
     * メール送信エラー通知
     */
    FAILED,

    /**
     * メール送信拒否通知（フィルター）
     */
    REJECTED,

}
