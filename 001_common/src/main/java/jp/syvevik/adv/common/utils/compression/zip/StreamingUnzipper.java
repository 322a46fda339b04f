package jp.syvevik.adv.common.utils.compression.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Walks the file entries of a zip one by one without extracting them. Call open, then next until
 * it gives null, then close.
 */
public final class StreamingUnzipper {

    private ZipInputStream zis;

    public StreamingUnzipper() {}

    /**
     * @param file
     * @throws IOException
     */
    public void open(File file) throws IOException {
        // A second open without close leaves the previous stream unclosed.
        zis = new ZipInputStream(new FileInputStream(file));
    }

    public void close() {
        IOUtils.closeQuietly(zis);
    }

    /**
     * @return the stream positioned at the next file entry, or null if there is none
     * @throws IOException
     */
    public InputStream next() throws IOException {
        ZipEntry entry;
        do {
            // Directory entries are skipped. The returned stream is the shared ZipInputStream, so
            // it is only good until the next call and must not be closed by the caller.
            entry = zis.getNextEntry();
            if (entry == null) {
                return null;
            }
        } while (entry.isDirectory());

        return zis;
    }
}
