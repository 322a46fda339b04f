/*
 * Runs itself twice. The outer JUnit run creates a throwaway network namespace, turns on multicast
 * on its loopback and starts a second JVM inside it with a marker system property. Seeing that
 * property, the inner run starts two discovery agents that each register one service, and polls
 * until each agent lists the other's service id. The outer test passes only if the inner JUnitCore
 * process exits with 0.
 */
package jp.syvevik.adv.common.net.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryService;
import jp.syvevik.adv.common.net.multicast.discovery.impl.MulticastDiscoveryAgent;
import jp.syvevik.adv.common.net.multicast.discovery.test.SimpleDiscoveryService;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Multicast discovery. The agents use the default interface, so the test runs again inside a
 * network namespace that it makes with loopback alone; nothing is sent on the machine's own
 * interfaces.
 */
public class MulticastDiscoveryTest {

    private static final String INSIDE = "multicast.test.inside";

    @Test
    public void agentsDiscoverEachOther() throws Exception {
        if (Boolean.getBoolean(INSIDE)) {
            discover();
            return;
        }
        // The process id in the name keeps concurrent runs on one machine from sharing a
        // namespace; creating one needs root rights.
        String ns = "adv-mcast-" + ProcessHandle.current().pid();
        run("ip", "netns", "add", ns);
        try {
            run("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up", "multicast", "on");
            run("ip", "netns", "exec", ns, "ip", "route", "add", "224.0.0.0/4", "dev", "lo");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The child uses the same JVM and class path, with IPv4 preferred to match the IPv4
            // multicast route.
            assertEquals("the test passed inside the namespace", 0, run("ip", "netns", "exec", ns, java,
                    "-D" + INSIDE + "=true", "-Djava.net.preferIPv4Stack=true", "-cp", System.getProperty("java.class.path"),
                    JUnitCore.class.getName(), MulticastDiscoveryTest.class.getName()));
        } finally {
            // The namespace is deleted even when the test fails.
            run("ip", "netns", "delete", ns);
        }
    }

    private static int run(String... command) throws Exception {
        // Output from the child process shows in the test log; the return value is its exit code,
        // which only the test launch checks.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private static void discover() throws Exception {
        MulticastDiscoveryAgent one = new MulticastDiscoveryAgent();
        MulticastDiscoveryAgent two = new MulticastDiscoveryAgent();
        one.register(new SimpleDiscoveryService("one"));
        two.register(new SimpleDiscoveryService("two"));
        one.start();
        two.start();
        try {
            // Polls up to 100 times at 100 ms, about 10 seconds, and stops early once each agent
            // has found the other.
            for (int i = 0; i < 100 && !(ids(one).contains("two") && ids(two).contains("one")); i++) {
                Thread.sleep(100);
            }
            assertTrue("one found two: " + ids(one), ids(one).contains("two"));
            assertTrue("two found one: " + ids(two), ids(two).contains("one"));
        } finally {
            one.stop();
            two.stop();
        }
    }

    private static List<Object> ids(MulticastDiscoveryAgent agent) {
        List<Object> r = new ArrayList<Object>();
        for (DiscoveryService s : agent.getDiscoveredServices()) {
            r.add(s.getId());
        }
        return r;
    }
}
