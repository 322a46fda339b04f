/*
 * Shares application events between cluster members. Installing the plugin registers a message
 * handler on the subscriber and wraps the application, so every publishEvent call runs locally and
 * then also sends the event through the publisher. Events arriving from the subscriber are
 * republished on the wrapped application unless they carry this application's own id. Only events
 * with this application's id are sent out, which keeps a received event from being sent on again.
 * Publisher and subscriber must be set before install and start; the subscriber starts first and
 * the publisher stops first.
 */
package jp.syvevik.adv.common.application.plugin.cluster;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventFilter;
import jp.syvevik.adv.common.application.plugin.AbstractPlugin;
import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.Publisher;
import jp.syvevik.adv.common.messaging.Subscriber;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterPlugin extends AbstractPlugin
{
    /**
     * Receives events from other members and feeds them into the application given to install
     * rather than the proxy, so they do not pass through IHandler again.
     */
    protected class MHandler implements MessageHandler< ApplicationEvent >
    {
        private final Application application;
        
        public MHandler( Application application ){
            this.application = application;
        }

//      @see MessageHandler    
        @Override
        public void onMessage( ApplicationEvent message ){
            //  mute the cluster events which were produced by the application itself.
            if( application.getId().equals( message.getAppId() )) return;
            
            if( isVerbose() && LOGGER.isInfoEnabled() ){
                LOGGER.info( "received a cluster event: {}", message );
            }

            application.publishEvent( message );
        }

//      @see MessageHandler    
        @Override
        public void onException( MessagingException exception ){
            // Only logs, so a messaging failure does not reach the application.
            LOGGER.error( new StringBuilder( "unhandled exception in message handler"
                    ).append( ", application: " ).append( application ).toString(), exception );
        }
    }
    
//  logger
    private static final Logger LOGGER = LoggerFactory.getLogger( ClusterPlugin.class );

    /**
     * Atomic references make settings from one thread visible to handler threads; the filter may
     * stay null, in which case every own event is sent.
     */
    protected final AtomicReference< ApplicationEventFilter > filter = 
            new AtomicReference< ApplicationEventFilter >();
    protected final AtomicReference< Publisher< ApplicationEvent > > publisher = 
            new AtomicReference< Publisher< ApplicationEvent > >();
    protected final AtomicReference< Subscriber< ApplicationEvent > > subscriber = 
            new AtomicReference< Subscriber< ApplicationEvent > >();
    
//  @see AbstractLifecycle    
    @Override
    protected void doStart() throws Exception {
        getSubscriber().start();
        getPublisher().start();
    }

//  @see AbstractLifecycle    
    @Override
    protected void doStop( long timeout ) throws Exception {
        // The value returned by the publisher stop becomes the timeout for the subscriber stop.
        timeout = LifecycleUtils.stop( getPublisher(), timeout );
        timeout = LifecycleUtils.stop( getSubscriber(), timeout );
    }
    
    public ApplicationEventFilter getFilter(){
        return filter.get();
    }
    
    public void setFilter( ApplicationEventFilter filter ){
        this.filter.set( filter );
    }
    
    public Publisher< ApplicationEvent > getPublisher(){
        return publisher.get();
    }

    public void setPublisher( Publisher< ApplicationEvent > publisher ){
        this.publisher.set( publisher );
    }

    public Subscriber< ApplicationEvent > getSubscriber(){
        return subscriber.get();
    }

    public void setSubscriber( Subscriber< ApplicationEvent > subscriber ){
        this.subscriber.set( subscriber );
    }

//  @see AbstractPlugin    
    @Override
    protected InvocationHandler getInvocationHandler( Application application ) {
        // Each install adds another handler to the same subscriber, so installing on two
        // applications delivers every incoming event to both.
        getSubscriber().addMessageHandler( new MHandler( application ));
        
        return new IHandler( application );
    }

//  inner class    
    protected class IHandler implements InvocationHandler
    {
        private final Application application;
        
        public IHandler( Application application ){
            this.application = application;
        }

//      @see InvocationHandler    
        @Override
        public Object invoke( Object proxy, Method method, Object[] args )
                throws Throwable {
            // Matching by name covers every publishEvent overload; the first argument is cast to
            // ApplicationEvent.
            if( method.getName().equals( "publishEvent" )){
                try{
                    return method.invoke( application, args );
                }catch( InvocationTargetException e ){
                    // Unwraps the reflection wrapper so callers see the application's own
                    // exception.
                    throw e.getCause();
                }finally{
                    // In finally, so the event is sent to the cluster even when the local publish
                    // throws.
                    publishDistributedEvent( ( ApplicationEvent )args[0] );
                }
            }
            
            try{
                return method.invoke( application, args );
            }catch( InvocationTargetException e ){
                throw e.getCause();
            }
        }

        /**
         * Sends only this application's own events that pass the optional filter; for example, an
         * event carrying another member's id returns at once.
         */
        protected void publishDistributedEvent( ApplicationEvent event ) {
            //  do not publish the received cluster event.
            if( !application.getId().equals( event.getAppId() )) return;
            
//          filter events
            ApplicationEventFilter f = getFilter();
            if( f != null && !f.accepts( event )) return;

//          publish
            getPublisher().send( event );
            
            if( isVerbose() && LOGGER.isInfoEnabled() ){
                LOGGER.info( "cluster event: {} was successfully published", event );
            }
        }
    }
}
