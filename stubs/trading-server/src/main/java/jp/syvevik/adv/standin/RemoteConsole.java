/*
 * Part of the stand-in trading server (a plain stand-in that lets the client run; not the real
 * server).
 */
package jp.syvevik.adv.standin;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.syvevik.adv.common.application.shell.console.AbstractConsole;
import jp.syvevik.adv.common.application.shell.remoting.ConsoleRequest;
import jp.syvevik.adv.common.application.shell.remoting.ConsoleResponse;
import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.util.SocketTransportUtils;

/**
 * The console of a shell served to a remote client: every read and write is a request to the
 * client's shell connector, which uses its own console.
 */
public class RemoteConsole extends AbstractConsole implements SocketMessageListener {

    private static final ConsoleResponse END = new ConsoleResponse(null);

    private final SocketTransport transport;
    private final BlockingQueue<ConsoleResponse> responses = new LinkedBlockingQueue<ConsoleResponse>();

    public RemoteConsole(SocketTransport transport) {
        this.transport = transport;
        transport.setMessageListener(this);
    }

    /**
     * The client went away: a waiting read returns null, which ends the shell's reader.
     */
    public void disconnected() {
        responses.offer(END);
    }

    public void onMessage(SocketTransport transport, Serializable message) {
        if (message instanceof ConsoleResponse) {
            responses.offer((ConsoleResponse) message);
        }
    }

    public String readLine() throws Exception {
        return readLine(null);
    }

    public String readLine(String prompt) throws Exception {
        transport.write(new ConsoleRequest(ConsoleRequest.Type.READ_LINE, prompt));
        return responses.take().getLine();
    }

    public void write(String line) throws Exception {
        transport.write(new ConsoleRequest(ConsoleRequest.Type.WRITE, line));
    }

    public void writeLine(String line) throws Exception {
        transport.write(new ConsoleRequest(ConsoleRequest.Type.WRITE_LINE, line));
    }

    @Override
    protected void doStart() throws Exception {
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        try {
            transport.write(new ConsoleRequest(ConsoleRequest.Type.CLOSE, null));
        } finally {
            SocketTransportUtils.closeQuietly(transport);
        }
    }
}
