/*
 * Names the two Internet Protocol versions, IPv4 and IPv6.
 */
package jp.syvevik.adv.common.net;

public enum IpVerion {
	IPv4, IPv6;
}
