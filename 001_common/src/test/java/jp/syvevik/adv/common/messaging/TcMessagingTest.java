/*
 * Runs the shared exchanges over in-memory tc pipes on both topic and queue destinations, checks
 * the thread a late-added handler runs on, and joins two applications to a cluster topic to see
 * one's event reach the other. All transports of a test instance come from the same pipe factory,
 * so a publisher and a subscriber built with the same name and domain are connected; the names t,
 * q, r, s, d and cluster keep the exchanges apart.
 */
package jp.syvevik.adv.common.messaging;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventListener;
import jp.syvevik.adv.common.application.event.impl.ApplicationHeartbeatEvent;
import jp.syvevik.adv.common.application.plugin.cluster.ClusterPlugin;
import jp.syvevik.adv.common.application.util.DefaultApplication;
import jp.syvevik.adv.common.messaging.Messages.Msg;
import jp.syvevik.adv.common.messaging.impl.DefaultPublisher;
import jp.syvevik.adv.common.messaging.impl.DefaultSubscriber;
import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;
import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipeFactory;
import jp.syvevik.adv.common.messaging.impl.tc.transport.TcPublisherTransport;
import jp.syvevik.adv.common.messaging.impl.tc.transport.TcSubscriberTransport;

import org.junit.Test;

/** Messaging over the in-memory tc pipes, and the cluster plugin over them. */
public class TcMessagingTest {

    /**
     * One factory for every transport of the instance, so matching destinations meet on it.
     */
    private final TcPipeFactory pipes = new TcPipeFactory();

    /**
     * The type argument is given explicitly at each call because neither argument fixes T.
     */
    private <T> TcPublisherTransport<T> out(String name, Destination.Domain domain) {
        TcPublisherTransport<T> t = new TcPublisherTransport<T>(new TcDestination(name, domain));
        t.setPipeFactory(pipes);
        return t;
    }

    private <T> TcSubscriberTransport<T> in(String name, Destination.Domain domain) {
        TcSubscriberTransport<T> t = new TcSubscriberTransport<T>(new TcDestination(name, domain));
        t.setPipeFactory(pipes);
        return t;
    }

    @Test
    public void topicQueueAndRequestReply() throws Exception {
        Messages.publishSubscribe(this.<Msg>out("t", Destination.Domain.topic), this.<Msg>in("t", Destination.Domain.topic));
        Messages.publishSubscribe(this.<Msg>out("q", Destination.Domain.queue), this.<Msg>in("q", Destination.Domain.queue));
        // Request and reply runs over a queue here, where the JGroups test uses a topic.
        Messages.requestReply(this.<Msg>out("r", Destination.Domain.queue), this.<Msg>in("r", Destination.Domain.queue));
        Messages.postFinalClass(this.<String>out("s", Destination.Domain.queue), this.<String>in("s", Destination.Domain.queue));
    }

    @Test
    public void aHandlerAddedWhileConnectedRunsOnADaemonThread() throws Exception {
        DefaultSubscriber<Msg> subscriber = new DefaultSubscriber<Msg>(this.<Msg>in("d", Destination.Domain.topic));
        DefaultPublisher<Msg> publisher = new DefaultPublisher<Msg>(this.<Msg>out("d", Destination.Domain.topic));
        subscriber.start();
        publisher.start();
        final BlockingQueue<Boolean> daemon = new LinkedBlockingQueue<Boolean>();
        // The handler is added after both sides have started, which is the case under test; the
        // Collector base supplies the empty onException.
        subscriber.addMessageHandler(new Messages.Collector() {
            @Override
            public void onMessage(Msg message) {
                // Records whether the delivering thread is a daemon; the assertion expects true.
                daemon.add(Thread.currentThread().isDaemon());
            }
        });
        try {
            publisher.send(new Msg("hello"));
            assertEquals(Boolean.TRUE, daemon.poll(10, TimeUnit.SECONDS));
        } finally {
            publisher.stop();
            subscriber.stop();
        }
    }

    @Test
    public void clusterPluginSharesAnApplicationsEventsWithTheOtherMember() throws Exception {
        DefaultApplication one = new DefaultApplication();
        one.setName("one");
        DefaultApplication two = new DefaultApplication();
        two.setName("two");
        // Only one's wrapped application is kept, since the event is published through it; two's
        // wrapper is discarded and the raw two is started and listened to.
        Application oneInCluster = member(one);
        member(two);
        final BlockingQueue<ApplicationEvent> atTwo = new LinkedBlockingQueue<ApplicationEvent>();
        oneInCluster.start();
        two.start();
        two.addEventListener(new ApplicationEventListener() {
            public void onEvent(ApplicationEvent event) {
                atTwo.add(event);
            }
        });
        try {
            ApplicationHeartbeatEvent beat = new ApplicationHeartbeatEvent();
            oneInCluster.publishEvent(beat);
            ApplicationEvent received = atTwo.poll(10, TimeUnit.SECONDS);
            // Other events may reach two before the heartbeat and are skipped; a poll that times
            // out ends the loop with null, which fails the test at the next line.
            while (received != null && !(received instanceof ApplicationHeartbeatEvent)) {
                received = atTwo.poll(10, TimeUnit.SECONDS);
            }
            // Matching timestamps show that the received event carries beat's own timestamp rather
            // than a new one.
            assertEquals(beat.getTimestamp(), received.getTimestamp());
            // the receiver keeps the sender's name on the replayed event
            assertEquals("one", received.getAppName());
        } finally {
            oneInCluster.stop();
            two.stop();
        }
    }

    /** Joins the application to the cluster topic; the plugin is started as its bean would be. */
    private Application member(Application app) throws Exception {
        ClusterPlugin plugin = new ClusterPlugin();
        plugin.setPublisher(new DefaultPublisher<ApplicationEvent>(this.<ApplicationEvent>out("cluster", Destination.Domain.topic)));
        plugin.setSubscriber(new DefaultSubscriber<ApplicationEvent>(this.<ApplicationEvent>in("cluster", Destination.Domain.topic)));
        // install comes before start, and the application it returns, not the argument, is what
        // the caller keeps.
        Application installed = plugin.install(app);
        plugin.start();
        return installed;
    }
}
