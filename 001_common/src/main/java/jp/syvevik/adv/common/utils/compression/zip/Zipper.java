/*
 * Unpacks zip files into a directory and builds zip files from files and directory trees. unzip
 * follows the same steps as tar extraction: check the arguments, create the destination, stream
 * the entries, check each target path and copy through the shared buffer. Every public zip
 * overload funnels into zip(File[], ...) or zip(Entry[], ...). Each of these opens one
 * ZipOutputStream on dst, normalizes the prefix with formatPrefix and hands each source to the
 * private recursive zip that writes the entries. Entry pairs a prefix with its own file list, so
 * one archive can hold groups of files under different folders.
 */
package jp.syvevik.adv.common.utils.compression.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class Zipper {

    /**
     * Shared by unzip and by every file copied into an archive, so one instance should run one
     * operation at a time.
     */
    private final byte[] buffer;

    /**
     * Constructor.
     *
     */
    public Zipper() {
        this(8192);
    }

    /**
     * Constructor.
     *
     * @param capacity The buffer size used for copying, value &gt; 0 will be used. 8K is recommended.
     */
    public Zipper(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("invalid parameter capacity");
        }

        this.buffer = new byte[capacity];
    }

    /**
     * @param src
     * @param dst
     * @throws IOException
     */
    public List<File> unzip(File src, File dst) throws IOException {
        if (src == null) {
            throw new IllegalArgumentException("parameter src can not be null");
        }
        if (dst == null) {
            throw new IllegalArgumentException("parameter dst can not be null");
        }
        if (dst.exists() && dst.isFile()) {
            throw new IllegalArgumentException("parameter dst can not be an existing file");
        }

        // An existing directory is reused; otherwise the whole directory chain is created or the
        // call fails.
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("can not make the destination dir: " + dst.getAbsolutePath());
        }

        List<File> extracted = new LinkedList<File>();

        ZipInputStream zis = null;
        try {
            // Unlike tar extraction there is no gzip detection; src must be a plain zip stream.
            zis = new ZipInputStream(new FileInputStream(src));

            ZipEntry entry = null;
            // getNextEntry positions the stream at that entry's data, so the read loop below
            // copies exactly one entry's bytes.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    File dir = new File(dst.getAbsolutePath() + File.separator + entry.getName());
                    checkDestination(dst, dir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("can not make the dir: " + dir.getAbsolutePath());
                    }
                } else {
                    File file = new File(dst.getAbsolutePath() + File.separator + entry.getName());
                    checkDestination(dst, file);
                    // Zip files need not hold entries for their folders, so the parent chain is
                    // created for each file.
                    file.getParentFile().mkdirs();

                    FileOutputStream fos = null;
                    try {
                        int numRead = 0;
                        fos = new FileOutputStream(file);
                        do {
                            numRead = zis.read(buffer);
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
            // Close errors are swallowed; files already extracted stay in place, and the list is
            // not returned when an exception escapes.
            IOUtils.closeQuietly(zis);
        }

        return extracted;
    }

    // rejects entries whose names resolve outside of the destination dir (e.g. "../")
    private static void checkDestination(File dst, File file) throws IOException {
        // For dst "/data/out", an entry named "a/../../b" canonicalizes to "/data/b" and is
        // rejected before any file is opened.
        String root = dst.getCanonicalPath();
        String path = file.getCanonicalPath();
        String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (!path.equals(root) && !path.startsWith(rootPrefix)) {
            throw new IOException("entry is outside of the destination dir: " + file.getPath());
        }
    }

    /**
     * @param src
     * @param dst
     * @throws IOException
     */
    public void zip(List<File> src, File dst) throws IOException {
        // Without recursion, directories listed in src add nothing to the archive; only plain
        // files are written, at the archive root.
        this.zip(src, dst, null, false);
    }

    /**
     * @param src
     * @param dst
     * @throws IOException
     */
    public void zip(File[] src, File dst) throws IOException {
        this.zip(src, dst, null, false);
    }

    /**
     * @param src
     * @param dst
     * @param prefix
     * @throws IOException
     */
    public void zip(List<File> src, File dst, String prefix) throws IOException {
        this.zip(src, dst, prefix, false);
    }

    /**
     * @param src
     * @param dst
     * @param prefix
     * @throws IOException
     */
    public void zip(File[] src, File dst, String prefix) throws IOException {
        this.zip(src, dst, prefix, false);
    }

    /**
     * @param src
     * @param dst
     * @param recursive
     * @throws IOException
     */
    public void zip(List<File> src, File dst, boolean recursive) throws IOException {
        this.zip(src, dst, null, recursive);
    }

    /**
     * @param src
     * @param dst
     * @param recursive
     * @throws IOException
     */
    public void zip(File[] src, File dst, boolean recursive) throws IOException {
        this.zip(src, dst, null, recursive);
    }

    /**
     * @param src
     * @param dst
     * @param prefix
     * @param recursive
     * @throws IOException
     */
    public void zip(List<File> src, File dst, String prefix, boolean recursive) throws IOException {
        // An empty list is rejected here rather than producing an archive with no entries; the
        // array form checks again after the copy.
        if ((src == null) || (src.size() == 0)) {
            throw new IllegalArgumentException("parameter src is null or src.size() is zero");
        }
        if (dst == null) {
            throw new IllegalArgumentException("parameter dst is null");
        }

        File[] files = new File[src.size()];
        src.toArray(files);

        this.zip(files, dst, prefix, recursive);
    }

    /**
     * @param src
     * @param dst
     * @param prefix
     * @param recursive
     * @throws IOException
     */
    public void zip(File[] src, File dst, String prefix, boolean recursive) throws IOException {
        if ((src == null) || (src.length == 0)) {
            throw new IllegalArgumentException("parameter src is null or src.length is zero");
        }
        if (dst == null) {
            throw new IllegalArgumentException("parameter dst is null");
        }

        ZipOutputStream zos = null;
        try {
            // dst is created or truncated before any source is read, so a failure midway leaves a
            // partly written archive.
            zos = new ZipOutputStream(new FileOutputStream(dst));
            for (int i = 0; i < src.length; i++) {
                // The prefix is normalized for each source: "docs" becomes "docs/", so file
                // "a.txt" is stored as "docs/a.txt".
                this.zip(src[i], zos, this.formatPrefix(prefix), recursive);
            }
            // finish writes the central directory; an error here propagates, while an error in the
            // close that follows is swallowed.
            zos.finish();
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    /**
     * @param src
     * @param dst
     * @param recursive
     * @throws IOException
     */
    public void zip(Entry[] src, File dst, boolean recursive) throws IOException {
        // Each Entry must have a non-null file list; its prefix may be null, which places its
        // files at the archive root.
        if ((src == null) || (src.length == 0)) {
            throw new IllegalArgumentException("parameter src is null or src.length is zero");
        }
        if (dst == null) {
            throw new IllegalArgumentException("parameter dst is null");
        }

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(dst));

            String prefix = null;
            Iterator<File> iter = null;
            for (int i = 0; i < src.length; i++) {
                // The prefix is normalized per Entry, so groups can land under different folders
                // of the same archive.
                prefix = this.formatPrefix(src[i].getPrefix());
                iter = src[i].getFiles().iterator();
                while (iter.hasNext()) {
                    File file = iter.next();
                    this.zip(file, zos, prefix, recursive);
                }
            }

            zos.finish();
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    /**
     * @param src
     * @param dst
     * @param prefix
     * @param recursive
     * @throws IOException
     */
    private void zip(File src, ZipOutputStream dst, String prefix, boolean recursive) throws IOException {
        // The public callers pass a normalized prefix; null is treated as the archive root.
        if (prefix == null) {
            prefix = "";
        }

        if (src.isDirectory()) {
            if (!recursive) {
                // Non-recursive mode skips a directory silently, writing neither an entry for it
                // nor its contents.
                return;
            } else {
                File[] files = src.listFiles();
                if (files.length == 0) {
                    // Only an empty directory gets an entry of its own, such as "docs/empty/"; a
                    // non-empty directory exists in the archive only through its children's paths.
                    dst.putNextEntry(new ZipEntry(prefix + src.getName() + "/"));
                }

                // Nested names are joined with "/", like the prefix and the directory entries, so
                // the child entry names are the same on every platform.
                prefix = prefix + src.getName() + "/";
                // Children recurse with the extended prefix: directory "src" under prefix "docs/"
                // stores its file "a.txt" as "docs/src/a.txt".
                for (int i = 0; i < files.length; i++) {
                    this.zip(files[i], dst, prefix, recursive);
                }
            }
        } else {
            FileInputStream fis = null;
            try {
                // Names come only from the prefix and the file name, so two sources with the same
                // name under the same prefix make ZipOutputStream reject the second as a duplicate
                // entry.
                dst.putNextEntry(new ZipEntry(prefix + src.getName()));

                fis = new FileInputStream(src);
                int numRead = 0;
                do {
                    numRead = fis.read(buffer);
                    if (numRead > 0) {
                        dst.write(buffer, 0, numRead);
                    }
                } while (numRead > 0);
                dst.flush();
            } finally {
                if (fis != null) {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
    }

    /**
     * @param prefix
     * @return the prefix ending with "/", or "" if it is null or empty
     */
    private String formatPrefix(String prefix) {
        // null and "" both give ""; "x" gives "x/"; "x/" is kept unchanged.
        String result = prefix;
        if ((result == null) || result.equals("")) {
            result = "";
        } else if (!result.endsWith("/")) {
            result = result + "/";
        }

        return result;
    }

    /**
     * Mutable holder read by zip(Entry[], ...): prefix names the folder for the group, and files
     * lists the sources placed in it.
     */
    public static final class Entry {

        private String prefix;
        private List<File> files;

        /**
         * Constructor.
         *
         */
        public Entry() {}

        /**
         * @return the prefix
         */
        public String getPrefix() {
            return prefix;
        }

        /**
         * @param prefix
         */
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * @return the files
         */
        public List<File> getFiles() {
            return files;
        }

        /**
         * @param files
         */
        public void setFiles(List<File> files) {
            this.files = files;
        }
    }
}
