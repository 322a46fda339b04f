/*
 * Holds three reusable exchanges, plain publish and subscribe, request and reply, and posting a
 * final-class payload, that any pair of publisher and subscriber transports can be run through.
 * Each wraps the transports in the default subscriber and publisher, registers a handler, starts
 * the subscriber before the publisher, performs one exchange with a 10-second wait, and stops the
 * publisher and then the subscriber in finally.
 */
package jp.syvevik.adv.common.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.messaging.impl.DefaultPublisher;
import jp.syvevik.adv.common.messaging.impl.DefaultRepliablePublisher;
import jp.syvevik.adv.common.messaging.impl.DefaultSubscriber;
import jp.syvevik.adv.common.messaging.transport.PublisherTransport;
import jp.syvevik.adv.common.messaging.transport.RepliablePublisherTransport;
import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

/** The exchanges every messaging transport must carry, run over the transports a test gives. */
public final class Messages {

    /** A message class the repliable proxies can subclass. */
    public static class Msg implements Serializable {
        /**
         * Fixed version id for Java serialization of the messages the transports carry.
         */
        private static final long serialVersionUID = 1L;
        private String text;

        public Msg() {
        }

        public Msg(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** Collects what a subscriber is handed. */
    public static class Collector implements MessageHandler<Msg> {
        public final BlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();

        public void onMessage(Msg message) {
            received.add(message);
        }

        /**
         * Errors are ignored here; a lost message shows up instead as the timeout in next.
         */
        public void onException(MessagingException ex) {
        }

        /**
         * Waits up to 10 seconds and fails the test rather than returning null.
         */
        public Msg next() throws InterruptedException {
            Msg m = received.poll(10, TimeUnit.SECONDS);
            assertTrue("a message arrived", m != null);
            return m;
        }
    }

    private Messages() {
    }

    /** A published message reaches the subscriber. */
    public static void publishSubscribe(PublisherTransport<Msg> out, SubscriberTransport<Msg> in) throws Exception {
        DefaultSubscriber<Msg> subscriber = new DefaultSubscriber<Msg>(in);
        Collector collector = new Collector();
        subscriber.addMessageHandler(collector);
        DefaultPublisher<Msg> publisher = new DefaultPublisher<Msg>(out);
        // The subscriber is started first so it is listening before the single message is sent.
        subscriber.start();
        publisher.start();
        try {
            publisher.send(new Msg("hello"));
            assertEquals("hello", collector.next().getText());
        } finally {
            publisher.stop();
            subscriber.stop();
        }
    }

    /** A posted request of a final class, which no repliable proxy can subclass, still arrives. */
    public static void postFinalClass(RepliablePublisherTransport<String> out, SubscriberTransport<String> in) throws Exception {
        DefaultSubscriber<String> subscriber = new DefaultSubscriber<String>(in);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        subscriber.addMessageHandler(new MessageHandler<String>() {
            public void onMessage(String message) {
                received.add(message);
            }

            public void onException(MessagingException ex) {
            }
        });
        DefaultRepliablePublisher<String> publisher = new DefaultRepliablePublisher<String>(out);
        subscriber.start();
        publisher.start();
        try {
            // Only arrival is checked; no handler replies to this post, and its returned value is
            // ignored.
            publisher.post("ping");
            assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
        } finally {
            publisher.stop();
            subscriber.stop();
        }
    }

    /** A posted request is answered by the subscriber's reply. */
    @SuppressWarnings("unchecked")
    public static void requestReply(RepliablePublisherTransport<Msg> out, SubscriberTransport<Msg> in) throws Exception {
        DefaultSubscriber<Msg> subscriber = new DefaultSubscriber<Msg>(in);
        // The Collector subclass is used only for its empty onException; onMessage is replaced, so
        // its queue stays unused.
        subscriber.addMessageHandler(new Collector() {
            @Override
            public void onMessage(Msg message) {
                try {
                    ((RepliableMessage<Msg>) message).reply(new Msg("re: " + message.getText()));
                } catch (MessagingException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        DefaultRepliablePublisher<Msg> publisher = new DefaultRepliablePublisher<Msg>(out);
        subscriber.start();
        publisher.start();
        try {
            // post returns a handle whose get waits up to 10 seconds for the reply, which arrives
            // as Object and is cast back to Msg.
            Object reply = publisher.post(new Msg("ping")).get(10, TimeUnit.SECONDS);
            assertEquals("re: ping", ((Msg) reply).getText());
        } finally {
            publisher.stop();
            subscriber.stop();
        }
    }
}
