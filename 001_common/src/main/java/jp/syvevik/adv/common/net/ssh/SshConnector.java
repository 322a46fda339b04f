/*
 * Connects to one SSH host, then copies local files to a remote directory and runs commands,
 * returning their exit status; connect must come before scp and exec.
 */
package jp.syvevik.adv.common.net.ssh;

import java.io.File;
import java.io.IOException;

public interface SshConnector {

	void connect(SshConfig cfg) throws IOException;
	
	boolean disconnect();

	void scp(File[] src, String dst) throws IOException;
	
	void scp(File[] src, String dst, boolean makeDirIfNotExists) throws IOException;
	
	Integer exec(String cmd) throws IOException;
	
	Integer exec(String cmd, SshStreamHandler handler) throws IOException;
	
}
