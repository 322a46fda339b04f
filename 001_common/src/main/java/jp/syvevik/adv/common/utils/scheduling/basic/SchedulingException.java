package jp.syvevik.adv.common.utils.scheduling.basic;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * <p> Scheduler operation thrown when errors.
 *
 */
public class SchedulingException extends NestableRuntimeException {

    private static final long serialVersionUID = -3679462825278708166L;

    /**
     * Creates an instance of SchedulingException.
     *
     */
    public SchedulingException() {
        // Both message and cause stay null; all constructors funnel into the two-argument one.
        this(null, null);
    }

    /**
     * Creates an instance of SchedulingException.
     *
     * @param msg exception's message.
     */
    public SchedulingException(String msg) {
        this(msg, null);
    }

    /**
     * Creates an instance of SchedulingException.
     *
     * @param cause a throwable cause of the exception.
     */
    public SchedulingException(Throwable cause) {
        this(null, cause);
    }

    /**
     * Creates an instance of SchedulingException.
     *
     * @param msg exception's message.
     * @param cause a throwable cause of the exception.
     */
    public SchedulingException(String msg, Throwable cause) {
        // NestableRuntimeException keeps the cause, so the whole hierarchy is unchecked and
        // callers need not declare it.
        super(msg, cause);
    }
}
