package jp.syvevik.adv.common.net.mail.smtp;

import javax.mail.MessagingException;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 * メーラー。
 * 各実装インタフェースはメールの送信機能を実装します。
 */
public interface Mailer extends Lifecycle {

    /**
     * メール送信。
     * @param mail 送信するメール
     * @return TRUEは処理済み（非同期処理の場合は呼び出しが成功すれば）、FALSEは拒否したい場合（メールフィルタなど）
     * @throws MessagingException メール送信に失敗する場合
     */
    boolean send(Mail mail) throws MessagingException;

    /**
     * 設定取得。
     * @return 設定。デフォルト値はNULL。
     */
    MailerConfig getConfig();

    /**
     * 設定変更。
     * <p>
     * このメソッドは設定を置き換えるだけではなく、メーラーにより実行時に設定変更を反映するようにする場合もあります。
     * </p>
     * @param config 設定
     */
    void setConfig(MailerConfig config);

    /**
     * メールフィルター登録。
     * <p><i>
     * メールフィルターを登録する場合メールの送信時には登録されたメールフィルタを経由してから実行しなければならない。
     * </i></p>
     * @param filter メールフィルター
     * @return 正常に登録できた場合TRUE、既に登録されているかNULLの場合FALSE
     * @see #removeMailFilter(MailFilter)
     */
    boolean addMailFilter(MailFilter filter);

    /**
     * メールフィルター削除。
     * @param filter メールフィルター
     * @return 正常に削除できた場合TRUE、登録されていないかNULLの場合FALSE
     * @see #addMailFilter(MailFilter)
     */
    boolean removeMailFilter(MailFilter filter);

    /**
     * メールリスナー登録。
     * 処理したいメールイベント通知を送りたい場合使用します。
     * @param listener メールリスナー
     * @return 正常に登録できた場合TRUE、既に登録されているかNULLの場合FALSE
     */
    boolean addMailListener(MailListener listener);

    /**
     * メールリスナー削除。
     * @param listener メールリスナー
     * @return 正常に削除できた場合TRUE、登録されていないかNULLの場合FALSE
     */
    boolean removeMailListener(MailListener listener);

}
