package jp.syvevik.adv.common.net.http;

/**
 * Http configuration.
 */
public class HttpConfig {
}
