package jp.syvevik.adv.common.net.http.impl;

import java.io.Closeable;

import jp.syvevik.adv.common.net.http.HttpConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the http connectors: closes the streams of a download without throwing.
 */
public abstract class AbstractHttpConnector implements HttpConnector {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractHttpConnector.class);

	/**
	 * Closes a stream, logging a failure instead of throwing it.
	 * 
	 * @param c
	 *            the stream to close, may be null
	 */
	protected void closeQuietly(Closeable c) {
		// Any Exception is caught, so a failing close is logged at warn and never hides an earlier
		// download failure.
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			LOGGER.warn("failed to close stream", e);
		}
	}
}
