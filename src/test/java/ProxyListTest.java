/*
 * Drives the 代理 tab's actions on the shared window and checks the results in db, the table model
 * and the log. Local servers from TestSupport's serve and upstreamProxy stand in for proxy pages
 * and working proxies. Log checks compare only text written after a mark, so lines from earlier
 * tests do not interfere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The 代理 tab's actions: download, verify, import, export, delete and clear. */
public class ProxyListTest extends TestSupport {

    private final MainUI ui = MainUI.getMainUI();

    private void useTestPages() {
        MainUI.db.setHttpTestPage("http://www.example.test/t.html");
        MainUI.db.setHttpTestPageTitle("Test Page");
        MainUI.db.setSslTestPage("https://www.example.test/");
        MainUI.db.setSslTestPageTitle("Test Page");
    }

    private Object tableCell(int row, int column) throws Exception {
        logText();
        return ui.proxyTableModel.getValueAt(row, column);
    }

    /**
     * The list's toString: "[a, b]", with each proxy in its colon-joined form.
     */
    private String proxiesText() {
        return MainUI.db.getProxylist().toString();
    }

    @Test
    public void downloadFillsTableAndQuickVerifiesNewProxies() throws Exception {
        useTestPages();
        int working = upstreamProxy("127.0.0.1", "p");
        int page = serve("127.0.0.1", line -> ok("<table><tr><td>127.0.0.3:99</td></tr>\n<tr><td>127.0.0.1:" + working
                + "</td><td>HTTP</td></tr></table>"));
        // The default pages are removed so only the local page is downloaded.
        while (MainUI.db.getProxypageArray().length > 0) {
            MainUI.db.deleteOneFromProxypage(0);
        }
        MainUI.db.addToProxypage(new String[]{"支持", "http://127.0.0.1:" + page + "/list.html"});
        int mark = logText().length();
        ui.downloadProxies();
        assertTrue(logText().indexOf("共下载到2个代理。", mark) > -1);
        assertEquals(2, ui.proxyTableModel.getRowCount());
        // After the download's quick verification and sort, the working proxy is first with a
        // positive speed, and the dead one is 无效 with 超时.
        assertEquals("有效-SSL", tableCell(0, 0));
        assertEquals("127.0.0.1", tableCell(0, 1));
        assertTrue(Double.parseDouble((String) tableCell(0, 3)) > 0);
        assertEquals("无效", tableCell(1, 0));
        assertEquals("超时", tableCell(1, 3));
    }

