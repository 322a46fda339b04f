package jp.syvevik.adv.common;

import java.io.IOException;
import java.net.ServerSocket;

/** A port that nothing listens on, for the servers that the tests start. */
public final class FreePort {

    private FreePort() {
    }

    public static int freePort() throws IOException {
        // The port is released on return, so another process could still take it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
