/*
 * Callback that receives each object a socket server reads from a client, together with that
 * client's address.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext;

import java.io.Serializable;
import java.net.SocketAddress;

public interface Log4jMessageListener
{
	public void onMessage(SocketAddress client, Serializable message); 
}
