/*
 * Declares a factory that wraps a Callable, or a Runnable with a fixed result, into a
 * RunnableFuture.
 */
package jp.syvevik.adv.common.utils.concurrent.future;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

public interface RunnableFutureFactory {

    public <T> RunnableFuture<T> create(Callable<T> callable);

    public <T> RunnableFuture<T> create(Runnable runnable, T result);

}
