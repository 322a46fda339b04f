package jp.syvevik.adv.common.net.mail.smtp;

import java.io.Serializable;

/**
 * メーラー設定。
 * <p><i>
 * このインタフェースの実装クラスはスレッドセーフでなければなりません。
 * </i></p>
 */
public interface MailerConfig extends Serializable {

    /**
     * SMTPサーバ名(host)の取得。
     * @return SMTPサーバ名
     */
    String getHost();

    /**
     * ユーザ名の取得。
     * @return ユーザ名
     */
    String getUser();

    /**
     * パスワードの取得。
     * @return パスワード
     */
    String getPassword();

    /**
     * 認証が必要かをチェック。
     * @return 認証が必要な場合TRUE
     */
    boolean isAuthenticated();

    /**
     * デフォルト文字セット取得。
     * @return デフォルト文字セット
     */
    String getCharset();

    /**
     * 転送エンコード取得。
     * @return エンコード
     */
    String getTransferEncoding();

    /**
     * トランスポートプロトコル取得。
     * @return トランスポートプロトコル
     */
    String getTransportProtocol();

}
