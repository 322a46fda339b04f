/*
 * Defines a pipe that is opened and closed as a unit and hands out producers that send with a
 * timeout and consumers that receive with one. It also defines a factory that builds a pipe for a
 * destination.
 */
package jp.syvevik.adv.common.messaging.impl.tc.pipe;

import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;

public interface TcPipe {
  static interface Factory {
    TcPipe create(TcDestination destination) throws Exception;
  }
  
  static interface Producer {
    boolean send(Object message, long timeout) throws Exception;
    void close() throws Exception;
  }
  
  static interface Consumer {
    Object receive(long timeout) throws Exception;
    void close() throws Exception;
  }
  
  boolean isOpen();
  void open() throws Exception;
  void close() throws Exception;
  
  Producer createProducer() throws Exception;
  Consumer createConsumer(int prefetchSize) throws Exception;
}
