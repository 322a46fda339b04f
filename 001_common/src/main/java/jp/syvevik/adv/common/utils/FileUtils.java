/*
 * Resolves path strings to File objects, either directly or through Commons IO for file: URLs. It
 * also reads a file's text into a list of lines using a named encoding, and lists the files
 * directly inside a folder, filtered by name prefix and suffix. The methods share no state and do
 * not call one another.
 */
package jp.syvevik.adv.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * ファイルユーティリティクラス。<br/>
 * 
 */
public abstract class FileUtils {

    /**
     * 指定されたファイルパスから対応する{@link File}を取得。 <br/>
     * パスは相対か絶対、または"file:"で始まるURLを許容。<br/>
     * 
     * @param path ファイルパス
     * @return 対応する{@link File}
     */
    public static File toFile(String path) {
        if (path == null) {
            throw new IllegalArgumentException("invalid parameter path");
        }

        // Only strings starting with "file:" go through URL parsing; everything else, including
        // relative paths, becomes a File unchanged.
        if (path.startsWith("file:")) {
            try {
                URL url = new URL(path);
                return org.apache.commons.io.FileUtils.toFile(url);
            } catch (Exception ex) {
                // Any failure, such as a malformed URL, is turned into IllegalArgumentException
                // carrying the path text.
                throw new IllegalArgumentException("invalid parameter path: " + path);
            }
        }
        return new File(path);
    }

    /**
     * {@link File}の内容を指定エンコーディングで読み込み、行の{@link List}で返却。<br/>
     * 返却されるリストは{@link LinkedList}型。<br/>
     * 
     * @param source ソースファイル
     * @param encoding ファイルのエンコーディング名
     * @return ファイルの各行
     */
    public static List<String> readLines(File source, String encoding) throws Exception {
        if (source == null) {
            throw new IllegalArgumentException("invalid parameter file");
        }
        if (encoding == null) {
            throw new IllegalArgumentException("invalid parameter encoding");
        }

        List<String> r = new LinkedList<String>();
        BufferedReader br = null;

        try {
            // A missing file or an unsupported encoding name throws from here, and the exception
            // leaves the method.
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(source), encoding));

            // readLine removes line terminators, and an empty file gives an empty list.
            String line = br.readLine();
            while (line != null) {

                r.add(line);
                line = br.readLine();
            }

            return r;
        } finally {
            // closeQuietly accepts the null reader left when opening failed and ignores close
            // errors, so an exception from the try block is the one that leaves the method.
            IOUtils.closeQuietly(br);
        }
    }

    /**
     * 指定フォルダ配下のファイル一覧を取得。<br/>
     * 
     * @param folder 検索フォルダのパス
     * @param prefix 名前の前方一致条件、nullを指定の場合は前方一致条件は無視。
     * @param suffix 名前の後方一致条件、nullを指定の場合は後方一致条件は無視。
     * @return 条件に一致するファイル一覧
     */
    public static List<File> listFiles(String folder, final String prefix, final String suffix) {
        // Passing null as the directory filter makes Commons IO search only the folder itself, not
        // its subfolders.
        Collection<File> r = org.apache.commons.io.FileUtils.listFiles(
                new File(folder),
                new IOFileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // ディレクトリは条件に含めない
                        if (file == null) {
                            return false;
                        } else if (file.isDirectory()) {
                            return false;
                        }

                        // When neither condition is given, every regular file is accepted.
                        if (prefix == null && suffix == null) {
                            return true;
                        }

                        if (prefix == null) {
                            return file.getName().endsWith(suffix);
                        } else if (suffix == null) {
                            return file.getName().startsWith(prefix);
                        }

                        // Both conditions must hold: prefix "log" and suffix ".txt" accept
                        // "log1.txt" but reject "log1.csv" and "app.txt".
                        if (file.getName().startsWith(prefix)
                                && file.getName().endsWith(suffix)) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean accept(File dir, String name) {
                        return false;
                    }
                }, null);

        // The result is copied into a new ArrayList in the order Commons IO returned.
        return new ArrayList<File>(r);
    }
}
