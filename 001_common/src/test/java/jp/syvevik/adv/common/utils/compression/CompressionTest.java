/*
 * Checks the zip and tar helpers against small UTF-8 files in a JUnit temporary folder, which is
 * removed after each test. Zipper is checked both ways, while Tar only extracts an archive built
 * by the system tar command, which must be on the path.
 */
package jp.syvevik.adv.common.utils.compression;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.syvevik.adv.common.utils.compression.tar.Tar;
import jp.syvevik.adv.common.utils.compression.zip.Zipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesTheFilesBack() throws Exception {
        File src = tmp.newFolder("src");
        File a = write(new File(src, "a.txt"), "alpha");
        File b = write(new File(src, "b.txt"), "beta");
        File zip = new File(tmp.getRoot(), "x.zip");

        // After unzip the files are looked up in dst by their plain names, so entries are expected
        // without the source folder path.
        new Zipper().zip(Arrays.asList(a, b), zip);
        File dst = tmp.newFolder("dst");
        new Zipper().unzip(zip, dst);

        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.txt")));
    }

    @Test
    public void untarExtractsWhatTarPacked() throws Exception {
        File src = tmp.newFolder("tsrc");
        write(new File(src, "c.txt"), "gamma");
        File tar = new File(tmp.getRoot(), "x.tar");
        // -C makes the entry plain c.txt without the folder path, so it lands directly in dst;
        // inheritIO shows tar's output, and exit code 0 is asserted.
        Process p = new ProcessBuilder("tar", "-cf", tar.getAbsolutePath(), "-C", src.getAbsolutePath(), "c.txt")
                .inheritIO().start();
        assertEquals(0, p.waitFor());

        File dst = tmp.newFolder("tdst");
        // untar returns one entry per extracted file, here exactly one.
        assertEquals(1, new Tar().untar(tar, dst).size());
        assertEquals("gamma", read(new File(dst, "c.txt")));
    }

    private static File write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
