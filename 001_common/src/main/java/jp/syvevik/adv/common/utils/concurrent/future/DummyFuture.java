package jp.syvevik.adv.common.utils.concurrent.future;

/**
 * A future completed from outside; the name its callers use for XFuture.
 */
public class DummyFuture<T> extends XFuture<T> {
}
