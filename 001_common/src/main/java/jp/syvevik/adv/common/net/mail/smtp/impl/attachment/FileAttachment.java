/*
 * Attaches a file to a mail by its path. The attachment name is the file's last path element, and
 * the content comes from a FileDataSource over that path. Only the path is stored and serialized,
 * so the file is looked up again on each call, for example /tmp/a.txt is attached as a.txt.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl.attachment;

import java.io.File;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import jp.syvevik.adv.common.net.mail.smtp.Mail;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * ファイル添付。添付名はファイル名。
 */
public class FileAttachment implements Mail.Attachment, Serializable {

    private static final long serialVersionUID = 1L;

    // パス
    private final String path;

    /**
     * コンストラクタ。
     * @param path ファイルのパス
     */
    public FileAttachment(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("path", path).toString();
    }

    @Override
    public String getName() {
        return new File(path).getName();
    }

    @Override
    public DataSource getDataSource() {
        return new FileDataSource(path);
    }

}
