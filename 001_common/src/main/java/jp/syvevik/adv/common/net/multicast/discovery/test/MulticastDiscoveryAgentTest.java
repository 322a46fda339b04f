/*
 * Console harness for MulticastDiscoveryAgent. It registers one SimpleDiscoveryService whose id is
 * the current time in milliseconds, starts the agent, and attaches a listener that prints each
 * join and leave. A daemon thread prints the discovered service ids once a second. The main thread
 * blocks on standard input until a line equal to "q" or end of input, then stops the agent.
 */
package jp.syvevik.adv.common.net.multicast.discovery.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryAgent;
import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryListener;
import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryService;
import jp.syvevik.adv.common.net.multicast.discovery.impl.MulticastDiscoveryAgent;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

public class MulticastDiscoveryAgentTest {
    public static void main(String[] args) throws Exception {
        Log4jInitializer.initialize();

        SimpleDiscoveryService service = new SimpleDiscoveryService(String.valueOf(System.currentTimeMillis()));
        MulticastDiscoveryAgent agent = new MulticastDiscoveryAgent();
        agent.register(service);
        agent.start();

        agent.addDiscoveryListener(new DiscoveryListener() {
            @Override
            public void onJoined(DiscoveryAgent agent, DiscoveryService service) {
                System.out.println("#on joined: " + service.getId());
            }

            @Override
            public void onLeft(DiscoveryAgent agent, DiscoveryService service) {
                System.out.println("#on left: " + service.getId());
            }
        });

        Thread thread = new Thread(new Runnable() {
            private int round;

            @Override
            public void run() {
                try {
                    for (; ; ) {
                        System.out.println("\n#round: " + round);
                        System.out.println("services@agent1: " + getServiceIds(agent));
                        round++;

                        Thread.sleep(1000);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so this endless printer loop is never joined or stopped and does not by itself
        // hold the JVM open after main returns.
        thread.setDaemon(true);
        thread.start();

        System.out.println("press \"q\" to quit");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = reader.readLine();
        // readLine returns null at end of input, which also ends the loop. The match is exact, so
        // "Q" or " q" do not quit.
        for (; line != null;) {
            if (line.equals("q")) {
                break;
            }
            line = reader.readLine();
        }
        
        agent.stop();
    }

    /**
     * Joins the agent's discovered service ids with commas, e.g. ids "a" and "b" give "a,b". A
     * null agent or an empty list gives "".
     */
    private static String getServiceIds(MulticastDiscoveryAgent mda) {
        if (mda == null) {
            return "";
        }

        StringBuffer r = new StringBuffer();

        List<DiscoveryService> ds = mda.getDiscoveredServices();
        for (Iterator<DiscoveryService> iter = ds.iterator(); iter.hasNext(); ) {
            DiscoveryService ele = iter.next();
            r.append(ele.getId());
            // The separator is added only when another element follows, so there is no trailing
            // comma.
            if (iter.hasNext()) {
                r.append(",");
            }
        }

        return r.toString();
    }
}
