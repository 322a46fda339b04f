/*
 * Closes a transport without letting a failure escape: a null transport is ignored, and any
 * exception from close is logged with the remote address instead of thrown. The one-argument form
 * passes a timeout of 0 ms.
 */
package jp.syvevik.adv.common.net.socket.util;

import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.net.socket.SocketTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SocketTransportUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTransportUtils.class); 

	public static void closeQuietly(SocketTransport transport) {
		closeQuietly(transport, 0L, TimeUnit.MILLISECONDS);
	}
	
	public static void closeQuietly(SocketTransport transport, long timeout, TimeUnit unit) {
		if(transport == null)
			return;
		
		try {
			transport.close(timeout, unit);
		} catch (Exception ex) {
			LOGGER.error("failed to close transport, address: " + transport.getRemoteAddress(), ex);
		}
	}
	
}
