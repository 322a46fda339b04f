/*
 * Holds one final payload reference, read through a synchronized getter.
 */
package jp.syvevik.adv.common.messaging.impl.tc;

public class TcMessage<T> {
  public TcMessage(T message) {
    this.message = message;
  }
  
  public synchronized T getMessage() {
    return message;
  }

  private final T message;
}
