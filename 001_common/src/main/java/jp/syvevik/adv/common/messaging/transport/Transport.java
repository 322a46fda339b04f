package jp.syvevik.adv.common.messaging.transport;

import java.util.List;

import jp.syvevik.adv.common.messaging.Destination;
import jp.syvevik.adv.common.messaging.MessagingException;

/**
 * The interface for message transport by which can connect the message destination.
 * 
 * @param <T> The type of message.
 */
public interface Transport<T> {
    /**
     * Returns the <strong>verbose</strong> status of this transport.
     *
     * @return The <strong>verbose</strong> status of this transport.
     */
    boolean isVerbose();

    /**
     * Set the <strong>verbose</strong> status of this transport.
     *
     * @param verbose The <strong>verbose</strong> status of this transport.
     */
    void setVerbose(boolean verbose);

    /**
     * Returns the destination of the transport.
     *
     * @return The destination of the transport.
     */
    Destination getDestination();

    /**
     * Returns <strong>true</strong> if the transport is connected.
     *
     * @return <strong>true</strong> if the transport is connected.
     */
    boolean isConnected();

    /**
     * Connects to the destination.
     *
     * @throws MessagingException Failed to connect to the destination.
     */
    void connect() throws MessagingException;

    /**
     * Disconnects from the destination.
     * 
     * @throws MessagingException Failed to disconnect.
     */
    void disconnect() throws MessagingException;

    /**
     * Returns the list of transport listener.
     *
     * @return The list of transport listener.
     */
    List<TransportListener<T>> getTransportListeners();

    /**
     * Adds the specified transport listener.
     *
     * @param listener The transport listener.
     * @return <strong>true</strong> if the listener was added, <strong>false</strong> otherwise.
     */
    boolean addTransportListener(TransportListener<T> listener);

    /**
     * Removes the specified transport listener.
     *
     * @param listener The transport listener.
     * @return <strong>true</strong> if the listener was removed, <strong>false</strong> otherwise.
     */
    boolean removeTransportListener(TransportListener<T> listener);
}
