package jp.syvevik.adv.common.utils.csv;

import java.util.List;

/**
 * Calls must follow the order open, then write, then close.
 */
public interface CsvPrinter extends CsvFormat {
    /**
     * 書き込みを開始する
     */
    void open();

    /**
     * 書き込みを終了する
     */
    void close();

    /**
     * レコードを書き込む
     * @param line カンマ区切りで１行
     */
    void write(String[] line);

    /**
     * レコードを書き込む
     * @param lines カンマ区切りで1行毎に文字列行リストで
     */
    void write(List<String[]> lines);

    /**
     * 自動フラッシュか否か
     * @return true自動フラッシュ
     */
    boolean isAutoFlush();

    /**
     * 自動フラッシュか否かを設定する
     * @param autoFlush 自動フラッシュか否か
     */
    void setAutoFlush(boolean autoFlush);
}
