/*
 * Extracts a .tar or gzip-compressed tar archive into a destination directory and returns the
 * regular files it wrote, in archive order. untar checks its arguments and creates the
 * destination. It then walks the entries of a TarInputStream, creating directories and copying
 * file contents through the instance's single buffer. Every target path goes through
 * checkDestination before anything is created for it.
 */
package jp.syvevik.adv.common.utils.compression.tar;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * This class implements the untar functions based on the com.ice.tar library.
 *
 * <pre>
 * Sample code:
 * <code>
 * Tar tar = new Tar();
 * try {
 *        File src = new File("D:/test/ehcache-1.6.0.tar.gz");
 *        File dst = new File("D:/test/1");
 *        tar.untar(src, dst);
 * } catch (Exception e) {
 *         e.printStackTrace();
 * }
 * </code>
 * </pre>
 */
public final class Tar {

    /**
     * Reused by every untar call on this instance, so one instance should run one extraction at a
     * time; its length sets the size of each read.
     */
    private final byte[] buffer;

    /**
     * Constructor.
     */
    public Tar() {
        this(8192);
    }

    /**
     * Constructor.
     *
     * @param capacity The buffer size used for copying, value &gt; 0 will be used. 8K is recommended.
     */
    public Tar(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("invalid parameter capacity");
        }

        this.buffer = new byte[capacity];
    }

    /**
     * untar a tar (.tar/.tar.gz).
     *
     * @param src
     * @param dst
     * @throws IOException
     */
    public List<File> untar(File src, File dst) throws IOException {
        if (src == null) {
            throw new IllegalArgumentException("parameter src can not be null");
        }
        if (dst == null) {
            throw new IllegalArgumentException("parameter dst can not be null");
        }
        // An existing regular file cannot be the destination; an existing directory is reused as
        // is, and files already in it may be overwritten.
        if (dst.exists() && dst.isFile()) {
            throw new IllegalArgumentException("parameter dst can not be an existing file");
        }

        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("can not make the destination dir: " + dst.getAbsolutePath());
        }

        List<File> extracted = new LinkedList<File>();

        TarInputStream tis = null;
        try {
            // Gzip is chosen only by a case-insensitive ".gz" suffix: "a.TAR.GZ" is decompressed,
            // while "a.tgz" is read as a plain tar stream.
            if (src.getName().toLowerCase().endsWith(".gz")) {
                tis = new TarInputStream(new GZIPInputStream(new FileInputStream(src)));
            } else {
                tis = new TarInputStream(new FileInputStream(src));
            }

            TarEntry entry = null;
            while ((entry = tis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    File dir = new File(dst.getAbsolutePath() + File.separator + entry.getName());
                    checkDestination(dst, dir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("can not make the dir: " + dir.getAbsolutePath());
                    }
                } else {
                    File file = new File(dst.getAbsolutePath() + File.separator + entry.getName());
                    checkDestination(dst, file);
                    // File entries may come before, or without, an entry for their directory, so
                    // the parent chain is created here.
                    file.getParentFile().mkdirs();

                    FileOutputStream fos = null;
                    try {
                        int numRead = 0;
                        fos = new FileOutputStream(file);
                        do {
                            // The tar stream returns only the current entry's bytes, so the loop
                            // ends at that entry's end and the next getNextEntry moves on.
                            numRead = tis.read(buffer);
                            if (numRead > 0) {
                                fos.write(buffer, 0, numRead);
                            }
                        } while (numRead > 0);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    // add the file to the result list
                    extracted.add(file);
                }
            }
        } finally {
            // Closing the tar stream also closes the gzip and file streams beneath it; close
            // errors are swallowed, and files already written are kept if extraction fails.
            IOUtils.closeQuietly(tis);
        }

        return extracted;
    }

    // rejects entries whose names resolve outside of the destination dir (e.g. "../")
    private static void checkDestination(File dst, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links: for dst "/data/out", entry "../etc/x"
        // resolves to "/data/etc/x" and is rejected. The trailing separator in the prefix also
        // rejects "/data/outside/x", which a bare "/data/out" prefix would accept.
        String root = dst.getCanonicalPath();
        String path = file.getCanonicalPath();
        String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (!path.equals(root) && !path.startsWith(rootPrefix)) {
            throw new IOException("entry is outside of the destination dir: " + file.getPath());
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // Sample run that extracts the same archive from its gzip and plain forms into two
        // directories; failures are only printed.
        Tar tar = new Tar();

        try {
            File src1 = new File("D:/test/ehcache-1.6.0.tar.gz");
            File dst1 = new File("D:/test/1");
            tar.untar(src1, dst1);

            File src2 = new File("D:/test/ehcache-1.6.0.tar");
            File dst2 = new File("D:/test/2");
            tar.untar(src2, dst2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
