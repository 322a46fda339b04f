/*
 * Connects to one SSH host with a password through JSch on port 22, then uploads files over one
 * SFTP channel per file and runs each command on its own exec channel. The connected flag orders
 * the calls as in GanymedConnector: connect sets it, scp and exec need it, and disconnect or a
 * failed connect clears it. exec waits for a command by polling its channel until it closes, and
 * scp uses exec to create remote directories.
 */
package jp.syvevik.adv.common.net.ssh.impl;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.AlreadyConnectedException;
import jp.syvevik.adv.common.net.NotConnectedException;
import jp.syvevik.adv.common.net.ssh.SshConfig;
import jp.syvevik.adv.common.net.ssh.SshStreamHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JschConnector extends AbstractSshConnector {
	private static final Logger LOGGER = LoggerFactory.getLogger(JschConnector.class);
	
	private Session session;
	private SshConfig config;
	
	private AtomicBoolean verbose;
	private AtomicBoolean connected;
	
	public JschConnector() {
		this(true);
	}
	
	public JschConnector(boolean verbose) {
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
		// compareAndSet lets only one of two concurrent connects proceed; the other gets
		// AlreadyConnectedException.
		if(!this.connected.compareAndSet(false, true))
			throw new AlreadyConnectedException();
		
		if(isVerbose()) {
			LOGGER.info("connecting to host: {}", cfg.getHost());
		}
		
		try {
			this.config = cfg;
			
			JSch jsch = new JSch();
			
			// 接続情報設定
			jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts").getPath());
	 
			// セッション作成
			this.session = jsch.getSession(this.config.getUser(), this.config.getHost(), 22);
			// パスワード設定
			this.session.setPassword(cfg.getPassword());
	 
			// 接続
			this.session.connect();
			
			if(isVerbose()) {
				LOGGER.info("connected to host: {}", this.config.getHost());
			}
		} catch(Exception ex) {
			// A failed connect leaves the connector not connected, so it can be retried.
			this.connected.set(false);
			// Any failure, including JSch's own exceptions, reaches the caller as an IOException.
			throw new IOException(ex);
		}
	}

	@Override
	public boolean disconnect() {
		// Returns false when not connected; only one of two concurrent disconnects closes the
		// session.
		if(!this.connected.compareAndSet(true, false))
			return false;
		
		// Kept so the host can still be logged after the fields are cleared.
		SshConfig cfg = this.config;
		this.session.disconnect();
		this.session = null;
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
			
			for(int i=0; i<src.length; i++) {
				String srcFn = src[i].getCanonicalPath();
				// A trailing slash is added, so with dst "/opt/app" every file goes to "/opt/app/"
				// and the mkdir runs once per call.
				String dstPath = dst.endsWith("/") ? dst : (dst + "/");
				
				if(isVerbose()) {
					LOGGER.info("start to scp local file: {} to remote path: {}",
							srcFn, dstPath);
				}
			
				// create each remote directory at most once per call
				if(makeDirIfNotExists && !set.contains(dstPath)) {
					String cmdMkdir = 
						new StringBuilder("if [ ! -e ")
						.append(dstPath)
						.append(" ]; then mkdir -p ")
						.append(dstPath)
						.append(" ;fi")
						.toString();
					
					// Runs through exec, so the directory command has finished before the upload
					// starts.
					exec(cmdMkdir);

					set.add(dstPath);
				}
				
				// Each file gets its own SFTP channel, connected before the cast and put, and
				// disconnected after the upload.
				Channel channel = session.openChannel("sftp");
				channel.connect();
				ChannelSftp channelSftp = (ChannelSftp)channel;
				channelSftp.put(srcFn, dstPath);
				channel.disconnect();

				if(isVerbose()) {
					LOGGER.info("local file: {} was successfully scped to remote path: {}",
							srcFn, dstPath);
				}
	        }
		} catch(IOException ex) {
			throw ex;
		} catch(Exception ex) {
			// JSch and SFTP exceptions are wrapped so callers only see IOException.
			throw new IOException(ex);
		}
	}

	@Override
	public Integer exec(String cmd) throws IOException {
		return exec(cmd, null);
	}
	
	@Override
	public Integer exec(String cmd, SshStreamHandler handler) throws IOException {
		if(cmd == null || cmd.equals("")) 
			throw new IllegalArgumentException("parameter cmd can not be null or empty");
		
		if(!this.connected.get()) 
			throw new NotConnectedException();
		
		// Declared outside the try so the finally block can disconnect the channel on success and
		// on failure.
		ChannelExec channel = null;
			try {
			if(isVerbose()) {
				LOGGER.info("start to execute command: {}", cmd);
			}
			
	        channel = (ChannelExec)this.session.openChannel("exec");
	        channel.setPty(true); // 端末処理の追加
	        channel.setCommand(cmd);
	        
	        // The streams are taken before channel.connect, so output the command writes right
	        // away is not missed.
	        if(handler != null) {
				handler.setStdIn(channel.getOutputStream());
				handler.setStdOut(channel.getInputStream());
				handler.setStdErr(channel.getErrStream());
			}
	        channel.connect();
	        
	        // exec blocks until the handler's process returns on the worker thread; an interrupt
	        // while joining is swallowed.
	        if(handler != null) {
				Worker worker = new Worker(handler);
				worker.start();
				
				try {
					worker.join();
				} catch (InterruptedException ex) {
				}
			}
	        
	        // poll until the remote command has finished
	        int es = -1;
	        // Polls every 200 ms until the channel closes, because the exit status is only read
	        // once it has; with es preset to -1, a command that ends 450 ms after the handler
	        // returns is seen on the third check.
	        while(true) {
	        	if(channel.isClosed()) {
	        		es = channel.getExitStatus();
	        		
	    			if(isVerbose()) {
	    				LOGGER.info("command:{} was executed, exit status: {}",
	    						cmd, es);
	    			}
	    			
	        		break;
	        	}
	        	
	            try { 
	            	Thread.sleep(200); 
	            } catch (Exception ex) {}
	        }
	
	        return new Integer(es);
        } catch(Exception ex) {
        	// Every failure here, even an IOException from the streams, is wrapped in a new
        	// IOException.
        	throw new IOException(ex);
        } finally {
            // コネクション開放
            if(channel != null)
            	channel.disconnect();
        }
	}

	
}
