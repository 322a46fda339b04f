/*
 * Serves one fixed body from an in-process HTTP server on a loopback port and runs each
 * HttpConnector implementation through a download, a 404 and a second download. It then checks
 * that each DnsLookup implementation resolves localhost. The server starts before the connector
 * loop and is stopped in a finally, so a failed assertion does not leave the port bound. Every
 * file goes into the temporary folder under the connector's simple class name, so the two
 * connectors never write to the same path.
 */
package jp.syvevik.adv.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.syvevik.adv.common.net.dns.DnsLookup;
import jp.syvevik.adv.common.net.dns.impl.DefaultDnsLookup;
import jp.syvevik.adv.common.net.dns.impl.RandomDnsLookup;
import jp.syvevik.adv.common.net.dns.impl.RoundRobbinDnsLookup;
import jp.syvevik.adv.common.net.http.HttpConfig;
import jp.syvevik.adv.common.net.http.HttpConnector;
import jp.syvevik.adv.common.net.http.impl.BasicHttpConnector;
import jp.syvevik.adv.common.net.http.impl.HttpClientConnector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** HTTP download with both connectors, and DNS lookups. */
public class HttpDnsTest {

    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so downloaded files do
     * not outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bothConnectorsDownloadAndA404LeavesNoFile() throws Exception {
        // Port 0 asks the OS for any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path, such as /missing below, gets the
        // server's built-in 404.
        server.createContext("/file.txt", exchange -> {
            byte[] body = "content".getBytes(StandardCharsets.UTF_8);
            // Passing the exact body length gives a fixed Content-Length response rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back after binding, because 0 was only a request for any free port.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (HttpConnector connector : new HttpConnector[] { new BasicHttpConnector(), new HttpClientConnector() }) {
                connector.connect(new HttpConfig());
                File ok = new File(tmp.getRoot(), connector.getClass().getSimpleName() + ".txt");
                connector.download(base + "/file.txt", ok.getPath());
                assertEquals("content", new String(Files.readAllBytes(ok.toPath()), StandardCharsets.UTF_8));

                File missing = new File(tmp.getRoot(), connector.getClass().getSimpleName() + ".404");
                try {
                    // The connector must report a 404 as an IOException; reaching the next line
                    // means the status was ignored.
                    connector.download(base + "/missing", missing.getPath());
                    fail("a 404 is an error");
                } catch (IOException expected) {
                }
                // The error alone is not enough: no file may be left at the target path.
                assertFalse(missing.exists());
                // the connector still downloads after the 404
                File again = new File(tmp.getRoot(), connector.getClass().getSimpleName() + ".again");
                connector.download(base + "/file.txt", again.getPath());
                assertEquals("content", new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8));
                // disconnect is expected to report success with true.
                assertTrue(connector.disconnect());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void everyLookupResolvesLocalhost() throws Exception {
        // Only localhost is resolved, so the test needs no outside DNS; lookup must give a
        // loopback address and lookupAll at least one address.
        for (DnsLookup lookup : new DnsLookup[] { new DefaultDnsLookup(), new RandomDnsLookup(), new RoundRobbinDnsLookup() }) {
            assertTrue(lookup.lookup("localhost").isLoopbackAddress());
            assertTrue(lookup.lookupAll("localhost").length >= 1);
        }
    }
}
