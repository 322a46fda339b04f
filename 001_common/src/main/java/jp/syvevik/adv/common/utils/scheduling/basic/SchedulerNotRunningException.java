package jp.syvevik.adv.common.utils.scheduling.basic;

/**
 * Thrown when the scheduler is not running.
 *
 */
public class SchedulerNotRunningException extends SchedulingException {

    private static final long serialVersionUID = 7706291815541121880L;

    /**
     * Creates an instance of SchedulerNotRunningException.
     *
     */
    public SchedulerNotRunningException() {
        // Both message and cause stay null; all constructors funnel into the two-argument one.
        this(null, null);
    }

    /**
     * Creates an instance of SchedulerNotRunningException.
     *
     * @param msg exception's message.
     */
    public SchedulerNotRunningException(String msg) {
        this(msg, null);
    }

    /**
     * Creates an instance of SchedulerNotRunningException.
     *
     * @param cause a throwable cause of the exception.
     */
    public SchedulerNotRunningException(Throwable cause) {
        this(null, cause);
    }

    /**
     * Creates an instance of SchedulerNotRunningException.
     *
     * @param msg exception's message.
     * @param cause a throwable cause of the exception.
     */
    public SchedulerNotRunningException(String msg, Throwable cause) {
        // Passes straight to SchedulingException, so this type stays an unchecked exception.
        super(msg, cause);
    }
}
