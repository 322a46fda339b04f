/*
 * Closes a JGroups channel, producer or consumer without letting a failure escape. Each overload
 * ignores null and logs any Exception from close() at error level together with the object's
 * toString. The class is abstract and has only static members.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.utils;

import jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JGroupsUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(JGroupsUtils.class);

  public static void closeQuietly(JGroupsChannel channel) {
    if (channel == null)
      return;
    try {
      channel.close();
    } catch (Exception e) {
      // The exception is swallowed after logging, so cleanup code that calls this keeps going.
      LOGGER.error("failed to close channel: " + channel, e);
    }
  }

  public static void closeQuietly(JGroupsChannel.Producer producer) {
    if (producer == null)
      return;
    try {
      producer.close();
    } catch (Exception e) {
      LOGGER.error("failed to close channel.producer: " + producer, e);
    }
  }

  public static void closeQuietly(JGroupsChannel.Consumer consumer) {
    if (consumer == null)
      return;
    try {
      consumer.close();
    } catch (Exception e) {
      LOGGER.error("failed to close channel.consumer: " + consumer, e);
    }
  }

}
