package jp.syvevik.adv.common.utils.generator;

/**
 * Thrown when a value cannot be generated.
 */
public class GenerationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so generators can throw it without declaring it.
     */
    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(Throwable cause) {
        super(cause);
    }
}
