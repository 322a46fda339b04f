/*
 * Point-to-point pipe. Every producer and consumer from one instance shares a single
 * LinkedBlockingQueue, so each message is taken by at most one consumer, whichever polls first.
 * Timeouts are in milliseconds. Per-message info logging happens only when the pipe's verbose flag
 * is set and info logging is enabled.
 */
package jp.syvevik.adv.common.messaging.impl.tc.pipe;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.messaging.MessagingException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TcQueuePipe extends AbstractTcPipe implements TcPipe {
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
    return new QueueProducer();
  }

  @Override
  public synchronized Consumer createConsumer(int prefetchSize) throws Exception {
    return new QueueConsumer();
  }
  
  protected class QueueProducer implements Producer {
    @Override
    public boolean send(Object message, long timeout) throws InterruptedException {
      // The queue has the default capacity of Integer.MAX_VALUE, so offer returns false only if
      // the queue is that full when the timeout ends. A null message makes offer throw
      // NullPointerException.
      boolean r = TcQueuePipe.this.messages.offer(message, timeout, TimeUnit.MILLISECONDS);
      
      if (isVerbose() && LOGGER.isInfoEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("sent a message: ").append(message);
        sb.append(", successful: ").append(r);
        LOGGER.info(sb.toString());
      }
      
      return r;
    }
    
    @Override
    public void close() throws Exception {
      
    }
  }
  
  protected class QueueConsumer implements Consumer {
    @Override
    public Object receive(long timeout) throws InterruptedException {
      // poll returns null when nothing arrives within the timeout. Because the queue rejects null
      // elements, null here always means the wait timed out.
      Object message = TcQueuePipe.this.messages.poll(timeout, TimeUnit.MILLISECONDS);
      if (message == null) return null;

      // isVerbose synchronizes on the enclosing pipe, so each receive briefly takes the pipe's
      // lock.
      if (isVerbose() && LOGGER.isInfoEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("received a message: ").append(message);
        LOGGER.info(sb.toString());
      }
      
      return message;
    }
    
    @Override
    public void close() throws Exception {
      
    }
  }
  
  private static final transient Logger LOGGER = LoggerFactory.getLogger(TcQueuePipe.class);
  private final LinkedBlockingQueue<Object> messages = 
    new LinkedBlockingQueue<Object>();
}
