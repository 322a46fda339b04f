/*
 * Unchecked JmxException subtype declared by MBeanInspector.inspect. It inherits cause wrapping
 * from JmxException and has the same four constructor forms.
 */
package jp.syvevik.adv.common.jmx;

public class MBeanInspectionException extends JmxException {

    /** serialVersionUID */
    private static final long serialVersionUID = 5875612596380689122L;

    public MBeanInspectionException() {
    }

    public MBeanInspectionException(String msg) {
        super(msg);
    }

    public MBeanInspectionException(Throwable cause) {
        super(cause);
    }

    public MBeanInspectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
