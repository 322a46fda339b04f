/*
 * Holds an attachment's whole content in memory as a byte array with a name and content type, and
 * exposes it as a read-only DataSource. valueOf loads a FileAttachment's stream into such an
 * object. Being Serializable, the object carries its name, bytes and type when serialized.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.attachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

import jp.syvevik.adv.common.net.mail.smtp.Mail;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * バイト配列添付ファイル。
 */
public class ByteArrayAttachment implements Mail.Attachment, Serializable {

    private static final long serialVersionUID = -2740221932050783850L;

    // 名前
    private String name;

    // データ
    private byte[] data;

    // コンテントタイプ
    private String contentType;

    /**
     * コンストラクタ。
     * @param name ファイル名
     * @param data データ
     */
    public ByteArrayAttachment(String name, byte[] data) {
        // Without a content type, the data is labelled as generic binary,
        // application/octet-stream.
        this(name, data, "application/octet-stream");
    }

    /**
     * コンストラクタ。
     * @param name ファイル名
     * @param data データ
     * @param contentType コンテントタイプ
     */
    public ByteArrayAttachment(String name, byte[] data, String contentType) {
        this.name = name;
        this.data = data;
        this.contentType = contentType;
    }

    /**
     * FileAttachmentからByteArrayAttachmentに変換。
     * @param attachment ファイル添付
     * @return バイト配列添付ファイル
     * @throws IOException IO例外
     */
    public static ByteArrayAttachment valueOf(FileAttachment attachment) throws IOException {
        byte[] data = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        // Data is copied in chunks of up to 4096 bytes. A 10000-byte file takes reads of 4096,
        // 4096 and 1808 bytes, then a read returning -1 ends the loop.
        byte[] buffer = new byte[4096];
        try {
            int numRead = 0;
            output = new ByteArrayOutputStream();
            input = attachment.getDataSource().getInputStream();
            do {
                numRead = input.read(buffer);
                if (numRead > 0) {
                    output.write(buffer, 0, numRead);
                }
            } while (numRead > 0);
            output.flush();
            data = output.toByteArray();
        } finally {
            // Both streams are closed even when reading throws, and closeQuietly swallows any
            // error from closing so it cannot replace the original exception.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
        return new ByteArrayAttachment(attachment.getName(), data, attachment.getDataSource().getContentType());
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("name", name)
            .append("length", data == null ? -1 : data.length)
            .append("contentType", contentType)
            .toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataSource getDataSource() {
        // A new DataSource is built on each call. Its input stream reads this object's array, so
        // every reader starts at the first byte.
        return new DataSource() {

            @Override
            public String getName() {
                return ByteArrayAttachment.this.name;
            }

            @Override
            public String getContentType() {
                return ByteArrayAttachment.this.contentType;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(ByteArrayAttachment.this.data);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                // Writing is unsupported, so the attachment cannot be modified through its
                // DataSource.
                throw new UnsupportedOperationException();
            }
        };
    }

}
