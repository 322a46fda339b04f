package jp.syvevik.adv.common.utils.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Peekサポートつきのデータ入力ストリーム
 *
 * @see java.io.DataInputStream
 * @see PeekableInputStream
 */
public class PeekableDataInputStream extends DataInputStream {

    /**
     * コンストラクタ
     *
     * @param in 内包する {@link InputStream}
     */
    public PeekableDataInputStream(InputStream in) {
        // Always wraps the stream, which lets getPeekableInputStream cast this.in safely.
        super(new PeekableInputStream(in));
    }

    /**
     * バイトをPeekする。
     *
     * @return バイト値
     * @throws IOException 入出力例外
     * @throws EOFException データの終端に達した場合
     */
    public byte peekByte() throws IOException {

        // The byte stays buffered; the next read call returns it.
        int ch = getPeekableInputStream().peek();
        if (ch < 0) {
            throw new EOFException();
        }

        // Values 128 to 255 come back negative, e.g. 0xFF becomes -1 as a byte.
        return (byte)ch;

    }

    /**
     * 内包する内部ストリームを {@link PeekableInputStream} に変換して返す
     *
     * @return 内部ストリーム
     */
    private PeekableInputStream getPeekableInputStream() {
        return (PeekableInputStream)this.in;
    }

}
