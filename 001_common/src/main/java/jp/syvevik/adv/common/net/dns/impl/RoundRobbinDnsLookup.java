/*
 * Hands out one address per lookup, cycling through each host's resolved addresses in order. A
 * host is resolved once, and its addresses stay cached in a concurrent map until clear empties it;
 * putIfAbsent lets racing first lookups share one entry. lookupAll resolves afresh and ignores the
 * cache.
 */
package jp.syvevik.adv.common.net.dns.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import jp.syvevik.adv.common.net.dns.DnsLookup;

public final class RoundRobbinDnsLookup implements DnsLookup {
	private final ConcurrentHashMap<String, Entry> cache;

	public RoundRobbinDnsLookup() {
		this.cache = new ConcurrentHashMap<String, Entry>();
	}

	@Override
	public InetAddress lookup(String host) throws UnknownHostException {
		if (host == null)
			return null;

		Entry entry = cache.get(host);
		if (entry == null) {
			entry = new Entry(InetAddress.getAllByName(host));
			Entry existing = cache.putIfAbsent(host, entry);
			if (existing != null) {
				entry = existing;
			}
		}
		return entry.next();
	}

	@Override
	public InetAddress[] lookupAll(String host) throws UnknownHostException {
		return InetAddress.getAllByName(host);
	}

	public void clear() {
		cache.clear();
	}

	private static class Entry {
		private int index;
		private InetAddress[] address;

		public Entry(InetAddress[] address) {
			this.address = address;
			index = 0;
		}

		public InetAddress next() {
			if (address == null || address.length == 0) {
				return null;
			} else {
				if (address.length == 1) {
					return address[0];
				} else {
					InetAddress r = address[index];
					// Advances and wraps the cursor: with three addresses, successive calls return
					// indexes 0, 1, 2, 0.
					index = (index + 1) % address.length;
					return r;
				}
			}
		}
	}
}
