/*
 * Closes a pipe, producer or consumer without passing failures on. A null argument is ignored. Any
 * exception from close is logged at error level together with the object's string form and then
 * swallowed, so the caller never sees a close error.
 */
package jp.syvevik.adv.common.messaging.impl.tc;

import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TcUtils {
  public static void closeQuietly(TcPipe pipe) {
    if (pipe == null) return;

    try {
      pipe.close();
      
    } catch (Exception x) {
      LOGGER.error(
        new StringBuilder("failed to close pipe: ")
          .append(pipe)
          .toString()
        , x)
      ;
    }
  }

  public static void closeQuietly(TcPipe.Producer producer) {
    if (producer == null) return;

    try {
      producer.close();
      
    } catch (Exception x) {
      LOGGER.error(
        new StringBuilder("failed to close pipe.producer: ")
          .append(producer)
          .toString()
        , x)
      ;
    }
  }

  public static void closeQuietly(TcPipe.Consumer consumer) {
    if (consumer == null) return;

    try {
      consumer.close();
      
    } catch (Exception x) {
      LOGGER.error(
        new StringBuilder("failed to close pipe.consumer: ")
          .append(consumer)
          .toString()
        , x)
      ;
    }
  }
  
  private static final transient Logger LOGGER = LoggerFactory.getLogger(TcUtils.class);
}
