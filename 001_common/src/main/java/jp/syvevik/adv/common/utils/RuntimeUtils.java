/*
 * Runs one operating system command and returns its exit code. Its standard output and error go
 * line by line to two handlers, each decoded with that handler's own encoding. The error stream is
 * pumped on a separate thread while the caller's thread pumps standard output.
 */
package jp.syvevik.adv.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs operating system commands.
 */
public final class RuntimeUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeUtils.class);

    /**
     * Receives the lines of one output stream of a process.
     */
    public interface StreamHandler {
        String getEncoding();

        void onReadLine(String line) throws IOException;
    }

    private RuntimeUtils() {
    }

    /**
     * Runs the command, hands every line of its standard output and error to the handlers and
     * returns its exit code.
     */
    public static int exec(String command, StreamHandler out, StreamHandler err)
            throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        // The command gets no input: closing its standard input at once lets a command that reads
        // input see end of stream instead of waiting.
        process.getOutputStream().close();
        Thread errPump = new Thread(new Pump(process.getErrorStream(), err), "exec-err");
        errPump.start();
        new Pump(process.getInputStream(), out).run();
        // Joining before waitFor makes sure every error line has reached its handler before the
        // exit code is returned.
        errPump.join();
        return process.waitFor();
    }

    private static class Pump implements Runnable {
        private final InputStream in;
        private final StreamHandler handler;

        Pump(InputStream in, StreamHandler handler) {
            this.in = in;
            this.handler = handler;
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, handler.getEncoding()));
                // A handler that throws IOException ends the loop; the exception is logged below
                // and the stream is still closed.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    handler.onReadLine(line);
                }
            } catch (IOException e) {
                LOGGER.error("failed to read the output of a process", e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.warn("failed to close the output of a process", e);
                }
            }
        }
    }
}
