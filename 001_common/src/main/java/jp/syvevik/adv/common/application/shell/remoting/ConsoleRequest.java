package jp.syvevik.adv.common.application.shell.remoting;

import java.io.Serializable;

/**
 * What a remote shell asks of the console it was lent: read a line (answered with a
 * {@link ConsoleResponse}), write text, or close.
 */
public class ConsoleRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * CLOSE ends the serving loop of the connector that receives it; its text is not used.
     */
    public enum Type {
        READ_LINE, WRITE, WRITE_LINE, CLOSE
    }

    /**
     * Both fields are final, so a request is sent exactly as it was built.
     */
    private final Type type;
    private final String text;

    /**
     * @param text the prompt of a READ_LINE, the text of a WRITE or WRITE_LINE
     */
    public ConsoleRequest(Type type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        return "ConsoleRequest[type=" + type + ",text=" + text + "]";
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
