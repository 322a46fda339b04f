/*
 * Runs the FTP connector and an FTP scan job against an in-process fake FTP server, and both SSH
 * connectors against an in-process SSH server, on fixed ports on 127.0.0.1. The FTP test shares
 * one fake file system between server and assertions, so it can check remote files directly. The
 * SSH test makes the server's generated host key known by writing it to a known_hosts file under a
 * temporary home and pointing user.home there until finally restores it; both servers are stopped
 * in finally blocks.
 */
package jp.syvevik.adv.common.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.net.ftp.FtpConfig;
import jp.syvevik.adv.common.net.ftp.FtpConnector;
import jp.syvevik.adv.common.net.ssh.SshConfig;
import jp.syvevik.adv.common.net.ssh.SshConnector;
import jp.syvevik.adv.common.net.ssh.impl.GanymedConnector;
import jp.syvevik.adv.common.net.ssh.impl.JschConnector;
import jp.syvevik.adv.common.utils.scheduling.quartz.jobs.FtpScanJob;
import jp.syvevik.adv.common.utils.scheduling.quartz.jobs.FtpScanListener;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/** FTP client and scan job against a fake FTP server on port 21, and SSH exec and copy on port 22. */
public class FtpSshTest {

    /**
     * A fresh temporary folder per test holds the local files, the SSH host key and the fake home;
     * JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a new config on each call, so the absolute-path variant below can change its copy;
     * the relative remote path incoming is resolved from the user's home, /data.
     */
    private static FtpConfig ftpConfig() {
        FtpConfig config = new FtpConfig();
        config.setHost("127.0.0.1");
        config.setUser("ftp");
        config.setPassword("ftp");
        config.setType("UNIX");
        config.setBinary(true);
        config.setRemotePath("incoming");
        return config;
    }

    @Test
    public void ftpUploadDownloadByPatternDeleteAndTheScanJob() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(21);
        // Login ftp/ftp with home /data; the file system starts with a single file, a.csv, in
        // /data/incoming.
        server.addUserAccount(new UserAccount("ftp", "ftp", "/data"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/data/incoming"));
        fs.add(new FileEntry("/data/incoming/a.csv", "alpha"));
        server.setFileSystem(fs);
        server.start();
        try {
            FtpConnector ftp = new FtpConnector();
            ftp.connect(ftpConfig());
            File local = tmp.newFile("b.csv");
            Files.write(local.toPath(), "beta".getBytes(StandardCharsets.UTF_8));
            ftp.upload(local);
            File down = tmp.newFolder("down");
            // Both the seeded a.csv and the uploaded b.csv match *.csv, giving 2 files.
            File[] files = ftp.download(down, "*.csv");
            assertEquals(2, files.length);
            assertEquals("beta", new String(Files.readAllBytes(new File(down, "b.csv").toPath()), StandardCharsets.UTF_8));
            // delete returns the names it removed; the fake file system is then checked directly.
            String[] deleted = ftp.delete("b.csv");
            assertArrayEquals(new String[] { "b.csv" }, deleted);
            assertFalse(fs.exists("/data/incoming/b.csv"));
            assertTrue(ftp.disconnect());

            // an absolute remote path is followed from the root
            FtpConfig absolute = ftpConfig();
            absolute.setRemotePath("/data/incoming");
            ftp.connect(absolute);
            // b.csv was deleted above, so only a.csv is left to download.
            assertEquals(1, ftp.download(tmp.newFolder("absolute"), "*.csv").length);
            assertTrue(ftp.disconnect());

            // the scan job downloads what matches and deletes it when the listener agrees
            final File scanned = tmp.newFolder("scanned");
            final CountDownLatch done = new CountDownLatch(1);
            Properties p = new Properties();
            // A one-thread pool and a fixed instance name are enough for the single job;
            // skipUpdateCheck keeps Quartz from contacting its update service at startup.
            p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
            p.setProperty("org.quartz.threadPool.threadCount", "1");
            p.setProperty("org.quartz.scheduler.instanceName", "ftp-scan");
            p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            Scheduler quartz = new StdSchedulerFactory(p).getScheduler();
            // The job finds the listener in the scheduler context; beforeScan allows each file,
            // and afterScan opens the latch and returns true.
            quartz.getContext().put(FtpScanJob.LISTENER_KEY, new FtpScanListener() {
                public boolean beforeScan(FtpConfig config, String remoteFile, String localPath) {
                    return true;
                }

                public boolean afterScan(File[] files) {
                    done.countDown();
                    return true;
                }
            });
            JobDetail job = new JobDetail("scan", FtpScanJob.class);
            job.getJobDataMap().put(FtpScanJob.CONFIG_KEY, ftpConfig());
            job.getJobDataMap().put(FtpScanJob.LOCAL_PATH_KEY, scanned.getPath());
            job.getJobDataMap().put(FtpScanJob.REMOTE_FILE_KEY, "*.csv");
            // A SimpleTrigger with only a name and a start time fires once, now.
            quartz.scheduleJob(job, new SimpleTrigger("once", new Date()));
            quartz.start();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The latch opens inside afterScan, so it is shutdown(true), which waits for running
            // jobs to finish, that ensures the remote delete has happened before the assertions
            // below.
            quartz.shutdown(true);
            assertTrue(new File(scanned, "a.csv").exists());
            assertFalse(fs.exists("/data/incoming/a.csv"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sshExecAndCopyWithBothConnectors() throws Exception {
        // The host key is generated into the temporary folder with RSA, matching the ssh-rsa
        // signature offered below.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(tmp.newFile("host.ser").toPath());
        keys.setAlgorithm("RSA");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(keys);
        // Only tester with the password secret is accepted; the wrong config below uses another
        // password.
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // the old clients need SHA-1 key exchange, ssh-rsa and hmac-sha1
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true,
                Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1, BuiltinDHFactories.dhgex256), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsaSHA512, BuiltinSignatures.rsaSHA256, BuiltinSignatures.rsa));
        sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha256, BuiltinMacs.hmacsha1));
        // scp commands go to the SCP handler and any other command is passed to /bin/sh -c, so
        // exec needs a Unix shell and the client receives the shell's exit status.
        sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(
                (channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel, "/bin/sh -c '" + command + "'")).build());
        // Adds the SFTP subsystem alongside exec and scp.
        sshd.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
        sshd.start();

