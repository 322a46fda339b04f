package jp.syvevik.adv.common.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Network helpers.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * The first IPv4 address of this host that is not a loopback address, else the local host.
	 */
	public static InetAddress getLocalAddress() throws SocketException, UnknownHostException {
		// "First" follows the order the platform lists interfaces in, which may vary between
		// hosts.
		for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
			for (Enumeration<InetAddress> ias = nis.nextElement().getInetAddresses(); ias.hasMoreElements();) {
				InetAddress ia = ias.nextElement();
				if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
					return ia;
				}
			}
		}
		// Reached when the host has only loopback or non-IPv4 addresses.
		return InetAddress.getLocalHost();
	}
}
