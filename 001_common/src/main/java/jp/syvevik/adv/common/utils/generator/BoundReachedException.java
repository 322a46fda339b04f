package jp.syvevik.adv.common.utils.generator;

/**
 * Thrown when the next value would pass the generator's bound.
 */
public class BoundReachedException extends GenerationException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries no cause and no bound value, only this fixed message.
     */
    public BoundReachedException() {
        super("bound reached");
    }
}
