/*
 * Resolves a host name either to one address or to all of its addresses.
 */
package jp.syvevik.adv.common.net.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface DnsLookup {
	InetAddress lookup(String host) throws UnknownHostException;

	InetAddress[] lookupAll(String host) throws UnknownHostException;
}
