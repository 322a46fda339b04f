/*
 * Carries a request payload and acts as a Future for its single reply. A replier calls reply,
 * which stores the answer, releases a one-shot latch and passes the answer to each registered
 * handler, while get blocks on that latch. Cancellation is not supported: cancel and isCancelled
 * always return false.
 */
package jp.syvevik.adv.common.messaging.impl.tc;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;

public final class TcRepliableMessage<T> extends TcMessage<T> implements Future<T> {
  public TcRepliableMessage(T message, List<MessageHandler<T>> handlers) {
    super(message);
    
    this.handlers = handlers;
    this.done = new CountDownLatch(1);
  }

  /**
   * A null handler list makes this return before the reply is stored or the latch released. A
   * second call overwrites the stored reply and notifies the handlers again, because the latch is
   * already at zero.
   */
  public synchronized void reply(T message) throws MessagingException {
    if (handlers == null) {
      return;
    }
    
    this.reply = message;
    // The latch is released before the handlers run, so a waiting get may return while handlers
    // are still working. A handler that throws skips the later handlers but does not affect the
    // waiters.
    this.done.countDown();
    for (MessageHandler<T> handler : handlers) {
      handler.onMessage(message);
    }
  }

  @Override
  public boolean isDone() {
    if (done.getCount() == 0) return true;
    
    return false;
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
  public T get() throws InterruptedException, ExecutionException {
    done.await();
    
    return this.reply;
  }

  @Override
  public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    
    // await returns false when the wait elapses first, so a get(500, MILLISECONDS) with no reply
    // in that time throws TimeoutException.
    if (!done.await(timeout, unit)) {
      throw new TimeoutException(
        new StringBuilder("failed to get in timeout: ")
          .append(timeout)
          .append(", unit: ")
          .append(unit)
          .toString())
      ;
    }
    
    return this.reply;
  }
  
  private transient volatile T reply;
  private final transient CountDownLatch done;
  private final transient List<MessageHandler<T>> handlers;
}
