/*
 * Base for the SSH connectors: holds a timeout setting and a Worker thread that runs a stream
 * handler's process, logging any exception it throws instead of letting it escape the thread.
 */
package jp.syvevik.adv.common.net.ssh.impl;

import jp.syvevik.adv.common.net.ssh.SshConnector;
import jp.syvevik.adv.common.net.ssh.SshStreamHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSshConnector implements SshConnector {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSshConnector.class);
	
	/**
	 * Milliseconds, 0 until set; GanymedConnector passes it to waitForCondition.
	 */
	private long timeout;
	
	public AbstractSshConnector() {
		this.timeout = 0L;
	}

	public long getTimeOut() {
		return timeout;
	}

	public void setTimeOut(long timeOut) {
		this.timeout = timeOut;
	}
	
	protected static class Worker extends Thread {
		private SshStreamHandler handler;
		
		public Worker(SshStreamHandler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			try {
				this.handler.process();
			} catch (Exception ex) {
				LOGGER.error("unhandled exception in worker", ex);
			}
		}
	}
}
