/*
 * Shares one pipe per destination among callers by handing out reference-counted proxies kept in a
 * concurrent map. create returns the existing proxy with its count raised, or builds a queue or
 * topic pipe according to the domain and wraps it. Each close on the proxy lowers the count, and
 * the last close removes the map entry and closes the real pipe. Open reaches the real pipe only
 * once per proxy, so the first holder that calls it opens the pipe for everyone.
 */
package jp.syvevik.adv.common.messaging.impl.tc.pipe;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.messaging.Destination;
import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcPipeFactory implements TcPipe.Factory {
  @Override
  public TcPipe create(TcDestination destination) throws Exception {
    if (destination == null) {
      throw new IllegalArgumentException("invalid parameter destination");
    }

    if (destination.getDomain() == null) {
      throw new IllegalArgumentException(
        "invalid parameter destination, domain can not be null");
    }

    // For example, two creates for one destination return the same proxy with count 2. The first
    // close drops the count to 1 and is ignored. The second reaches 0, removes the entry and
    // closes the pipe, so a third create builds a fresh pipe.
    PipeProxy proxy = pipes.get(destination);
    // A zero result means the proxy found here is in its final close, so the code falls through
    // and builds a new pipe instead of reusing it.
    if (proxy != null && proxy.incrementAndGetReferenceCount() > 0) {
      return proxy;
    }

    TcPipe pipe = null;
    if (destination.getDomain() == Destination.Domain.queue) {
      pipe = new TcQueuePipe();
      
    } else if (destination.getDomain() == Destination.Domain.topic) {
      pipe = new TcTopicPipe();
    }
    
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(new StringBuilder("created a pipe: ")
        .append(pipe)
        .toString())
      ;
    }

    proxy = new PipeProxy(pipe, destination);
    
    // Two threads can race past the lookup; only one proxy is kept. The loser joins the winner, then
    // closes its own proxy (count 1 to 0), which only warns because the map holds the winner.
    PipeProxy existing;
    // If the entry belongs to a proxy whose count has reached 0, the loop retries until that
    // proxy's close removes it and putIfAbsent succeeds.
    while ((existing = pipes.putIfAbsent(destination, proxy)) != null) {
      if (existing.incrementAndGetReferenceCount() > 0) {
        proxy.close();
        
        proxy = existing;
        break;
      }
    }
    
    return proxy;
  }
  
  /**
   * Passes producer and consumer creation straight to the wrapped pipe and filters the lifecycle
   * calls through its own opened flag and reference count. Its methods synchronize on the proxy,
   * so the count check in incrementAndGetReferenceCount cannot interleave with the decrement and
   * removal in close.
   */
  private class PipeProxy implements TcPipe {
    public PipeProxy(TcPipe pipe, TcDestination destination) {
      this.pipe = pipe;
      this.destination = destination;
      this.opened = new AtomicBoolean(false);
      // The count starts at 1 for the caller of create that builds this proxy.
      this.referenceCount = new AtomicInteger(1);
    }
    
    // Returns 0 without counting when the proxy has already been closed by its last holder.
    public synchronized int incrementAndGetReferenceCount() {
      if (referenceCount.get() <= 0) {
        return 0;
      }
      return referenceCount.incrementAndGet();
    }

    @Override
    public synchronized boolean isOpen() {
      return opened.get();
    }
    
    @Override
    public synchronized void open() throws Exception {
      if (!opened.compareAndSet(false, true)) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(new StringBuilder("method open was ingored, ")
            .append("pipe: ").append(pipe).append(", ")
            .append("destination: ").append(destination).append(", ")
            .append("rc: ").append(referenceCount.get())
            .toString())
          ;
        }
        
        return;
      }

      pipe.open();
      
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(new StringBuilder("opened pipe: ").append(pipe).append(", ")
          .append("destination: ").append(destination)
          .toString())
        ;
      }
    }

    @Override
    public synchronized void close() throws Exception {
      // Only the call that brings the count to exactly 0 goes on to release the pipe.
      if (referenceCount.decrementAndGet() != 0) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(new StringBuilder("method close was ignored, ")
            .append("pipe: ").append(pipe).append(", ")
            .append("destination: ").append(destination).append(", ")
            .append("rc: ").append(referenceCount.get())
            .toString())
          ;
        }
        
        return;
      }
      
      // The two-argument remove deletes the entry only while it still maps to this proxy, so a
      // newer proxy for the same destination is never dropped.
      if (!pipes.remove(destination, this)) {
        LOGGER.warn(new StringBuilder("failed to remove pipe: ").append(pipe).append(", ")
          .append("destination: ").append(destination)
          .toString())
        ;
      }

      pipe.close();
      
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(new StringBuilder("closed pipe: ").append(pipe).append(", ")
          .append("destination: ").append(destination)
          .toString())
        ;
      }
    }

    @Override
    public synchronized Producer createProducer() throws Exception {
      return pipe.createProducer();
    }

    @Override
    public synchronized Consumer createConsumer(int bufferSize) throws Exception {
      return pipe.createConsumer(bufferSize);
    }
    
    private final TcPipe pipe;
    private final TcDestination destination;
    private AtomicBoolean opened;
    private final AtomicInteger referenceCount;
  }
  
  private static final transient Logger LOGGER = LoggerFactory.getLogger(TcPipeFactory.class);
  private final ConcurrentHashMap<TcDestination, PipeProxy> pipes = 
    new ConcurrentHashMap<TcDestination, PipeProxy>()
    ;
}
