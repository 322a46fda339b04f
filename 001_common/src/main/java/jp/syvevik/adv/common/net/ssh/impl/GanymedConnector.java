/*
 * Connects to one SSH host with a password through the Ganymed SSH-2 library, accepting only host
 * keys listed in ~/.ssh/known_hosts, then uploads files over SCP and runs each command in a fresh
 * session. The connected flag enforces the call order: connect sets it, scp and exec refuse to run
 * without it, and disconnect or a failed connect clears it. config and connection are filled by a
 * successful connect and cleared again on disconnect or abort. With verbose on, each step is
 * logged at info level.
 */
package jp.syvevik.adv.common.net.ssh.impl;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.AlreadyConnectedException;
import jp.syvevik.adv.common.net.AuthenticationException;
import jp.syvevik.adv.common.net.NotConnectedException;
import jp.syvevik.adv.common.net.ssh.SshConfig;
import jp.syvevik.adv.common.net.ssh.SshStreamHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanymedConnector extends AbstractSshConnector {
	private static final Logger LOGGER = LoggerFactory.getLogger(GanymedConnector.class);
	
	private SshConfig config;
	private Connection connection;
	
	private AtomicBoolean verbose;
	/**
	 * Changed with compareAndSet, so of two concurrent connects only one proceeds and the other
	 * gets AlreadyConnectedException.
	 */
	private AtomicBoolean connected;
	
	public GanymedConnector() {
		this(true);
	}
	
	public GanymedConnector(boolean verbose) {
		this.verbose = new AtomicBoolean(true);
		this.connected = new AtomicBoolean(false);
		
		this.verbose.set(verbose);
	}
	
	public boolean isVerbose() {
		return this.verbose.get();
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}

	@Override
	public void connect(SshConfig cfg) throws IOException {
		// The flag is set before connecting; a failed connect clears it again in abort.
		if(!this.connected.compareAndSet(false, true))
			throw new AlreadyConnectedException();
		
		if(isVerbose()) {
			LOGGER.info("connecting to host: {}", cfg.getHost());
		}
		
		try {
			this.config = cfg;
			
			// Without the file the known hosts stay empty, so the verifier below rejects every
			// server key and connect fails.
			final KnownHosts knownHosts = new KnownHosts();
			File knownHostsFile = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			if(knownHostsFile.exists()) {
				knownHosts.addHostkeys(knownHostsFile);
			}
			
			this.connection = new Connection(cfg.getHost());
			// Connection(host) uses the library's default SSH port; the verifier returns true only
			// when the key matches a listed entry exactly.
			this.connection.connect(new ServerHostKeyVerifier() {
				@Override
				public boolean verifyServerHostKey(String hostname, int port,
						String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
					return knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm,
							serverHostKey) == KnownHosts.HOSTKEY_IS_OK;
				}
			});
			
	    	boolean authenticated = this.connection.authenticateWithPassword(
	    			this.config.getUser(), this.config.getPassword());
	        if(!authenticated) throw new AuthenticationException("failed to authenticate");
			
			if(isVerbose()) {
				LOGGER.info("connected to host: {}", this.config.getHost());
			}
		} catch(IOException ex) {
			abort();
			throw ex;
		} catch(Exception ex) {
			abort();
			throw new IOException(ex);
		}
	}

	/**
	 * Closes what a failed connect opened and leaves the connector not connected, so connect can
	 * be retried.
	 */
	private void abort() {
		if(this.connection != null) {
			this.connection.close();
			this.connection = null;
		}
		this.config = null;
		this.connected.set(false);
	}

	@Override
	public boolean disconnect() {
		// Returns false without touching anything when not connected; compareAndSet lets only one
		// of two concurrent disconnects close the connection.
		if(!this.connected.compareAndSet(true, false))
			return false;
		
		// Kept so the host can still be logged after the fields are cleared.
		SshConfig cfg = this.config;
		this.connection.close();
		this.connection = null;
		this.config = null;
		
		if(isVerbose()) {
			LOGGER.info("disconnected from host: {}", cfg.getHost());
		}
		
		return true;
	}

	@Override
	public void scp(File[] src, String dst) throws IOException {
		scp(src, dst, true);
	}
	
	@Override
	public void scp(File[] src, String dst, boolean makeDirIfNotExists) throws IOException {
		if(src == null) 
			throw new IllegalArgumentException("parameter src can not be null");
		
		if(dst == null || dst.equals("")) 
			throw new IllegalArgumentException("parameter dst can not be null");
		
		if(!this.connected.get()) 
			throw new NotConnectedException();
		
		try {
			// Remote directories already created during this call.
			HashSet<String> set = new HashSet<String>();
			
			SCPClient scpClient = new SCPClient(this.connection);
			for(int i=0; i<src.length; i++) {
				String srcFn = src[i].getCanonicalPath();
				// Adds a trailing slash, so "/opt/app" and "/opt/app/" name the same directory;
				// since dst never changes, three files to "/opt/app" run the mkdir once, before
				// the first upload.
				String dstPath = dst.endsWith("/") ? dst : (dst + "/");
				
				if(isVerbose()) {
					LOGGER.info("start to scp local file: {} to remote path: {}",
							srcFn, dstPath);
				}
			
				// create each remote directory at most once per call
				if(makeDirIfNotExists && !set.contains(dstPath)) {
					// Builds a shell command such as "if [ ! -e /opt/app/ ]; then mkdir -p
					// /opt/app/ ;fi", which creates the directory and its parents only when
					// missing.
					String cmdMkdir = 
						new StringBuilder("if [ ! -e ")
						.append(dstPath)
						.append(" ]; then mkdir -p ")
						.append(dstPath)
						.append(" ;fi")
						.toString();
					
					Session session = this.connection.openSession();
					session.execCommand(cmdMkdir);
					
					// Waits up to getTimeOut ms for the remote exit status; with the default 0
					// Ganymed waits without limit, and a timeout turns into an IOException.
					int condition = session.waitForCondition(ChannelCondition.EXIT_STATUS, this.getTimeOut());
					if((condition & ChannelCondition.TIMEOUT) != 0)
						throw new IOException("the operation is time out");
		
					session.getExitStatus();
					session.close();
		            
					set.add(dstPath);
				}
				
				// Copies the local file into the remote directory under its own name.
				scpClient.put(srcFn, dstPath);

				if(isVerbose()) {
					LOGGER.info("local file: {} was successfully scped to remote path: {}",
							srcFn, dstPath);
				}
	        }
		} catch(IOException ex) {
			throw ex;
		} 
	}

	@Override
	public Integer exec(String cmd) throws IOException {
		return exec(cmd, null);
	}
	
	@Override
	public Integer exec(String cmd, SshStreamHandler handler) throws IOException {
		// Argument checks run before the connection check, so a bad cmd fails even when not
		// connected.
		if(cmd == null || cmd.equals("")) 
			throw new IllegalArgumentException("parameter cmd can not be null or empty");
		
		if(!this.connected.get()) 
			throw new NotConnectedException();
		
		try {
			if(isVerbose()) {
				LOGGER.info("start to execute command: {}", cmd);
			}
				
			Session session = this.connection.openSession();
			// The pseudo-terminal has to be requested before execCommand on the same session.
			session.requestPTY("vt100");
			session.execCommand(cmd);
			
			// The handler gets the session streams once the command is running; exec blocks until
			// its process returns on the worker thread, and an interrupt while joining is
			// swallowed.
			if(handler != null) {
				handler.setStdIn(session.getStdin());
				handler.setStdOut(session.getStdout());
				handler.setStdErr(session.getStderr());
				
				Worker worker = new Worker(handler);
				worker.start();
				
				try {
					worker.join();
				} catch (InterruptedException ex) {
				}
			}
			
			// Only after the handler finishes does exec wait for the exit status, bounded by
			// getTimeOut as in scp.
			int condition = session.waitForCondition(ChannelCondition.EXIT_STATUS, this.getTimeOut());
			if((condition & ChannelCondition.TIMEOUT) != 0)
				throw new IOException(new StringBuilder("the operation is time out, cmd: ")
						.append(cmd).toString());

			Integer es = session.getExitStatus();
			session.close();
            
			if(isVerbose()) {
				LOGGER.info("command:{} was executed, exit status: {}",
						cmd, es);
			}
			
	        return es;
		} catch(IOException ex) {
			throw ex;
		} 
	}

	
}
