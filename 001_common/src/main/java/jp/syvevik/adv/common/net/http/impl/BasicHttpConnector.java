package jp.syvevik.adv.common.net.http.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.http.HttpConfig;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic http connector.
 */
public class BasicHttpConnector extends AbstractHttpConnector {
	/**
	 * Both the class and each download share this one logger, and the per-step info messages are
	 * only written when verbose is on.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BasicHttpConnector.class);

	private HttpConfig config;
	private AtomicBoolean verbose = new AtomicBoolean(true);

	/**
	 * Constructor.
	 * 
	 * Default verbose is true.
	 */
	public BasicHttpConnector() {
		this(true);
	}

	/**
	 * Constructor.
	 * 
	 * @param verbose
	 */
	public BasicHttpConnector(boolean verbose) {
		this.verbose.set(verbose);
	}

	/**
	 * Returns the config.
	 * 
	 * @return the config
	 */
	public HttpConfig getConfig() {
		return config;
	}

	/**
	 * Returns whether to display more connection and download information.
	 * 
	 * @return if display more connection and download information.
	 */
	public boolean isVerbose() {
		return verbose.get();
	}

	/**
	 * Sets whether to display more connection and download information.
	 * 
	 * @param verbose
	 */
	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}

	/**
	 * Connect to http server with specified configuration.
	 * 
	 * @param cfg
	 * @throws IOException
	 */
	@Override
	public void connect(HttpConfig cfg) throws IOException {
		if (cfg == null) {
			throw new IllegalArgumentException("parameter cfg can not be null");
		}

		this.config = cfg;
	}

	/**
	 * Disconnect from current http server.
	 * 
	 * @return true if disconnect successfully, or else false
	 */
	@Override
	public boolean disconnect() {
		// NOP
		return true;
	}

	/**
	 * Download a specified url to the dst file.
	 * 
	 * @param url
	 * @param dst
	 * @return the dst file
	 * @throws IOException
	 *             if any I/O error is occurred
	 */
	@Override
	public File download(String url, String dst) throws IOException {
		File dstFile = new File(dst);
		// An existing file is refused rather than overwritten, because the cleanup in the finally
		// block deletes dstFile when a download fails and would otherwise remove a file this call
		// never wrote.
		if (dstFile.exists()) {
			throw new IllegalArgumentException(
					"the dst file exists, path: " + dst);
		}

		int size = -1;
		byte[] buf = new byte[4096];
		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection con = null;
		boolean successful = false;
		try {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("connecting to url: {}", url);
			}

			// The URL is fetched directly; the HttpConfig stored by connect is never read here, so
			// a download works even if connect was never called.
			con = (HttpURLConnection) new URL(url).openConnection();
			con.connect();

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("connected to url: {}", url);
			}

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info(
						"content length: {}, content type: {}, content encoding: {}",
						new Object[] { con.getContentLength(),
								con.getContentType(),
								con.getContentEncoding() });
			}

			// The output file is created only after the connection opened, so a failure to connect
			// leaves no file behind.
			fos = new FileOutputStream(dstFile);
			is = con.getInputStream();
			// The response status is not checked, so an error page body is written to dstFile like
			// normal content.
			while ((size = is.read(buf)) != -1) {
				fos.write(buf, 0, size);
			}

			fos.flush();

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("the content was successfully downloaded, local file: {}",
						dstFile.getAbsolutePath());
			}

			successful = true;
		} finally {
			// The connection is disconnected before the stream is closed; each close helper
			// swallows and logs its own failure so the later closes and the cleanup still run.
			closeQuietly(con);

			closeQuietly(is);
			closeQuietly(fos);

			// Any exception before successful is set leaves a partial file, which is removed here;
			// a failed delete is only logged and the original exception still propagates.
			if(!successful && dstFile.exists()) {
				LOGGER.info("deleting unfinished file: {}", dstFile.getAbsolutePath());
				if(!dstFile.delete()) {
					LOGGER.warn("failed to delete unfinished file: {}", dstFile.getAbsolutePath());
				}
			}
		}

		return dstFile;
	}

	//////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////
	/**
	 * Closes a http url connection, the connection resource.
	 * 
	 * @param con
	 *            the connection to close, may be null
	 */
	private void closeQuietly(HttpURLConnection con) {
		try {
			if (con != null) {
				con.disconnect();
			}
		} catch (Exception e) {
			LOGGER.warn("failed to close http url connection", e);
		}
	}

	public static void main(String[] args) {
		Log4jInitializer.initialize();
		
		BasicHttpConnector connector = null;

		try {
			connector = new BasicHttpConnector();

			connector.connect(new HttpConfig());

			connector
					.download(
							"http://www.ose.or.jp/ftp/span/new_uploaded/ose1020s.zip",
							"d:/ose.zip");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connector != null) {
				connector.disconnect();
			}
		}
	}
}
