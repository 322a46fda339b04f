package jp.syvevik.adv.common.utils.csv;

/**
 * Shared settings for reading and writing. Changes take effect only when open() is called, because
 * that is when the underlying reader or writer is configured.
 */
public interface CsvFormat {

    /**
     * 文字コードを取得する
     * @return 文字コード
     */
    String getEncoding();

    /**
     * 文字コードを設定する
     * @param encoding 文字コード
     */
    void setEncoding(String encoding);

    /**
     * デリミタを取得する
     * @return デリミタ
     */
    char getDelimiter();

    /**
     * デリミタを設定する
     * @param delimiter デリミタ
     */
    void setDelimiter(char delimiter);

    /**
     * クォーテーション文字を取得する
     * @return クォーテーション文字
     */
    char getQualifier();

    /**
     * クォーテーション文字を設定する
     * @param qualifier クォーテーション文字
     */
    void setQualifier(char qualifier);

    /**
     * クォーテーションで囲むか否か
     * @return true囲む
     */
    boolean isUseQualifier();

    /**
     * クォーテーションで囲むか否かを設定する
     * @param useQualifier クォーテーションで囲むか否か
     */
    void setUseQualifier(boolean useQualifier);

}
