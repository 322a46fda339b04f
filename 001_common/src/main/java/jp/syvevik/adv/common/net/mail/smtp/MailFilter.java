package jp.syvevik.adv.common.net.mail.smtp;

/**
 * メールフィルター。
 */
public interface MailFilter {

    /**
     * メール送信受け入れチェック。
     * @param mailer メーラー
     * @param mail メール
     * @return TRUEは受け入れ、FALSEは拒否する場合
     */
    boolean accepts(Mailer mailer, Mail mail);

}
