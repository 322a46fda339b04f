/*
 * Holds process-wide static state for talking to the remote acceptor: one shared FIX socket
 * connector, plus the host and shell port used later to build shell connectors. initialize must
 * run before any other method, because getSocketConnector, the processor add and remove methods
 * and createShellConnector all read fields it sets. dispose stops the shared connector.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz;

import java.util.ArrayList;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.FixSocketConnector;
import jp.syvevik.adv.common.application.shell.remoting.ShellConnector;
import jp.syvevik.adv.common.application.shell.remoting.impl.DefaultShellConnector;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.impl.netty.NettyConnector;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

public class ApplicationContext {

	public static String ACCEPTOR_HOST;
	public static int SHELL_ACCEPTOR_PORT;
	public static int SOCKET_ACCEPTOR_PORT;

	private static FixSocketConnector SOCKET_CONNECTOR;

	/**
	 * The connector starts with an empty processor list; views register their controllers
	 * afterwards. If start throws, the host and port fields below are never assigned.
	 */
	public static void initialize(String accptorHost, int shellAcceptorPort, int socketAcceptorPort) throws Exception {
		SOCKET_CONNECTOR = new FixSocketConnector(new ArrayList<SocketMessageProcessor>());
		SOCKET_CONNECTOR.setVerbose(false);
		SOCKET_CONNECTOR.setSocketConnector(new NettyConnector(accptorHost, socketAcceptorPort));
		SOCKET_CONNECTOR.start();

		ACCEPTOR_HOST = accptorHost;
		SHELL_ACCEPTOR_PORT = shellAcceptorPort;
		SOCKET_ACCEPTOR_PORT = socketAcceptorPort;
	}

	public static void dispose() {
		LifecycleUtils.stopQuietly(SOCKET_CONNECTOR, 0L);
	}

	/**
	 * Each call builds a new, unstarted connector to the shell port; the caller sets its console
	 * factory and starts it, as ShellController.connect does.
	 */
	public static ShellConnector createShellConnector() {
		ShellConnector connector = new DefaultShellConnector();
		connector.setSocketConnector(new NettyConnector(ACCEPTOR_HOST, SHELL_ACCEPTOR_PORT));
		connector.setVerbose(false);
		return connector;
	}

	public static FixSocketConnector getSocketConnector() {
		return SOCKET_CONNECTOR;
	}

	/**
	 * Returns whatever the connector's addProcessor reports.
	 */
	public static boolean addSocketMessageProcessor(SocketMessageProcessor processor) {
		return SOCKET_CONNECTOR.addProcessor(processor);
	}

	public static boolean removeSocketMessageProcessor(SocketMessageProcessor processor) {
		return SOCKET_CONNECTOR.removeProcessor(processor);
	}

}
