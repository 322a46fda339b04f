/*
 * Mutable mail server settings. The host, credentials, authentication flag, charset and transfer
 * encoding come from setters and may stay null. The transport protocol is fixed and has a getter
 * only.
 */
package jp.syvevik.adv.common.net.mail.smtp.impl;

import jp.syvevik.adv.common.net.mail.smtp.MailerConfig;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * メーラー設定。トランスポートプロトコルの既定値は smtp。
 */
public class BasicMailerConfig implements MailerConfig {

    private static final long serialVersionUID = 1L;

    private String host;
    private String user;
    private String password;
    /**
     * Only a flag: nothing here checks that a user and password are set when it is true.
     */
    private boolean authenticated;
    private String charset;
    private String transferEncoding;
    /**
     * Final and without a setter, so no instance can report a protocol other than this one.
     */
    private final String transportProtocol = "smtp";

    @Override
    public String toString() {
        // The password is left out of log lines.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("host", host).append("user", user).append("authenticated", authenticated)
            .append("charset", charset).append("transferEncoding", transferEncoding)
            .append("transportProtocol", transportProtocol).toString();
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

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    public String getTransportProtocol() {
        return transportProtocol;
    }
}
