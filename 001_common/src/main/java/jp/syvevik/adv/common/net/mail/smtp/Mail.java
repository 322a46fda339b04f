package jp.syvevik.adv.common.net.mail.smtp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

/**
 * メールインターフェイス。
 */
public interface Mail extends Serializable {

    /**
     * 送信者アドレス取得。
     * @return 送信者アドレス
     */
    String getFrom();

    /**
     * 宛先(To)取得。
     * @return ToのIDリスト
     */
    String[] getTo();

    /**
     * 宛先(Cc)取得。
     * @return CcのIDリスト
     */
    String[] getCc();

    /**
     * 宛先(Bcc)取得。
     * @return BccのIDリスト
     */
    String[] getBcc();

    /**
     * リプライ先取得。
     * @return リプライ先アドレスリスト
     */
    String[] getReplyTo();

    /**
     * HTMLか。
     * @return HTMLの場合TRUE、テキストの場合FALSE
     */
    boolean isHtml();

    /**
     * 送信日付取得。
     * @return 送信日付
     */
    Date getSentDate();

    /**
     * 件名取得。
     * @return 件名
     */
    String getSubject();

    /**
     * 件名の文字セットを取得。
     * @return 文字セット
     */
    String getSubjectCharset();

    /**
     * コンテント取得。
     * @return コンテント
     */
    String getContent();

    /**
     * 文字セットの取得。
     * @return 文字セット
     */
    String getContentCharset();

    /**
     * 転送エンコードの取得。
     * @return 転送エンコード
     */
    String getTransferEncoding();

    /**
     * ヘッダ一覧を取得。
     * @return ヘッダ一覧
     */
    Map<String, String> getHeaders();

    /**
     * 添付リスト取得。
     * @return 添付リスト
     */
    List<Attachment> getAttachments();

    /**
     * リスナ一覧を取得。
     * @return リスナ一覧
     */
    List<MailListener> getMailListeners();

    /**
     * 添付ファイル。
     */
    interface Attachment {

        /**
         * 名前の取得。
         * @return 名前
         */
        String getName();

        /**
         * データソース取得。
         * @return データソース
         */
        DataSource getDataSource();

    }

}
