package jp.syvevik.adv.common.net.ftp;

import java.io.Serializable;

/**
 * Where and how an FTP connector logs in: host, credentials, the server's system type (for the
 * listing parser), the remote folder and the transfer modes.
 */
public class FtpConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private String user;
	private String password;
	/**
	 * The system type goes to the listing parser; validate accepts null.
	 */
	private String type;
	private String remotePath;
	private boolean binary;
	private boolean active;

	/**
	 * @throws IllegalArgumentException when the host or the user is missing
	 */
	public void validate() {
		// A host of blanks only counts as missing.
		if (host == null || host.trim().length() == 0)
			throw new IllegalArgumentException("host can not be null or empty");
		// A user of blanks only counts as missing; the password, type and remote path are never
		// checked.
		if (user == null || user.trim().length() == 0)
			throw new IllegalArgumentException("user can not be null or empty");
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
