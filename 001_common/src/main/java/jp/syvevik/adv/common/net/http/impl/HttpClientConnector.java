package jp.syvevik.adv.common.net.http.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.AlreadyConnectedException;
import jp.syvevik.adv.common.net.http.HttpConfig;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http client connector.
 */
public class HttpClientConnector extends AbstractHttpConnector {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(HttpClientConnector.class);

	private HttpConfig config;
	private DefaultHttpClient httpClient;
	private AtomicBoolean verbose = new AtomicBoolean(true);

	/**
	 * Constructor.
	 * 
	 * Default verbose is true.
	 */
	public HttpClientConnector() {
		this(true);
	}

	/**
	 * Constructor.
	 * 
	 * @param verbose
	 */
	public HttpClientConnector(boolean verbose) {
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
		// A second connect without a new instance is refused, since httpClient is never reset, not
		// even by disconnect.
		if (this.httpClient != null) {
			throw new AlreadyConnectedException("already connected");
		}

		if (cfg == null) {
			throw new IllegalArgumentException("parameter cfg can not be null");
		}

		this.config = cfg;
		this.httpClient = new DefaultHttpClient();
	}

	/**
	 * Disconnect from current http server.
	 * 
	 * @return true if disconnect successfully, or else false
	 */
	@Override
	public boolean disconnect() {
		if (httpClient == null) {
			return false;
		}

		// Shutting down the connection manager releases all pooled connections; httpClient stays
		// non-null afterwards, so this connector cannot connect again.
		httpClient.getConnectionManager().shutdown();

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
		if (dstFile.exists()) {
			throw new IllegalArgumentException(
					"the dst file exists, path: " + dst);
		}

		int size = -1;
		byte[] buf = new byte[4096];
		FileOutputStream fos = null;
		InputStream is = null;
		boolean successful = false;
		try {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("connecting to url: {}", url);
			}

			HttpGet get = new HttpGet(url);
			// Throws NullPointerException if connect was not called first, because httpClient is
			// only created there.
			HttpResponse response = httpClient.execute(get);

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("connected to url: {}, status line: {}", url,
						response.getStatusLine());
			}

			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 is accepted; redirects that the client does not follow itself and every
			// other status fail the download before any file is created.
			if (statusCode != HttpStatus.SC_OK) {
				// The response is released first, so the connection serves the next download.
				EntityUtils.consume(response.getEntity());
				throw new IOException("invalid status code: " + statusCode
						+ ", url: " + url);
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new IOException("failed to get entity from response");
			}

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info(
						"content length: {}, content type: {}, content encoding: {}, is streaming: {}",
						new Object[] { entity.getContentLength(),
								entity.getContentType(),
								entity.getContentEncoding(),
								entity.isStreaming() });
			}

			// The file is created only after status and entity were checked, so a rejected
			// response never leaves a file to clean up.
			fos = new FileOutputStream(dstFile);
			is = entity.getContent();
			while ((size = is.read(buf)) != -1) {
				fos.write(buf, 0, size);
			}

			fos.flush();

			// Consuming the entity lets the client release the connection back to its manager for
			// the next download.
			entity.consumeContent();

			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("the content was successfully downloaded, local file: {}",
						dstFile.getAbsolutePath());
			}

			successful = true;
		} finally {
			closeQuietly(is);
			closeQuietly(fos);

			// Removes the partly written file whenever the body copy or anything after file
			// creation failed.
			if(!successful && dstFile.exists()) {
				LOGGER.info("deleting unfinished file: {}", dstFile.getAbsolutePath());
				if(!dstFile.delete()) {
					LOGGER.warn("failed to delete unfinished file: {}", dstFile.getAbsolutePath());
				}
			}
		}

		return dstFile;
	}

	public static void main(String[] args) {
		Log4jInitializer.initialize();
		
		HttpClientConnector connector = null;

		try {
			connector = new HttpClientConnector();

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
