/*
 * Wraps one Apache Commons Net FTPClient to connect with an FtpConfig, then upload, download and
 * delete files in the remote directory chosen at connect time. connect creates the client, logs
 * in, applies the transfer mode and walks into the remote path, and tears down through disconnect
 * if any step fails. The client and config fields are the state all methods share: transfer
 * methods throw NotConnectedException when no client is open, and disconnect clears both fields
 * only when logout and close both succeed. A verbose flag routes commands, replies and each step
 * to the info log.
 */
package jp.syvevik.adv.common.net.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.AlreadyConnectedException;
import jp.syvevik.adv.common.net.AuthenticationException;
import jp.syvevik.adv.common.net.NotConnectedException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * FTP接続用のクライアントクラス
 * 
 */
public class FtpConnector {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(FtpConnector.class);

	/**
	 * FTP設定
	 */
	private FtpConfig config;

	/**
	 * FTPインスタンス
	 */
	private FTPClient ftpClient;

	/**
	 * ログの出力方式
	 */
	private AtomicBoolean verbose = new AtomicBoolean(true);

	/**
	 * コンストラクタ
	 */
	public FtpConnector() {
		this(true);
	}

	/**
	 * The flag is held in an AtomicBoolean so changes are visible across threads; when false, only
	 * info messages are suppressed, and errors and warnings are still logged.
	 */
	public FtpConnector(boolean verbose) {
		this.verbose.set(verbose);
	}

	public FtpConfig getConfig() {
		return config;
	}

