/*
 * Runs the shared messaging exchanges from Messages over JGroups publisher and subscriber
 * transports. Every transport of an instance gets the same channel factory through on(), and each
 * exchange uses its own topic name so messages of one exchange do not reach another.
 */
package jp.syvevik.adv.common.messaging;

import java.net.URL;

import jp.syvevik.adv.common.messaging.Messages.Msg;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannelFactory;
import jp.syvevik.adv.common.messaging.impl.jgroups.transport.JGroupsPublisherTransport;
import jp.syvevik.adv.common.messaging.impl.jgroups.transport.JGroupsRepliablePublisherTransport;
import jp.syvevik.adv.common.messaging.impl.jgroups.transport.JGroupsSubscriberTransport;
import jp.syvevik.adv.common.messaging.impl.jgroups.transport.JGroupsTransport;

import org.junit.Test;

/** Messaging over JGroups, the jar's udp.xml stack bound to loopback. */
public class JGroupsMessagingTest {

    /**
     * Resolved through the class loader of JGroupsDestination; getResource gives null if no
     * udp.xml is visible there.
     */
    private static final URL UDP = JGroupsDestination.class.getClassLoader().getResource("udp.xml");
    private final JGroupsChannelFactory channels = new JGroupsChannelFactory();

    /**
     * Returns the same transport so it can be configured inline as an argument.
     */
    private <T extends JGroupsTransport<?>> T on(T transport) {
        transport.setChannelFactory(channels);
        return transport;
    }

    private static JGroupsDestination topic(String name) {
        return new JGroupsDestination(name, Destination.Domain.topic, UDP);
    }

    @Test
    public void publishSubscribeAndRequestReply() throws Exception {
        Messages.publishSubscribe(on(new JGroupsPublisherTransport<Msg>(topic("jg-t"))),
                on(new JGroupsSubscriberTransport<Msg>(topic("jg-t"))));
        Messages.requestReply(on(new JGroupsRepliablePublisherTransport<Msg>(topic("jg-r"))),
                on(new JGroupsSubscriberTransport<Msg>(topic("jg-r"))));
        Messages.postFinalClass(on(new JGroupsRepliablePublisherTransport<String>(topic("jg-s"))),
                on(new JGroupsSubscriberTransport<String>(topic("jg-s"))));
    }
}
