/*
 * Gives pipes an open/closed lifecycle around subclass hooks. open and close flip an atomic flag
 * and call doOpen or doClose only when the state actually changes, so a repeated call just logs a
 * warning. The public lifecycle methods synchronize on the pipe, and subclasses read the verbose
 * flag to decide on per-message logging.
 */
package jp.syvevik.adv.common.messaging.impl.tc.pipe;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.messaging.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTcPipe implements TcPipe {
  protected abstract void doOpen() throws MessagingException;
  protected abstract void doClose() throws MessagingException;
  
  public synchronized boolean isVerbose() {
    return verbose.get();
  }

  public synchronized void setVerbose(boolean verbose) {
    this.verbose.set(verbose);
  }

  @Override
  public final synchronized boolean isOpen() {
    return this.opened.get();
  }
  
  @Override
  public final synchronized void open() throws Exception {
    if (!opened.compareAndSet(false, true)) {
      LOGGER.warn(
        new StringBuilder("the pipe has already been opened, ")
          .append("pipe: ")
          .append(this)
          .toString())
        ;

      return;
    }
    
    // If doOpen throws, the finally block runs close, which flips the flag back and calls doClose.
    // This leaves the pipe closed so a later open can try again, and the original exception still
    // propagates.
    boolean successful = false;
    try {
      doOpen();
      successful = true;

    } catch(Exception e) {
      throw e;
      
    } finally {
      if (!successful) {
        close();
      }
    }
  }

  @Override
  public final synchronized void close() throws Exception {
    if (!opened.compareAndSet(true, false)) {
      LOGGER.warn(
        new StringBuilder("the pipe has already been closed, ")
          .append("pipe: ")
          .append(this)
          .toString())
        ;
      
      return;
    }
    
    // A doClose failure is logged, not thrown, and the flag is already false, so the pipe counts
    // as closed either way.
    try {
      doClose();
      
    } catch(Exception e) {
      LOGGER.error(
        new StringBuilder("failed to close, pipe: ")
          .append(this)
          .toString()
        , e)
       ;
    }
  }
  
  private static final transient Logger LOGGER = LoggerFactory.getLogger(AbstractTcPipe.class);
  
  protected final AtomicBoolean opened = new AtomicBoolean(false);
  
  protected final AtomicBoolean verbose = new AtomicBoolean(false);
}
