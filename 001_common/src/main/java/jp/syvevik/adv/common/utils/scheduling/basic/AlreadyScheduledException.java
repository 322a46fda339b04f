package jp.syvevik.adv.common.utils.scheduling.basic;

/**
 * <p> Thrown by Scheduler when the target has already scheduled.
 *
 */
public class AlreadyScheduledException extends SchedulingException {

    private static final long serialVersionUID = 1007621920890565165L;

    /**
     * Creates an instance of AlreadyScheduledException.
     *
     */
    public AlreadyScheduledException() {
        // Both message and cause stay null; all constructors funnel into the two-argument one.
        this(null, null);
    }

    /**
     * Creates an instance of AlreadyScheduledException.
     *
     * @param msg exception's message.
     */
    public AlreadyScheduledException(String msg) {
        this(msg, null);
    }

    /**
     * Creates an instance of AlreadyScheduledException.
     *
     * @param cause a throwable cause of the exception.
     */
    public AlreadyScheduledException(Throwable cause) {
        this(null, cause);
    }

    /**
     * Creates an instance of AlreadyScheduledException.
     *
     * @param msg exception's message.
     * @param cause a throwable cause of the exception.
     */
    public AlreadyScheduledException(String msg, Throwable cause) {
        // Passes straight to SchedulingException, so this type stays an unchecked exception.
        super(msg, cause);
    }
}
