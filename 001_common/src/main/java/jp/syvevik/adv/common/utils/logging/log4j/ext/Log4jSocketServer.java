/*
 * Contract for a server that receives serialized log objects from socket clients and passes each
 * one to its registered listeners.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext;

import java.util.List;

public interface Log4jSocketServer
{
	public boolean isStarted();

	public void start()
		throws Exception;

	public void stop()
		throws Exception;

	public List<Log4jMessageListener> getAllMessageListeners();
	
	public boolean addMessageListener(Log4jMessageListener listener);

	public boolean removeMessageListener(Log4jMessageListener listener);
}
