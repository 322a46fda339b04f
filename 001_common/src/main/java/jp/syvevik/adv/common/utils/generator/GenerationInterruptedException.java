package jp.syvevik.adv.common.utils.generator;

/**
 * Thrown when the thread is interrupted while it waits for a generated value.
 */
public class GenerationInterruptedException extends GenerationException {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the interrupt; the thread's interrupt flag is not restored here.
     */
    public GenerationInterruptedException(InterruptedException cause) {
        super(cause);
    }
}
