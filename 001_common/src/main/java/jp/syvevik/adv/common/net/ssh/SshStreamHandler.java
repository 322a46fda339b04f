/*
 * Receives a remote command's stdin, stdout and stderr streams, then works with them when process
 * is called.
 */
package jp.syvevik.adv.common.net.ssh;

import java.io.InputStream;
import java.io.OutputStream;

public interface SshStreamHandler {

	void setStdIn(OutputStream stdIn);
	
	void setStdOut(InputStream stdOut);
	
	void setStdErr(InputStream stdErr);
	
	void process();
	
}
