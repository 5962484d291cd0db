/*
 * Exercises the local relay end to end: each test puts proxies into the fresh list with addProxy,
 * sends a request through relay(), and checks three things: what the browser side gets back, what
 * the upstream side receives, and how the list's status fields and selection settings respond.
 * Upstream proxies are TestSupport threads that answer with their own name and the request line,
 * so the answer text shows which proxy carried a request. Settings changed on MainUI.db only last
 * for one test, because freshDb replaces the db before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

/** The local proxy server relaying through the list, and the settings that choose the proxy. */
public class RelayTest extends TestSupport {

    @Test
    public void relaysBrowserRequestThroughWorkingProxy() throws Exception {
        // The upstream's port goes in the port slot of the
        // "ip:port:status:speed:country:anonymity" line.
        ProxyServer ps = addProxy("127.0.0.1:" + upstreamProxy("127.0.0.1", "proxyA") + ":有效:1:测试:是");
        String answer = relay("http://www.example.test/page.html");
        assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK"));
        // The upstream echoes "proxyA" before the request line it received, so this proves the
        // relay forwarded the absolute URL with HTTP/1.1 through this proxy.
        assertTrue(answer, answer.contains("proxyA GET http://www.example.test/page.html HTTP/1.1"));
        // The down-byte counter must equal the whole answer as the browser received it, header and
        // body together.
        assertEquals(answer.length(), ps.getDownByte());
        // The use count drops on the relay's side after the connection ends, so it is polled
        // rather than read once.
        waitFor(() -> ps.getConcurrentUseThreadCount() == 0);

        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards; any model event seen off the Swing event thread sets it.
        boolean[] offEventThread = {false};
        DefaultListModel speeds = (DefaultListModel) MainUI.getMainUI().getSpeedList().getModel();
        speeds.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
            }

            public void intervalRemoved(ListDataEvent e) {
                intervalAdded(e);
            }

            public void contentsChanged(ListDataEvent e) {
                intervalAdded(e);
            }
        });
        // Slot 99 of the shared speed array is written directly, and the test waits for the entry
        // to reach the speed list model; the listener records which thread delivered that change.
        PooledSocketsServer.speed[99] = "127.0.0.9     1k/s ↓";
        waitFor(() -> speeds.contains("127.0.0.9     1k/s ↓"));
        // Clearing the slot keeps the entry from showing up in later tests.
        PooledSocketsServer.speed[99] = null;
        assertFalse(offEventThread[0]);
    }

    @Test
    public void proxyConnectionIsClosedWhenBrowserAborts() throws Exception {
        // The first call starts the relay and sets relayPort; its answer is ignored.
        relay("http://a.test/");
        ServerSocket upstream = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        addProxy("127.0.0.1:" + upstream.getLocalPort() + ":有效:1:测试:是");
        Socket browser = new Socket("127.0.0.1", relayPort);
        browser.getOutputStream().write("GET http://a.test/ HTTP/1.1\r\nHost: a.test\r\n\r\n".getBytes());
        try (Socket s = upstream.accept()) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            assertEquals("GET http://a.test/ HTTP/1.1", in.readLine());
            // Linger on with a zero timeout makes close send a reset, imitating a browser that
            // aborts mid-request.
            browser.setSoLinger(true, 0);
            browser.close();
            // The loop only ends when the relay closes its upstream connection; if it never does,
            // the 5 s timeout throws and the test fails.
            while (in.readLine() != null) {
            }
        }
    }

    @Test
    public void deadProxyIsMarkedInvalidAfterMaxConnectFailures() throws Exception {
        // Port 1 is expected to refuse connections, so every relay through this proxy fails with
        // an empty answer.
        ProxyServer dead = addProxy("127.0.0.3:1:有效:1:测试:是");
        // With failure tracking off, three failures must leave the status "有效".
        MainUI.db.setTrackFailTimes(false);
        for (int i = 0; i < 3; i++) {
            assertEquals("", relay("http://www.example.test/"));
        }
        assertEquals("有效", dead.getStatus());
        MainUI.db.setTrackFailTimes(true);
        // The counter restarts from zero, so the status stays "有效" after two more failures and
        // turns "无效", with response time "超时", on the third.
        dead.setConnectFailTimes(0);
        relay("http://www.example.test/");
        relay("http://www.example.test/");
        assertEquals("有效", dead.getStatus());
        relay("http://www.example.test/");
        assertEquals("无效", dead.getStatus());
        assertEquals("超时", dead.getResponseTime());
        // Searching the log only from this length ignores messages written before.
        int mark = logText().length();
        // With the only proxy now invalid, the relay sends nothing and is expected to log the
        // message awaited below.
        assertEquals("", relay("http://www.example.test/"));
        waitForLog("没有取得合适的可用代理!", mark);
    }

    @Test
    public void onlyAnonymousAndSslChoiceDecideTheProxy() throws Exception {
        // "open" has speed 9, status "有效-SSL" and anonymity "否"; "anon" has speed 5, plain "有效"
        // and "是".
        addProxy("127.0.0.1:" + upstreamProxy("127.0.0.1", "open") + ":有效-SSL:9:测试:否");
        addProxy("127.0.0.2:" + upstreamProxy("127.0.0.2", "anon") + ":有效:5:测试:是");
        assertTrue(relay("http://a.test/").contains("open GET"));
        MainUI.db.setUseOnlyAnonProxy(true);
        assertTrue(relay("http://a.test/").contains("anon GET"));
        assertEquals(null, MainUI.db.getNextProxy(true));
        MainUI.db.setUseOnlyAnonProxy(false);
        assertEquals("127.0.0.1", MainUI.db.getNextProxy(true).getIp());
    }

    @Test
    public void roundRobinStaysInFrontWindow() throws Exception {
        // Speeds come out as 9, 8 and 7 for .1, .2 and .3.
        for (int i = 1; i <= 3; i++) {
            addProxy("127.0.0." + i + ":80:有效:" + (10 - i) + ":测试:是");
        }
        // With method 3, front-only and a limit of "2", the expected order alternates between .2
        // and .1 and never reaches .3.
        MainUI.db.setSwitchProxyMethod(3);
        MainUI.db.setUseFrontProxy(true);
        MainUI.db.setLimitFastestProxyCount("2");
        String seen = "";
        for (int i = 0; i < 4; i++) {
            seen += MainUI.db.getNextProxy(false).getIp() + " ";
        }
        assertEquals("127.0.0.2 127.0.0.1 127.0.0.2 127.0.0.1 ", seen);
        // Method 2 must also keep to the front two; string comparison works here because the
        // addresses differ only in the last digit.
        MainUI.db.setSwitchProxyMethod(2);
        for (int i = 0; i < 20; i++) {
            assertTrue(MainUI.db.getNextProxy(false).getIp().compareTo("127.0.0.3") < 0);
        }
    }
}
