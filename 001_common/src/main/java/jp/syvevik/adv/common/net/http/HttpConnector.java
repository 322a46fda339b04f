package jp.syvevik.adv.common.net.http;

import java.io.File;
import java.io.IOException;

/**
 * Http connector.
 */
public interface HttpConnector {
	/**
	 * Connect to http server with specified configuration.
	 * @param cfg
	 * @throws IOException
	 */
	public void connect(HttpConfig cfg) throws IOException;
	
	/**
	 * Disconnect from current http server.
	 * @return true if disconnect successfully, or else false
	 */
	public boolean disconnect();

	/**
	 * Download a specified url to the dst file.
	 * @param url
	 * @param dst
	 * @return the dst file
	 * @throws IOException if any I/O error is occurred
	 */
	public File download(String url, String dst) throws IOException;
}
