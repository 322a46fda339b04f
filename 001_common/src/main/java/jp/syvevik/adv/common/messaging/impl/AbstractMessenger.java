/*
 * Ties a messenger's lifecycle to its transport: starting connects the transport, stopping
 * disconnects it, and any verbosity change is passed down to it.
 */
package jp.syvevik.adv.common.messaging.impl;

import java.io.Serializable;

import jp.syvevik.adv.common.messaging.Messenger;
import jp.syvevik.adv.common.messaging.transport.Transport;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

public abstract class AbstractMessenger<T extends Serializable>
										extends AbstractLifecycle
										implements Messenger<T> {

	@Override
	public void setVerbose(final boolean verbose) {
		super.setVerbose(verbose);

		// getTransport may return null, so verbosity is only forwarded when a transport exists.
		Transport<T> t = getTransport();
		if (t != null) t.setVerbose(verbose);
	}

	@Override
	protected void doStart() throws Exception {
		getTransport().connect();
	}

	@Override
	protected void doStop(final long timeout) throws Exception {
		getTransport().disconnect();
	}
}
