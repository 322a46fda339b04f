/*
 * I/O exception type, optionally carrying a message, that FtpConnector throws when connect is
 * called while still connected.
 */
package jp.syvevik.adv.common.net;

import java.io.IOException;

public class AlreadyConnectedException extends IOException {
	private static final long serialVersionUID = 6024579890660689871L;

	public AlreadyConnectedException() {
		super();
	}

	public AlreadyConnectedException(final String message) {
		super(message);
	}
}
