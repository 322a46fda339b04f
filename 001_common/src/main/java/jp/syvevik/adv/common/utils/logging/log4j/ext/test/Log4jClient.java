/*
 * Measures logging time by loading the log4j.xml next to this class, logging 1000 info lines and
 * printing the elapsed milliseconds.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.test;

import java.net.URL;

import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.log4j.Logger;

public class Log4jClient {

	private static final Logger LOGGER = Logger.getLogger(Log4jClient.class);
	
	public static void main(String[] args) throws Exception {
		URL url = Log4jClient.class.getResource("log4j.xml");
		Log4jInitializer.initialize(url);
		// The pause comes before the mark, so it is not counted in the printed time.
		Thread.sleep(5000);
		long mark = System.currentTimeMillis();
		for (int i = 0; i < 1000; i ++) {
			LOGGER.info("test, id: " + i);
			if (false) {
				Thread.sleep(1000);	
			}
		}
		System.out.println("time elapsed: " + (System.currentTimeMillis() - mark));
	}
}
