package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model;

/**
 * The values of the login dialog: the server host, port 1 (the shell) and port 2 (the FIX socket).
 */
public class DlgLoginModel {

    private String host;
    /**
     * The ports are Integer rather than int, so a port that was never set stays null.
     */
    private Integer port1;
    private Integer port2;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort1() {
        return port1;
    }

    public void setPort1(Integer port1) {
        this.port1 = port1;
    }

    public Integer getPort2() {
        return port2;
    }

    public void setPort2(Integer port2) {
        this.port2 = port2;
    }
}
