/*
 * Publish-subscribe pipe. Each consumer owns a bounded EvictableBlockingQueue sized by
 * prefetchSize and adds itself to a shared list when built, and a producer's send offers the
 * message to the queue of every listed consumer. A consumer gets only messages sent after it
 * registered and before it closed. The list is guarded by consumersLock. send returns true even
 * when some consumer did not take the message, a case that is only logged.
 */
package jp.syvevik.adv.common.messaging.impl.tc.pipe;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.utils.concurrent.EvictableBlockingQueue;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TcTopicPipe extends AbstractTcPipe implements TcPipe {
  @Override
  public String toString() {
    return (new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)) 
      .toString()
      ;
  }
  
  @Override
  protected synchronized void doOpen() throws MessagingException {
    
  }
  
  @Override
  protected synchronized void doClose() throws MessagingException {
    
  }
   
  @Override
  public synchronized Producer createProducer() throws Exception {
    return new TopicProducer();
  }

  @Override
  public synchronized Consumer createConsumer(int prefetchSize) throws Exception {
    // Each consumer's queue needs room for at least one message, so 0 or a negative size is
    // rejected before any registration.
    if (prefetchSize < 1) {
      throw new IllegalArgumentException(
        new StringBuilder("invalid prefetchSize: ").append(prefetchSize)
          .toString())
        ;
    }
    
    return new TopicConsumer(prefetchSize);
  }
  
  protected class TopicProducer implements Producer {
    @Override
    public boolean send(Object message, long timeout) throws InterruptedException {
      // The lock is held only to copy the consumer list; delivery runs on that copy, so one slow
      // consumer delays every other consumer but not any register or close.
      List<TopicConsumer> targets;
      consumersLock.lockInterruptibly();
      try {
        targets = new LinkedList<TopicConsumer>(consumers);
        
      } finally {
        consumersLock.unlock();
      }
      
      // The timeout applies to each consumer in turn, so with three consumers that each wait out a
      // 100 ms timeout, one send can block for about 300 ms.
      for (TopicConsumer consumer : targets) {
        if (!consumer.enqueue(message, timeout)) {
          StringBuilder sb = new StringBuilder();
          sb.append("failed to send message: ").append(message);
          sb.append(" to consumer: ").append(consumer);
          LOGGER.warn(sb.toString());
        }
      }
      
      return true;
    }
    
    @Override
    public void close() throws Exception {
    
    }
  }
  
  protected class TopicConsumer implements Consumer {
    public TopicConsumer(int prefetchSize) {
      this.messages = new EvictableBlockingQueue<Object>(
        prefetchSize);
      
      // If the thread is interrupted while waiting for the lock, its interrupt status is restored
      // and the consumer is left out of the list, so no producer delivers to it.
      try {
        consumersLock.lockInterruptibly();
        try {
          consumers.add(this);
          
        } finally {
          consumersLock.unlock();
        }
        
      } catch(InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    
    @Override
    public void close() throws Exception {
      consumersLock.lockInterruptibly();
      try {
        // A send that copied the list before this removal may still place a message in this
        // consumer's queue.
        consumers.remove(this);
        
      } finally {
        consumersLock.unlock();
      }
    }
    
    @Override
    public Object receive(long timeout) throws InterruptedException {
      // Reads only this consumer's own queue, and a null result is returned straight away without
      // logging.
      Object message = this.messages.poll(timeout, TimeUnit.MILLISECONDS);
      if (message == null) return null;
      
      if (isVerbose() && LOGGER.isInfoEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("received a message: ").append(message);
        
        LOGGER.info(sb.toString());
      }
      
      return message;
    }
    
    /**
     * Called by TopicProducer.send for each target consumer, and a false result makes the producer
     * log a warning naming this consumer.
     */
    public boolean enqueue(Object message, long timeout) throws InterruptedException {
      boolean r = this.messages.offer(message, timeout, TimeUnit.MILLISECONDS);
      
      if (isVerbose() && LOGGER.isInfoEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("enqueued a message: ").append(message);
        sb.append(", successful: ").append(r);
        
        LOGGER.info(sb.toString());
      }
      
      return r;
    }
    
    private final EvictableBlockingQueue<Object> messages;
  }

  private static final transient Logger LOGGER = LoggerFactory.getLogger(TcTopicPipe.class);
  
  /**
   * Guards consumers. lockInterruptibly lets a thread waiting here to send, register or close be
   * interrupted.
   */
  private final ReentrantLock consumersLock = new ReentrantLock();
  
  private final List<TopicConsumer> consumers = 
    new LinkedList<TopicConsumer>();
}