	public boolean isVerbose() {
		return verbose.get();
	}

	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}

	public void connect(final FtpConfig cfg) throws IOException {
		// Only a client that is still connected blocks this call; a leftover client that has lost
		// its link is simply replaced below.
		if (ftpClient != null && ftpClient.isConnected())
			throw new AlreadyConnectedException("already connected to "
					+ ftpClient.getRemoteAddress());

		if (cfg == null)
			throw new IllegalArgumentException(
					"parameter cfg can not be null");
		// Validation runs before any field changes, so if it throws, the current client and config
		// are left as they were.
		cfg.validate();

		// config is stored before the try block so that the cleanup disconnect in the finally can
		// log the host.
		this.ftpClient = new FTPClient();
		this.config = cfg;

		// The command listener is attached only if verbose and info logging are on at connect
		// time; turning verbose off later does not remove it.
		if (isVerbose() && LOGGER.isInfoEnabled()) {
			LOGGER.info("connecting to host: {}", config.getHost());
			// Log sent commands and received replies
			ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {
				public void protocolCommandSent(ProtocolCommandEvent event) {
					// the password is not written to the log
					if ("PASS".equalsIgnoreCase(event.getCommand()))
						LOGGER.info("command sent: PASS ******");
					else
						LOGGER.info("command sent: " + event.getMessage());
				}

				public void protocolReplyReceived(ProtocolCommandEvent event) {
					LOGGER.info("reply received: " + event.getMessage());
				}
			});
		}

		boolean successful = false;
		try {
			if (config.getType() != null && config.getType().trim().length() > 0) {
				ftpClient.configure(new FTPClientConfig(config.getType()));
			}

			ftpClient.connect(config.getHost());
			// Anything other than a 2xx reply after connecting aborts the connection.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new IOException("not positive completion, reply code: "
						+ ftpClient.getReplyCode() + ", host: "
						+ config.getHost());
			}

			if (!ftpClient.login(config.getUser(), config.getPassword())) {
				throw new AuthenticationException("failed to login, user: "
						+ config.getUser() + ", host: " + config.getHost());
			}
			if (config.isBinary())
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			if (config.isActive())
				ftpClient.enterLocalActiveMode();
			else
				ftpClient.enterLocalPassiveMode();
			// Missing remote directories are created here, so a successful connect always leaves
			// the client inside the configured remote path.
			cd(config.getRemotePath(), true);

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("connected to host: {}", config.getHost());
			}
			successful = true;
		} finally {
			// Any exception after the client is created causes a disconnect, and the exception
			// still propagates to the caller.
			if (!successful) {
				disconnect();
			}
		}
	}

	public boolean disconnect() {
		if (ftpClient == null || !ftpClient.isConnected())
			return false;

		if (isVerbose() && LOGGER.isInfoEnabled()) {
			LOGGER.info("start to disconnect from host: {}", config.getHost());
		}
		// A failed logout is remembered but does not stop the socket from being closed.
		boolean loggedOut = true;
		try {
			ftpClient.logout();
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("logged out from host: {}", config.getHost());
			}
		} catch (IOException e) {
			LOGGER.error("failed to logout, host:" + config.getHost(), e);
			loggedOut = false;
		}

		try {
			ftpClient.disconnect();
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("disconnected from host: {}", config.getHost());
			}
		} catch (IOException e) {
			LOGGER.error("failed to disconnect, host:" + config.getHost(), e);
			return false;
		}
		// The fields are cleared only when both steps succeed; otherwise they are kept and false
		// is returned, so a later connect replaces the client.
		if (!loggedOut)
			return false;

		this.ftpClient = null;
		this.config = null;
		return true;
	}

	public void upload(final File localFile) throws IOException {
		if (localFile == null)
			throw new IllegalArgumentException("parameter file can not be null");

		// The remote name defaults to the local file's own name.
		upload(localFile, localFile.getName());
	}

	public void upload(final File localFile, final String remoteFileName)
			throws IOException {
		if (localFile == null)
			throw new IllegalArgumentException("parameter file can not be null");
		if (ftpClient == null || !ftpClient.isConnected())
			throw new NotConnectedException();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(localFile);

			// storeFile reports failure as false, which is turned into an IOException; the stream
			// is closed in the finally block either way.
			if (!ftpClient.storeFile(remoteFileName, fis)) {
				throw new IOException("failed to upload the local file: "
						+ localFile.getAbsolutePath());
			}

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("uploaded local file: {} to remote name: {}",
						localFile.getAbsolutePath(), remoteFileName);
			}
		} finally {
			if (fis != null)
				IOUtils.closeQuietly(fis);
		}
	}

	public File[] download(final File localPath, final String remoteFileName)
			throws IOException {
		if (ftpClient == null || !ftpClient.isConnected())
			throw new NotConnectedException();

		if (localPath == null)
			throw new IllegalArgumentException(
					"parameter localPath can not be null");
		if (remoteFileName == null)
			throw new IllegalArgumentException(
					"parameter remoteFileName can not be null");

		FTPFile[] remoteFiles = null;
		try {
			remoteFiles = ftpClient.listFiles(remoteFileName);
		} catch (IOException e) {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("adjusted configuration to SYST_UNIX");
			}
			// If the first listing throws, the client switches to the UNIX listing parser and
			// retries once; an exception from the retry propagates.
			ftpClient.configure(new FTPClientConfig("UNIX"));
			remoteFiles = ftpClient.listFiles(remoteFileName);
		}

		File[] r = null;
		if (remoteFiles == null || remoteFiles.length == 0) {
			// With an empty listing, a name without * or ? is fetched directly into localPath. The
			// result is then a one-element array whose entry stays null if retrieval failed. A
			// wildcard name that matched nothing returns null.
			if (remoteFileName.indexOf('*') < 0
					&& remoteFileName.indexOf('?') < 0) {
				// Direct file name
				boolean received = false;
				FileOutputStream fos = null;
				File localFile = new File(localPath, remoteFileName);
				try {
					r = new File[1];
					fos = new FileOutputStream(localFile);
					received = ftpClient.retrieveFile(remoteFileName, fos);
					if (isVerbose() && LOGGER.isInfoEnabled()) {
						LOGGER.info("downloaded " + remoteFileName + " to "
								+ localPath.getAbsolutePath() + ", succeed: "
								+ received);
					}
					if (received)
						r[0] = localFile;
				} finally {
					if (fos != null)
						IOUtils.closeQuietly(fos);

					if (!received) {
						if (localFile != null && localFile.exists()) {
							localFile.delete();
						}
					}
				}
			}
		} else {
			// There is one slot per listed entry; slots for skipped or failed files remain null.
			r = new File[remoteFiles.length];

			for (int i = 0; i < remoteFiles.length; i++) {
				File localFile = null;
				boolean received = false;
				FileOutputStream fos = null;

				// Names that are empty, "." or "..", or that contain a path separator are
				// rejected; for example "a/b" gives a getName of "b". Each written file therefore
				// lies directly inside localPath.
				if (!isPlainFileName(remoteFiles[i].getName())) {
					LOGGER.warn("skipped remote file with unexpected name: "
							+ remoteFiles[i].getName());
					continue;
				}

				try {
					localFile = new File(localPath, remoteFiles[i].getName());
					fos = new FileOutputStream(localFile);
					received = ftpClient.retrieveFile(remoteFiles[i].getName(),
							fos);
					if (isVerbose() && LOGGER.isInfoEnabled()) {
						LOGGER.info("downloaded " + remoteFileName + " to "
								+ localPath.getAbsolutePath() + ", succeed: "
								+ received);
					}
					if (received)
						r[i] = localFile;
				} finally {
					if (fos != null)
						IOUtils.closeQuietly(fos);

					// A failed or aborted transfer deletes any partly written local file.
					if (!received) {
						if (localFile != null && localFile.exists()) {
							localFile.delete();
						}
					}
				}
			}
		}

		return r;
	}

	public String[] delete(final String remoteFileName) throws IOException {
		if (remoteFileName == null)
			throw new IllegalArgumentException(
					"parameter remoteFileName can not be null");
		if (ftpClient == null || !ftpClient.isConnected())
			throw new NotConnectedException();

		FTPFile[] remoteFiles = null;
		try {
			remoteFiles = ftpClient.listFiles(remoteFileName);
		} catch (IOException e) {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("ajusted configuration to SYST_UNIX");
			}
			ftpClient.configure(new FTPClientConfig("UNIX"));
			remoteFiles = ftpClient.listFiles(remoteFileName);
		}

		String[] r = null;
		if (remoteFiles == null || remoteFiles.length == 0) {
			boolean deleted = false;

			// With an empty listing, a name without * is deleted directly; on success the name is
			// returned in a one-element array, otherwise the result is null.
			if (remoteFileName.indexOf('*') < 0) {
				deleted = ftpClient.deleteFile(remoteFileName);
				if (deleted) {
					r = new String[1];
					r[0] = remoteFileName;
				}
			}

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("deleted remote file: " + remoteFileName
						+ ", succeed: " + deleted);
			}
		} else {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < remoteFiles.length; i++) {
				boolean deleted = false;

				String rName = remoteFiles[i].getName();
				try {
					// If deleteFile throws, deleted stays false, so the name is not recorded and
					// the exception propagates.
					deleted = ftpClient.deleteFile(rName);
				} finally {
					if (deleted)
						sb.append(rName + "\n");
				}

				if (isVerbose() && LOGGER.isInfoEnabled()) {
					LOGGER.info("deleted remote file: " + rName + ", succeed: "
							+ deleted);
				}
			}

			// The names are joined with newlines and then split; the trailing separator is
			// dropped, so "a\nb\n" becomes ["a", "b"].
			r = sb.toString().split("\\n+");
		}

		return r;
	}

	private static boolean isPlainFileName(final String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && new File(name).getName().equals(name);
	}

	private void cd(final String remotePath, final boolean createIfNotExists)
			throws IOException {
		if (remotePath == null || remotePath.equals(""))
			return;

		if (createIfNotExists) {
			// Walks the configured remote path one segment at a time; "/a/b" splits into "", "a",
			// "b", and the leading empty segment becomes "/" so the walk starts at the root.
			String[] paths = config.getRemotePath().split("/+");
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i].trim();
				if (i == 0 && path.length() == 0)
					path = "/";

				if (!ftpClient.changeWorkingDirectory(path)) {
					// The mkdir result is ignored; only the second change of directory decides
					// success, and if it fails an IOException is thrown.
					ftpClient.makeDirectory(path);
					if (isVerbose() && LOGGER.isInfoEnabled()) {
						LOGGER.info("created remote directory: {}", path);
					}

					if (!ftpClient.changeWorkingDirectory(path)) {
						throw new IOException(
								"failed to change working directory to: "
										+ path);
					}
				} else {
					if (isVerbose() && LOGGER.isInfoEnabled()) {
						LOGGER.info(
								"changed to remote directory: {}",
								path);
					}
				}
			}
		} else {
			// In this branch, whether the change of directory succeeded is not checked.
			ftpClient.changeWorkingDirectory(remotePath);
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("changed to remote directory: {}", remotePath);
			}
		}
	}

	/**
	 * Runs connect, download and disconnect against fixed settings, then prints each returned
	 * local file.
	 */
	public static void main(String[] args) throws Exception {
		FtpConfig config = new FtpConfig();
		config.setActive(true);
		config.setHost("10.4.5.79");
		config.setUser("ftp");
		config.setPassword("ftp");
		config.setBinary(true);
		config.setRemotePath("incoming/");

		FtpConnector ftp = new FtpConnector();
		ftp.connect(config);
		File[] r = ftp.download(new File("c:/test/"), "RP06081401-01.pgp");
		ftp.disconnect();
		for (int i = 0; i < r.length; i++) {
			System.out.println(r[i]);
		}
	}
}
