/*
 * Plain console over the process's standard streams: start wraps System.in in a line reader, reads
 * return its lines, and writes go to System.out.
 */
package jp.syvevik.adv.common.application.shell.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 基本コンソール実装クラス。
 */
public class BasicConsole extends AbstractConsole {
    // Instance members
    private BufferedReader reader;

    // Constructors
    public BasicConsole() {}

    public BasicConsole(Object id) {
        super(id);
    }

    // Hooking entries
    @Override
    protected void doStart() throws Exception {
        // Created only on start, so readLine must not be called before start.
        reader = new BufferedReader(new InputStreamReader(System.in));
    }

    @Override
    protected void doStop(long timeout) throws Exception {}

    // Public entries
    @Override
    public String readLine() throws Exception {
        return reader.readLine();
    }

    @Override
    public String readLine(String prompt) throws Exception {
        write(prompt);
        return readLine();
    }

    @Override
    public void write(String message) throws Exception {
        System.out.print(message);
        // Flushing makes a prompt without a line break visible before readLine blocks.
        System.out.flush();
    }

    @Override
    public void writeLine(String message) throws Exception {
        System.out.println(message);
    }
}
