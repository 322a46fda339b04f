package jp.syvevik.adv.common.application.shell.remoting;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.net.socket.SocketConnector;
import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 * Connects to a remote shell and lends it a local console: the shell runs on the other side and
 * reads and writes through the console made by the console factory.
 */
public interface ShellConnector extends Lifecycle {
    SocketConnector getSocketConnector();

    void setSocketConnector(SocketConnector connector);

    /**
     * Set this and the socket connector before start, because starting uses both.
     */
    void setConsoleFactory(Console.Factory factory);
}
