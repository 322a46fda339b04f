/*
 * Resolves a host afresh on every call and returns one of its addresses picked at random, using a
 * Random seeded from the nano clock; lookupAll returns every address unchanged.
 */
package jp.syvevik.adv.common.net.dns.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import jp.syvevik.adv.common.net.dns.DnsLookup;

public final class RandomDnsLookup implements DnsLookup {
	private final Random random;

	public RandomDnsLookup() {
		this.random = new Random(System.nanoTime());
	}

	@Override
	public InetAddress lookup(String host) throws UnknownHostException {
		InetAddress[] r = InetAddress.getAllByName(host);
		if (r == null || r.length == 0)
			return null;
		else if (r.length == 1) {
			return r[0];
		} else {
			// nextInt(length) yields 0 to length-1, so each address can be chosen.
			return r[random.nextInt(r.length)];
		}
	}

	@Override
	public InetAddress[] lookupAll(String host) throws UnknownHostException {
		return InetAddress.getAllByName(host);
	}

}
