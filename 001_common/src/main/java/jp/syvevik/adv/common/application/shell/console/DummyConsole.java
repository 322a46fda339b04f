/*
 * Console that does nothing: start and stop are empty and every write is discarded, so
 * AbstractConsole's info, warn and error print nothing.
 */
package jp.syvevik.adv.common.application.shell.console;

/**
 * ダミーコンソール実装クラス。
 * <!-- Spring nested-beans.xml
 * <bean class="jp.syvevik...console.DummyConsole"/>
 * // -->
 */
public class DummyConsole extends AbstractConsole {
    // Constructors
    public DummyConsole() {}

    public DummyConsole(Object id) {
        super(id);
    }

    // Hooking entries
    @Override
    protected void doStart() throws Exception {}

    @Override
    protected void doStop(long timeout) throws Exception {}

    // Public entries
    @Override
    public String readLine() throws Exception {
        // Returns null on every read, as BasicConsole does at end of input.
        return null;
    }

    @Override
    public String readLine(String prompt) throws Exception {
        return null;
    }

    @Override
    public void write(String message) throws Exception {}

    @Override
    public void writeLine(String message) throws Exception {}
}
