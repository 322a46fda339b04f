/*
 * Sends messages one way over a JGroups channel. On connect, the base class opens the channel and
 * this class then creates a producer from it; on disconnect, the producer is closed before the
 * channel. send wraps the payload in a JGroupsMessage with no producer or message id and hands it
 * to the producer. Failures become a MessagingException, and an interrupt sets the thread's flag
 * again and raises MessagingInterruptedException.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.transport;

import java.io.Serializable;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.MessagingInterruptedException;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessage;
import jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel;
import jp.syvevik.adv.common.messaging.impl.jgroups.utils.JGroupsUtils;
import jp.syvevik.adv.common.messaging.transport.PublisherTransport;

import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JGroups publisher transport.
 * 
 * @param <T> Message type
 */
public class JGroupsPublisherTransport<T extends Serializable> extends JGroupsTransport<T> implements
        PublisherTransport<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JGroupsPublisherTransport.class);

    /**
     * Created in doConnect and cleared in doDisconnect; volatile so that other threads see the
     * current producer. Subclasses reach it through getProducer.
     */
    private volatile JGroupsChannel.Producer producer;

    public JGroupsPublisherTransport(JGroupsDestination d) {
        super(d);
    }

    @Override
    protected void doConnect() throws Exception {
        super.doConnect();
        // Needs the channel that super.doConnect opens, so it must come after that call.
        producer = channel.createProducer();
    }

    @Override
    protected void doDisconnect() throws Exception {
        // The producer is closed before super.doDisconnect closes the channel it was created from.
        JGroupsUtils.closeQuietly(producer);
        producer = null;
        super.doDisconnect();
    }

    @Override
    public void send(T message) throws MessagingException {
        assertConnected();
        try {
            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("start to send message: {} to destination: {}", message, getDestination());
            }
            JGroupsMessage<T> jgm = new JGroupsMessage<T>(message);
            // A null destination address in a JGroups Message means all members of the group.
            getProducer().send(new Message(null, null, jgm));
            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("message: {} was successfully sent to destination: {}", message, getDestination());
            }
        } catch (MessagingException e) {
            throw e;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since throwing InterruptedException cleared it, so
            // callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception e) {
            throw new MessagingException(new StringBuilder("failed to send message: ").append(message).toString(), e,
                    getDestination());
        }
    }

    public JGroupsChannel.Producer getProducer() {
        return producer;
    }

    public void setProducer(JGroupsChannel.Producer producer) {
        this.producer = producer;
    }

}
