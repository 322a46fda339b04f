package jp.syvevik.adv.common.net.socket.impl.netty.util;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

/**
 * A pipeline per channel that decodes and encodes serialized objects around the given handler.
 * Classes are resolved with this library's class loader, which also sees the message classes
 * when the library sits inside an OSGi bundle.
 */
public class CodecPipelineFactory implements ChannelPipelineFactory {

    private final ChannelHandler handler;

    public CodecPipelineFactory(ChannelHandler handler) {
        this.handler = handler;
    }

    /**
     * Called once per new channel. The decoder and encoder are new each time because the decoder
     * holds state for its channel. The same handler instance goes into every pipeline, so it must
     * be shareable across channels.
     */
    public ChannelPipeline getPipeline() throws Exception {
        // Inbound data passes the decoder and then the handler; outbound objects go from the
        // handler through the encoder.
        return Channels.pipeline(
                new ObjectDecoder(ClassResolvers.softCachingConcurrentResolver(
                        CodecPipelineFactory.class.getClassLoader())),
                new ObjectEncoder(),
                handler);
    }
}