        String home = System.getProperty("user.home");
        File fakeHome = tmp.newFolder("home");
        // Loads the key pair the provider holds for the server, the same key written to
        // known_hosts below.
        KeyPair host = keys.loadKeys(null).iterator().next();
        new File(fakeHome, ".ssh").mkdirs();
        Files.write(new File(fakeHome, ".ssh/known_hosts").toPath(),
                ("127.0.0.1 " + PublicKeyEntry.toString(host.getPublic()) + "\n").getBytes(StandardCharsets.US_ASCII));
        System.setProperty("user.home", fakeHome.getPath());
        try {
            SshConfig config = new SshConfig();
            config.setHost("127.0.0.1");
            config.setUser("tester");
            config.setPassword("secret");
            SshConfig wrong = new SshConfig();
            wrong.setHost("127.0.0.1");
            wrong.setUser("tester");
            wrong.setPassword("wrong");
            for (SshConnector ssh : new SshConnector[] { new GanymedConnector(), new JschConnector() }) {
                String name = ssh.getClass().getSimpleName();
                // a failed connect leaves the connector free to connect again
                try {
                    ssh.connect(wrong);
                    fail();
                } catch (IOException expected) {
                }
                ssh.connect(config);
                File marker = new File(tmp.getRoot(), name + ".marker");
                assertEquals(Integer.valueOf(0), ssh.exec("touch " + marker.getPath()));
                assertTrue(marker.exists());
                // A nonzero exit comes back as the exec result rather than as an exception.
                assertEquals(Integer.valueOf(3), ssh.exec("exit 3"));

                File src = tmp.newFile(name + ".txt");
                Files.write(src.toPath(), name.getBytes(StandardCharsets.UTF_8));
                // The target directory does not exist before the copy; the file is expected inside
                // it under its local name.
                File remote = new File(tmp.getRoot(), name + "/copied");
                ssh.scp(new File[] { src }, remote.getPath(), true);
                assertEquals(name, new String(Files.readAllBytes(new File(remote, src.getName()).toPath()), StandardCharsets.UTF_8));
                assertTrue(ssh.disconnect());
            }
        } finally {
            System.setProperty("user.home", home);
            // true stops the server immediately, without waiting for sessions to close.
            sshd.stop(true);
        }
    }
}
