/*
 * Unchecked JmxException subtype with the same simple name as
 * javax.management.MBeanRegistrationException, so imports must pick the intended one.
 */
package jp.syvevik.adv.common.jmx;

public class MBeanRegistrationException extends JmxException {

    /** serialVersionUID */
    private static final long serialVersionUID = 3379566249187193407L;

    public MBeanRegistrationException() {
    }

    public MBeanRegistrationException(String msg) {
        super(msg);
    }

    public MBeanRegistrationException(Throwable cause) {
        super(cause);
    }

    public MBeanRegistrationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
