/*
 * Manual test that configures log4j from a log4j.xml resource beside this class. It then times ten
 * random sleeps under tag1 and ten under tag2, using perf4j stopwatches that log through log4j.
 * Afterwards it blocks on standard input until Enter is pressed, which keeps the JVM running after
 * the timings.
 */
package jp.syvevik.adv.common.utils.logging.perf4j;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

public class Perf4jTest {
    /**
     * @param args
     * @throws Exception 例外
     */
    public static void main(String[] args) throws Exception {
        Log4jInitializer.initialize(Perf4jTest.class.getResource("log4j.xml")); //$NON-NLS-1$

        for (int i = 0; i < 10; i++) {
            StopWatch stopWatch = new Log4JStopWatch("tag1");

            // Math.random() lies in [0,1), so after the cast truncates, each sleep lasts 0 to 999
            // milliseconds.
            Thread.sleep((long) (Math.random() * 1000));

            // Stopping records the elapsed time under the tag given to the constructor and logs it
            // through log4j.
            stopWatch.stop();
        }

        for (int i = 0; i < 10; i++) {
            StopWatch stopWatch = new Log4JStopWatch("tag2");

            Thread.sleep((long) (Math.random() * 1000));

            stopWatch.stop();
        }

        System.out.println("press enter to quit"); //$NON-NLS-1$
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        br.readLine();
    }
}
