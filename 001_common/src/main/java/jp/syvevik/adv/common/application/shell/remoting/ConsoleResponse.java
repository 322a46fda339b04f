package jp.syvevik.adv.common.application.shell.remoting;

import java.io.Serializable;

/**
 * The line read for a READ_LINE {@link ConsoleRequest}; null when the console has no more input.
 */
public class ConsoleResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null marks the end of console input and must stay distinct from an empty line.
     */
    private final String line;

    public ConsoleResponse(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return "ConsoleResponse[line=" + line + "]";
    }

    public String getLine() {
        return line;
    }
}
