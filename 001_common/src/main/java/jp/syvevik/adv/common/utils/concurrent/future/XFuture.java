/*
 * A one-shot future completed by hand: setResult or setThrowable stores the outcome in a volatile
 * field and then releases a latch of count one, so every get blocks until the first completion.
 * Cancellation is not supported: cancel returns false and isCancelled is always false.
 */
package jp.syvevik.adv.common.utils.concurrent.future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class XFuture<V> implements Future<V> {

  private volatile V result;

  private volatile Object id;

  private volatile Throwable throwable;

  private CountDownLatch done = new CountDownLatch(1);

  public XFuture() {
    this(null);
  }

  public XFuture(Object id) {
    this.id = id;
  }

  @Override
  public boolean isDone() {
    // The latch drops from 1 to 0 on the first setter call, and later calls leave it at 0.
    if (done.getCount() != 1) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    done.await();
    // The throwable is checked first, so if both setters were called, get throws even though a
    // result is stored.
    if (throwable != null) {
      throw new ExecutionException(throwable);
    } else {
      return result;
    }
  }

  @Override
  public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    if (done.await(timeout, unit)) {
      if (throwable != null) {
        throw new ExecutionException(throwable);
      } else {
        return result;
      }
    } else {
      throw new TimeoutException("failed to get in timeout: " + timeout + ", unit: " + unit);
    }
  }

  public Object getId() {
    return id;
  }

  public void setResult(V result) {
    // The field is written before countDown, so a thread released from await sees the value.
    this.result = result;
    done.countDown();
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
    done.countDown();
  }

}
