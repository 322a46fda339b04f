package jp.syvevik.adv.common.net.mail.smtp;

import javax.mail.MessagingException;

/**
 * セキュアーメーラー。
 */
public interface SecuredMailer extends Mailer {

    /**
     * 暗号化したメール送信。
     * @param mail 送信するメール
     * @param keyAlias 証明書エイリアス
     * @return TRUEは処理済み（非同期処理の場合は呼び出しが成功すれば）、FALSEは拒否したい場合（メールフィルタなど）
     * @throws MessagingException メール送信に失敗する場合
     */
    boolean send(Mail mail, String keyAlias) throws MessagingException;

}
