/*
 * Base for the JGroups transports. On connect it builds a channel for the destination from the
 * configured factory and opens it; on disconnect it closes and clears that channel. Subclasses
 * call super.doConnect first and then create their producers or consumers from the channel.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.transport;

import java.io.Serializable;

import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel;
import jp.syvevik.adv.common.messaging.impl.jgroups.utils.JGroupsUtils;
import jp.syvevik.adv.common.messaging.transport.AbstractTransport;

/**
 * JGroups transport.
 * 
 * @param <T> Message type
 */
public class JGroupsTransport<T extends Serializable> extends AbstractTransport<T> {

    /**
     * Set by doConnect and null after doDisconnect; subclasses read it to create producers and
     * consumers.
     */
    protected volatile JGroupsChannel channel;

    /**
     * Must be set, through the constructor or the setter, before connecting, because doConnect
     * calls create on it.
     */
    protected volatile JGroupsChannel.Factory channelFactory;

    public JGroupsTransport(JGroupsDestination d) {
        super(d);
    }

    public JGroupsTransport(JGroupsDestination d, JGroupsChannel.Factory factory) {
        super(d);
        this.channelFactory = factory;
    }

    @Override
    public JGroupsDestination getDestination() {
        // Each constructor passes a JGroupsDestination to the superclass, and this cast relies on
        // that.
        return (JGroupsDestination) super.getDestination();
    }

    public JGroupsChannel.Factory getChannelFactory() {
        return channelFactory;
    }

    public void setChannelFactory(JGroupsChannel.Factory channelFactory) {
        this.channelFactory = channelFactory;
    }

    @Override
    protected void doConnect() throws Exception {
        channel = getChannelFactory().create(getDestination());
        channel.open();
    }

    @Override
    protected void doDisconnect() throws Exception {
        // Closed quietly so that a failure here does not stop the reference from being cleared.
        JGroupsUtils.closeQuietly(channel);
        channel = null;
    }

}
