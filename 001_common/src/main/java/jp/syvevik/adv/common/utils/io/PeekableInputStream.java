/*
 * Wraps a stream with one value of lookahead. peek reads the next value from the inner stream and
 * keeps it, and the following read returns that kept value instead of reading again.
 */
package jp.syvevik.adv.common.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Peekオペレーションサポートのある {@link InputStream}
 */
public class PeekableInputStream extends InputStream {

    private InputStream stream;
    /**
     * The peeked value, or null when none is held. It may hold -1 if peek reached end of stream,
     * and the next read then returns that -1.
     */
    private Integer peek;

    /**
     * コンストラクタ
     *
     * @param is 内部ストリーム
     */
    public PeekableInputStream(InputStream is) {
        this.stream = is;
    }

    @Override
    public int read() throws IOException {

        // 既に peek された場合、次の読み取りはキャッシュを取得する
        if (this.peek != null) {
            int r = this.peek;
            this.peek = null;
            return r;
        }
        else {

            // 未 peek の場合、次の読み取りは通常どおりにストリーム読み取りを行う
            return this.stream.read();
        }

    }

    /**
     * １つの文字を Peek する。
     *
     * @return 文字
     * @throws java.io.IOException 入出力例外
     */
    public int peek() throws IOException {

        if (this.peek == null) {
            // Repeated peeks without a read return the same value and do not advance the inner
            // stream.
            this.peek = this.stream.read();
        }

        return this.peek;

    }

    @Override
    public int available() throws IOException {
        // Counts only the inner stream, so a held peeked value is not included.
        return this.stream.available();
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }

}
