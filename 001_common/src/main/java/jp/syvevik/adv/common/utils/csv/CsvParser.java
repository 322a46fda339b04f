package jp.syvevik.adv.common.utils.csv;

import java.util.List;

/**
 * Calls must follow the order open, then readLine or read, then close.
 */
public interface CsvParser extends CsvFormat {

    /**
     * パースを開始する
     */
    void open();

    /**
     * パースを終了する
     */
    void close();

    /**
     * 1行読込む
     * @return 行毎にカンマ区切り配列で読み込みます
     */
    String[] readLine();

    /**
     * CSVファイルを読み込む
     * @return 行毎にカンマ区切り配列リストで返します
     */
    List<String[]> read();
}
