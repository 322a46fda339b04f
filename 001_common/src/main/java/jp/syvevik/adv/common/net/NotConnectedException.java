/*
 * Checked I/O failure signalling that an operation needs an open connection.
 */
package jp.syvevik.adv.common.net;

import java.io.IOException;

public class NotConnectedException extends IOException {
	private static final long serialVersionUID = 4417060553127814425L;
}
