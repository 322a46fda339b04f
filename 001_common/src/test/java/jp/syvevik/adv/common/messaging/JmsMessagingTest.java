/*
 * Starts one embedded ActiveMQ broker for the class on a free loopback port, then runs the shared
 * Messages scenarios through JMS transports. Destinations are resolved through a JmsProvider
 * pointed at that broker's URL. Every transport takes its connections from one shared
 * AmqConnectionFactory. Because @BeforeClass starts the broker and builds the provider before any
 * test builds a destination, the transports always find both ready. The broker is non-persistent
 * and has JMX off, so it keeps no state between runs, and it is stopped after the last test.
 */
package jp.syvevik.adv.common.messaging;

import static jp.syvevik.adv.common.FreePort.freePort;

import java.util.Arrays;

import jp.syvevik.adv.common.messaging.Messages.Msg;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.JmsProvider;
import jp.syvevik.adv.common.messaging.impl.jms.transport.JmsPublisherTransport;
import jp.syvevik.adv.common.messaging.impl.jms.transport.JmsRepliablePublisherTransport;
import jp.syvevik.adv.common.messaging.impl.jms.transport.JmsSubscriberTransport;
import jp.syvevik.adv.common.messaging.impl.jms.transport.JmsTransport;
import jp.syvevik.adv.common.messaging.impl.jms.utils.AmqConnectionFactory;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Messaging over JMS to an embedded ActiveMQ broker on loopback. */
public class JmsMessagingTest {

    private static BrokerService broker;
    private static JmsProvider provider;
    private static final AmqConnectionFactory CONNECTIONS = new AmqConnectionFactory();

    @BeforeClass
    public static void startBroker() throws Exception {
        int port = freePort();
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // The connector binds the port that freePort returned; the same URL is handed to the
        // provider, so clients connect to this broker.
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        provider = new JmsProvider(Arrays.asList("tcp://127.0.0.1:" + port), null, null);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    private JmsDestination destination(String name, Destination.Domain domain) {
        return new JmsDestination(name, domain, provider);
    }

    /**
     * Returns the transport it was given so a call can wrap a constructor inline. Every transport
     * ends up sharing the same connection factory.
     */
    private static <T extends JmsTransport<?>> T connected(T transport) {
        transport.setConnectionFactory(CONNECTIONS);
        return transport;
    }

    @Test
    public void topicQueueAndRequestReply() throws Exception {
        // Each scenario uses its own destination name (t, q, r, s), so messages from one pair
        // cannot reach another. The plain publish/subscribe check runs once over a topic and once
        // over a queue.
        Messages.publishSubscribe(connected(new JmsPublisherTransport<Msg>(destination("t", Destination.Domain.topic))),
                connected(new JmsSubscriberTransport<Msg>(destination("t", Destination.Domain.topic))));
        Messages.publishSubscribe(connected(new JmsPublisherTransport<Msg>(destination("q", Destination.Domain.queue))),
                connected(new JmsSubscriberTransport<Msg>(destination("q", Destination.Domain.queue))));
        Messages.requestReply(connected(new JmsRepliablePublisherTransport<Msg>(destination("r", Destination.Domain.queue),
                Destination.Domain.queue)), connected(new JmsSubscriberTransport<Msg>(destination("r", Destination.Domain.queue))));
        // Uses String as the message type, unlike the earlier Msg scenarios.
        Messages.postFinalClass(connected(new JmsRepliablePublisherTransport<String>(destination("s", Destination.Domain.queue),
                Destination.Domain.queue)), connected(new JmsSubscriberTransport<String>(destination("s", Destination.Domain.queue))));
    }
}
