/*
 * Implements the lookup contract by delegating straight to InetAddress, returning a single address
 * or the full resolved list, with failures surfacing as UnknownHostException.
 */
package jp.syvevik.adv.common.net.dns.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.syvevik.adv.common.net.dns.DnsLookup;

public final class DefaultDnsLookup implements DnsLookup {

	@Override
	public InetAddress lookup(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}

	@Override
	public InetAddress[] lookupAll(String host) throws UnknownHostException {
		return InetAddress.getAllByName(host);
	}

}
