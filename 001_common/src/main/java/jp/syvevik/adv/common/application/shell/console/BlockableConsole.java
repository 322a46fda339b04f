/*
 * Wraps another console so that reads can be held back on demand: block closes a gate, unblock
 * reopens it, and both readLine variants await the gate before delegating to the proxy. Writes and
 * start/stop pass straight through. The proxy must be set before start, since doStart calls it.
 */
package jp.syvevik.adv.common.application.shell.console;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.utils.concurrent.Gate;

/**
 * 読み込みをブロック可能なコンソールクラス。
 */
public class BlockableConsole extends AbstractConsole {
    // Instance members
    private Console proxy;

    private final Gate gate;
    private final AtomicBoolean open = new AtomicBoolean(true);

    // Constructors
    public BlockableConsole() {
        this(true);
    }

    public BlockableConsole(Object id) {
        this(id, true, null);
    }

    public BlockableConsole(boolean open, Console proxy) {
        this(null, open, proxy);
    }

    public BlockableConsole(Object id, boolean open, Console proxy) {
        super(id);
        this.proxy = proxy;
        // Flag and gate start in the same state so that block and unblock stay in step with the
        // gate.
        this.open.set(open);
        this.gate = new Gate(open);
    }

    // Hooking entries
    @Override
    protected void doStart() throws Exception {
        proxy.start();
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        proxy.stop(timeout);
    }

    // Public entries
    public void block() {
        // getAndSet lets only a real change of state touch the gate: block, block, unblock closes
        // the gate once and opens it once.
        if (open.getAndSet(false)) {
            gate.close();
        }
    }

    public void unblock() {
        if (!open.getAndSet(true)) {
            gate.open();
        }
    }

    // Commma entries
    public Console getProxy() {
        return proxy;
    }

    public void setProxy(Console proxy) {
        this.proxy = proxy;
    }

    @Override
    public String readLine() throws Exception {
        gate.await();
        return proxy.readLine();
    }

    @Override
    public String readLine(String prompt) throws Exception {
        gate.await();
        return proxy.readLine(prompt);
    }

    @Override
    public void write(String message) throws Exception {
        proxy.write(message);
    }

    @Override
    public void writeLine(String message) throws Exception {
        proxy.writeLine(message);
    }
}
