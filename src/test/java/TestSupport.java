/*
 * Shared base for the tests. A static block prepares the working directory once per JVM, and
 * freshDb gives each test a new db. serve is the accept loop behind every fake server, and ok and
 * upstreamProxy build its replies. relay starts the local relay on first use, keeps its port in
 * relayPort and reuses it afterwards. waitFor bounds every wait at 400 polls of 50 ms, and logText
 * and closeDialog let the Swing event queue run before reading UI state.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;

/**
 * Base of the tests: they run in target/test-run (see pom.xml), with the root's data files copied
 * in, a fresh db for each test, and small servers on 127.0.0.1.
 */
public abstract class TestSupport {

    /**
     * Zero means the relay has not been started; relay() sets it once per JVM and every later call
     * reuses it.
     */
    static int relayPort = 0;

    static {
        try {
            // Without the basedir property the root is taken as two levels up, which matches
            // running in target/test-run.
            Path root = Paths.get(System.getProperty("basedir", "../.."));
            for (String name : new String[]{"countrycode.txt", "HpsProxy.conf", "GeoIP.dat"}) {
                // REPLACE_EXISTING lets each run start from the root's copies, even when a test
                // rewrote its local copy.
                Files.copy(root.resolve(name), Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
            }
            // Deleting the saved data file keeps state from earlier runs out of the first db.
            Files.deleteIfExists(Paths.get("HpsProxy.dat"));
        } catch (IOException e) {
            throw new IllegalStateException("the data files of the root: see README", e);
        }
    }

    @Before
    public void freshDb() throws Exception {
        // Replacing the global db before every test keeps one test's proxies and settings from
        // leaking into the next.
        MainUI.db = dbdotdat.initdb();
    }

    /** Answers each connection with what the responder makes of its request line, then closes it. */
    static int serve(String host, Function<String, byte[]> responder) throws IOException {
        // Port 0 lets the system pick a free port; binding to the given host lets tests use
        // distinct loopback addresses such as 127.0.0.2.
        return serve(new ServerSocket(0, 50, InetAddress.getByName(host)), responder);
    }

    static int serve(ServerSocket server, Function<String, byte[]> responder) {
        Thread t = new Thread(() -> {
            while (true) {
                // Connections are handled one at a time; an I/O error on one connection is
                // swallowed and the loop accepts the next.
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String requestLine = in.readLine();
                    String header;
                    // Headers are read up to the blank line and dropped, so the responder only
                    // ever sees the request line.
                    while ((header = in.readLine()) != null && !header.isEmpty()) {
                    }
                    // The socket closes right after this write, so clients read to end of stream
                    // to get the full reply.
                    s.getOutputStream().write(responder.apply(requestLine));
                } catch (IOException e) {
                }
            }
        });
        // A daemon thread keeps the endless loop from holding the JVM open after the tests.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static byte[] ok(byte[] body) {
        // Content-Length counts body bytes, not characters: a 5-byte body gives "Content-Length:
        // 5".
        byte[] head = ("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes();
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    static byte[] ok(String body) {
        return ok(body.getBytes(StandardCharsets.UTF_8));
    }

    /** An upstream HTTP proxy: tunnels are accepted, pages name the proxy and the request line. */
    static int upstreamProxy(String host, String name) throws IOException {
        return serve(host, line -> line.startsWith("CONNECT") ? "HTTP/1.1 200 Connection established\r\n\r\n".getBytes()
                : ok("<html><head><title>Test Page</title></head>\n<body>" + name + " " + line + "</body></html>\n"));
    }

    /** A proxy known to the list as "ip:port:status:speed:country:anonymity". */
    static ProxyServer addProxy(String line) {
        ProxyServer ps = new ProxyServer(line);
        MainUI.db.getProxylist().add(ps);
        // The table is refreshed so the UI shows the new proxy too.
        MainUI.getMainUI().refreshProxyListTable();
        return ps;
    }

    /** Sends a browser-style request to the local proxy server and returns the whole answer. */
    static synchronized String relay(String url) throws Exception {
        // The method is synchronized, so two callers cannot both find the port at zero and start
        // two servers.
        if (relayPort == 0) {
            // A socket on port 0 is opened and closed just to learn a free port for startServer.
            try (ServerSocket free = new ServerSocket(0)) {
                relayPort = free.getLocalPort();
            }
            // startServer runs on its own daemon thread, so the test thread is free to send
            // requests.
            Thread server = new Thread(() -> PooledSocketsServer.startServer(relayPort, 100, MainUI.getMainUI()));
            server.setDaemon(true);
            server.start();
            // Probing until a connection succeeds makes sure the relay is listening before the
            // first request; it is bounded by waitFor's 20 s.
            waitFor(() -> {
                try (Socket probe = new Socket("127.0.0.1", relayPort)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
        try (Socket s = new Socket("127.0.0.1", relayPort)) {
            s.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: test\r\nAccept: */*\r\n\r\n").getBytes());
            // Shutting down output ends the request, and readAllBytes then waits until the relay
            // closes; an empty string means it closed without replying.
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 checks 50 ms apart is about 20 s; the final assert checks once more, so a
        // condition met at the last moment still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("condition not met in 20 s", condition.getAsBoolean());
    }

    /** The log area's text once the event queue has run. */
    static String logText() throws Exception {
        // An empty task run with invokeAndWait lets log updates already queued on the event thread
        // finish before the text is read.
        SwingUtilities.invokeAndWait(() -> {
        });
        return MainUI.getMainUI().logArea.getText();
    }

    static void waitForLog(String text, int from) throws Exception {
        waitFor(() -> {
            try {
                return logText().indexOf(text, from) > -1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String closeDialog() throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            // When several dialogs are showing, the last one found is kept.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    found[0] = (JDialog) w;
                }
            }
            return found[0] != null;
        });
        // Assumes the dialog's first content component is the JOptionPane of a message dialog.
        String message = ((JOptionPane) found[0].getContentPane().getComponent(0)).getMessage().toString();
        SwingUtilities.invokeAndWait(found[0]::dispose);
        return message;
    }
}
