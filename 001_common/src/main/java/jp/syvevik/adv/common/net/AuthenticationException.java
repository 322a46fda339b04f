/*
 * I/O exception type, optionally carrying a message, that FtpConnector throws when the server
 * rejects the login.
 */
package jp.syvevik.adv.common.net;

import java.io.IOException;

public class AuthenticationException extends IOException {
	private static final long serialVersionUID = 3454207653894444114L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(final String message) {
		super(message);
	}
}
