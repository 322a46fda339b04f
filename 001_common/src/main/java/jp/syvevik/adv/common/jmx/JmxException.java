/*
 * Base unchecked exception for the JMX package. Extending commons-lang NestableRuntimeException
 * lets it wrap a cause, and it offers the four usual constructor forms.
 */
package jp.syvevik.adv.common.jmx;

import org.apache.commons.lang.exception.NestableRuntimeException;

public class JmxException extends NestableRuntimeException {

    /** serialVersionUID */
    private static final long serialVersionUID = 8459345253975296144L;

    public JmxException() {
    }

    public JmxException(String msg) {
        super(msg);
    }

    public JmxException(Throwable cause) {
        super(cause);
    }

    public JmxException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
