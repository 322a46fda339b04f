package jp.syvevik.adv.common.utils.generator;

import java.util.concurrent.TimeoutException;

/**
 * Thrown when no value was generated within the timeout.
 */
public class GenerationTimeoutException extends GenerationException {
    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the cause's toString.
     */
    public GenerationTimeoutException(TimeoutException cause) {
        super(cause);
    }
}
