package com.norrilin.mobilesdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in card service (stubs.cardservice.CardServiceStandIn) in its own JVM, with the
 * key store from the system property "stub.keystore" and the classpath from "test.classpath", and
 * collects the lines it logs, one per request.
 */
public final class StandInService {
    /**
     * The first output line with this prefix carries the port. That line is not added to the log.
     */
    private static final String READY = "CardServiceStandIn listening on ";

    private final Process process;
    private final Thread reader;
    private final List<String> log = new ArrayList<>();
    /**
     * The port stays -1 until the READY line is read. It is guarded by this object's monitor,
     * shared with start().
     */
    private int port = -1;

    private StandInService(Process process) {
        this.process = process;
        this.reader = new Thread(this::readOutput, "stand-in-log");
        // As a daemon thread, the reader cannot keep the test JVM alive if stop() is never called.
        this.reader.setDaemon(true);
        this.reader.start();
    }

    /** Starts the service on the port (0 takes a free one) and waits until it listens. */
    public static StandInService start(int port) throws IOException {
        // The child runs on the same Java installation as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("test.classpath"),
                "stubs.cardservice.CardServiceStandIn", String.valueOf(port), System.getProperty("stub.keystore"));
        // stderr goes straight to the console; stdout is drained by the reader thread.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        StandInService service = new StandInService(builder.start());
        // readOutput calls notifyAll once the port is known. wait(100) lets the loop also notice a
        // dead process or the 30 s limit without any notify.
        synchronized (service) {
            long end = System.currentTimeMillis() + 30000;
            while (service.port < 0 && service.process.isAlive() && System.currentTimeMillis() < end) {
                try {
                    service.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Still -1 means the process ended, 30 s passed, or the wait was interrupted. The process
        // is stopped before throwing.
        if (service.port < 0) {
            service.stop();
            throw new IOException("the stand-in card service did not start");
        }
        return service;
    }

    public int port() {
        return port;
    }

    /** The address the controller takes as its cloudUrl in licence mode. */
    public String cloudUrl() {
        return "localhost:" + port;
    }

    /** The request lines logged so far. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Ends the service and returns every request line it logged. */
    public List<String> stop() {
        // The process gets 10 s to end after destroy, then is killed. Joining the reader lets the
        // returned log hold every line the process wrote.
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            reader.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return log();
    }

    private void readOutput() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("[stand-in] " + line);
                synchronized (this) {
                    // Only the first READY line sets the port; any later one is logged like a
                    // request.
                    if (port < 0 && line.startsWith(READY)) {
                        // For example, "CardServiceStandIn listening on 50123" gives port 50123.
                        port = Integer.parseInt(line.substring(READY.length()).trim());
                        notifyAll();
                    } else {
                        log.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // the process has ended
        }
    }
}