    @Test
    public void downloadThroughSetProxyEndsWithPageAndFindsShortAddresses() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Like an HTTP/1.1 proxy, it keeps the connection open unless the request asks to close it.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line, request = "";
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    request += line.toLowerCase() + "\n";
                }
                // The page holds three forms: ip:port in one cell, ip and port in separate cells,
                // and ip:port inside free text.
                s.getOutputStream().write(ok("<td>1.2.3.4:80</td><td>5.6.7.8</td><td>3128</td>\n<p>x 9.9.9.9:8080, y"));
                // Reads until the client closes the connection, so the download must end on the
                // page itself and not on end of stream.
                while (!request.contains("connection: close") && in.read() != -1) {
                }
            } catch (IOException e) {
            }
        }).start();
        // Downloading with a proxy uses the address in downloadProxyField, which points at the
        // server above.
        MainUI.db.setDownWithProxy(true);
        ui.downloadProxyField.setText("127.0.0.1:" + server.getLocalPort());
        int mark = logText().length();
        new GetHttp("http://list.test/p.html").downloadProxy();
        waitForLog("从http://list.test/p.html下载到3个代理。", mark);
        String found = "";
        for (ProxyServer ps : MainUI.db.getProxylist()) {
            found += ps.getIp() + ":" + ps.getPort() + " ";
        }
        assertEquals("1.2.3.4:80 5.6.7.8:3128 9.9.9.9:8080 ", found);
    }

    @Test
    public void fullVerificationSortsAndSaves() throws Exception {
        useTestPages();
        addProxy("127.0.0.3:99:未知:未知:测试:未知");
        addProxy("127.0.0.1:" + upstreamProxy("127.0.0.1", "p") + ":未知:未知:测试:未知");
        int mark = logText().length();
        // Full verification of one dead and one working proxy. Afterwards the file on disk must
        // match the sorted list in memory, since verifyProxies saves after sorting.
        ui.verifyProxies(new int[]{0, 1}, false);
        assertTrue(logText().indexOf("验证完毕：共2个代理，有效的1个，其中支持SSL的0个。", mark) > -1);
        assertEquals("有效", tableCell(0, 0));
        assertTrue(Double.parseDouble((String) tableCell(0, 3)) > 0);
        assertEquals("无效", tableCell(1, 0));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
            assertEquals(proxiesText(), ((dbdotdat) in.readObject()).getProxylist().toString());
        }
    }

    @Test
    public void exportedFileImportsAgain() throws Exception {
        addProxy("127.0.0.1:8080:有效:12.5:中国:是");
        addProxy("127.0.0.2:3128:无效:超时:美国:未知");
        String before = proxiesText();
        File file = File.createTempFile("proxies", ".txt");
        // Export, clear and import must give back the same list in the same order, with no rows
        // filtered.
        ui.exportProxies(file);
        ui.clearProxies();
        int mark = logText().length();
        ui.importProxies(file);
        waitForLog("导入了2个代理，过滤了0个重复代理及排除国家代理。", mark);
        assertEquals(before, proxiesText());
        assertEquals("127.0.0.2", tableCell(1, 1));
    }

    @Test
    public void freeFormImportSkipsLinesWithoutProxyAndCountsRepeats() throws Exception {
        File file = File.createTempFile("proxies", ".txt");
        Files.write(file.toPath(), "127.0.0.1:8080 HTTP 中国\r\nno proxy here\n127.0.0.2\t3128\tanon\n127.0.0.1 8081\n"
                .getBytes(StandardCharsets.UTF_8));
        int mark = logText().length();
        ui.importProxies(file);
        waitForLog("导入了3个代理，过滤了1个重复代理及排除国家代理。", mark);
        assertEquals("[127.0.0.1:8080:未知:未知:未知:未知, 127.0.0.2:3128:未知:未知:未知:未知]", proxiesText());
    }

    @Test
    public void deleteRemovesSelectedRowsAndClearEmptiesTable() throws Exception {
        for (int i = 1; i <= 3; i++) {
            addProxy("127.0.0." + i + ":80:未知:未知:测试:未知");
        }
        ui.refreshProxyListTable();
        // The rows are selected on the event thread and the call waits until it has run, so the
        // selection is set before the delete.
        SwingUtilities.invokeAndWait(() -> {
            ui.proxyTable.setRowSelectionInterval(0, 0);
            ui.proxyTable.addRowSelectionInterval(2, 2);
        });
        // Rows 0 and 2 are removed, leaving only the middle proxy.
        ui.deleteSelectedProxies();
        assertEquals("[127.0.0.2:80:未知:未知:测试:未知]", proxiesText());
        assertEquals("127.0.0.2", tableCell(0, 1));
        ui.clearProxies();
        assertEquals(0, MainUI.db.getAllProxyCount());
        logText();
        assertEquals(0, ui.proxyTableModel.getRowCount());
    }

    @Test
    public void startUpVerifiesThenDownloads() throws Exception {
        useTestPages();
        addProxy("127.0.0.1:" + upstreamProxy("127.0.0.1", "p") + ":未知:未知:测试:未知");
        // With no proxy pages, startUp's download finds 0 proxies after the earlier verification
        // has marked the proxy 有效-SSL.
        while (MainUI.db.getProxypageArray().length > 0) {
            MainUI.db.deleteOneFromProxypage(0);
        }
        MainUI.db.setTestProxyWhenStart(true);
        int mark = logText().length();
        ui.startUp();
        assertEquals("有效-SSL", MainUI.db.getOneFromProxylist(0).getStatus());
        assertTrue(logText().indexOf("共下载到0个代理。", mark) > -1);
    }

    @Test
    public void gzipListImportsThroughJvmHttpProxy() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("127.0.0.1:8080\n127.0.0.2:3128 # second\n".getBytes(StandardCharsets.UTF_8));
        }
        // The server records the first request line and answers with the gzip body.
        String[] requested = new String[1];
        int port = serve("127.0.0.1", line -> {
            requested[0] = line;
            return ok(gz.toByteArray());
        });
        // GetHttp.main is made to connect through the JVM-wide HTTP proxy properties. They are
        // cleared in finally so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port + "");
        int mark = logText().length();
        try {
            GetHttp.main(new String[0]);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        waitForLog("导入了2个代理", mark);
        // Through a proxy, the request line carries the full URL; the "# second" suffix does not
        // stop the second proxy from importing.
        assertEquals("GET http://www.proxyrss.com/proxylists/all.gz HTTP/1.1", requested[0]);
        assertEquals(2, MainUI.db.getAllProxyCount());
    }
}
