/*
 * An abstract base that holds a TcDestination and a pipe factory. On connect it creates and opens
 * a pipe for the destination, and on disconnect it closes the pipe and clears the field.
 * Subclasses build their producer or consumer on the protected pipe, so they call the parent's
 * doConnect first and its doDisconnect last.
 */
package jp.syvevik.adv.common.messaging.impl.tc.transport;

import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;
import jp.syvevik.adv.common.messaging.impl.tc.TcUtils;
import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipe;
import jp.syvevik.adv.common.messaging.transport.AbstractTransport;

/**
 * {@link AbstractTransport} 的 implements, 使用 {@link TcPipe} 实现消息传输.
 */
public abstract class TcTransport<T>

    extends AbstractTransport<T> {

    //----------------------------------------------------------
    // constructor
    //----------------------------------------------------------

    /**
     * 初始化.
     * 
     * @param destination 传送目的地
     */
    public TcTransport(TcDestination destination) {
        // Leaves the factory null, so setPipeFactory must be called before connecting, or
        // doConnect fails with a NullPointerException.
        this(destination, null);
    }

    /**
     * 初始化.
     * 
     * @param destination 传送目的地
     * @param factory 用于创建 pipe 实例的 factory
     */
    public TcTransport(TcDestination destination, TcPipe.Factory factory) {
        super(destination);
        this.pipeFactory = factory;
    }

    //----------------------------------------------------------
    // properties
    //----------------------------------------------------------

    public TcDestination getDestination() {
        // The cast holds because both constructors pass only a TcDestination to the parent.
        return (TcDestination)super.getDestination();
    }

    public TcPipe.Factory getPipeFactory() {
        return pipeFactory;
    }

    public void setPipeFactory(TcPipe.Factory pipeFactory) {
        this.pipeFactory = pipeFactory;
    }

    //----------------------------------------------------------
    // overriding AbstractTransport methods
    //----------------------------------------------------------

    protected void doConnect() throws Exception {

        // The field is assigned before open, so if open throws, pipe still refers to the unopened
        // instance until doDisconnect clears it.
        pipe = getPipeFactory().create(getDestination());
        pipe.open();

    }

    protected void doDisconnect() throws Exception {

        TcUtils.closeQuietly(pipe);
        pipe = null;

    }

    //----------------------------------------------------------
    // private variables and methods
    //----------------------------------------------------------

    protected volatile TcPipe pipe;
    /**
     * Volatile so a factory set on one thread is seen by the thread that connects.
     */
    protected volatile TcPipe.Factory pipeFactory;

}
