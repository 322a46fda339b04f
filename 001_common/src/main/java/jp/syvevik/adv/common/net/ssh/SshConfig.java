/*
 * Mutable bean holding the host, user and password of an SSH login. Each field stays null until
 * its setter is called, and no value is checked or defaulted here.
 */
package jp.syvevik.adv.common.net.ssh;

import java.io.Serializable;

/**
 * Where and as whom an SSH connector logs in.
 */
public class SshConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
