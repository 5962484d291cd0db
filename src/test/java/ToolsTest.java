/*
 * Drives the update actions of the 工具 tab against local servers. conf rewrites HpsProxy.conf with
 * the two download URLs before each update, so the code under test fetches from servers started
 * with serve. The IP database test covers a good download, a truncated gzip and a refused port.
 * The DynaWeb IP list tests cover parsing, download through a proxy, an empty URL, and HTTPS with
 * a self-signed certificate. Results are read from the dialog, the log, the labels and MainUI.db.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The 工具 tab: the IP country database and the DynaWeb IP list. */
public class ToolsTest extends TestSupport {

    private final MainUI ui = MainUI.getMainUI();

    /**
     * Only the two URL keys are written, and an empty argument leaves that URL blank.
     */
    private static void conf(String geoIpUrl, String dwipUrl) throws Exception {
        Files.write(Paths.get("HpsProxy.conf"), ("GeoIP_URL=" + geoIpUrl + "\nDWIP_URL=" + dwipUrl + "\n").getBytes());
    }

    @Test
    public void ipDatabaseIsReplacedFromGzipAndFailureGivesButtonsBack() throws Exception {
        // The real database bytes are kept both to serve them gzipped and to restore the file in
        // finally.
        byte[] geoIp = Files.readAllBytes(Paths.get("GeoIP.dat"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(geoIp);
        }
        int port = serve("127.0.0.1", line -> ok(gz.toByteArray()));
        try {
            // With an empty database file, a known address looks up as "未知".
            Files.write(Paths.get("GeoIP.dat"), new byte[0]);
            assertEquals("未知", WorldIpData.getCountryNameByIp("8.8.8.8"));
            conf("http://127.0.0.1:" + port + "/GeoIP.dat.gz", "");
            new WorldIpData().start();
            // closeDialog blocks until the update shows its dialog, so this also waits for the
            // update to finish.
            assertEquals("IP国别数据库更新完毕。", closeDialog());
            assertEquals("美国", WorldIpData.getCountryNameByIp("8.8.8.8"));
            assertTrue(MainUI.db.getTimeOfIpData().length() > 0);
            assertEquals("IP国别数据库更新时间：" + MainUI.db.getTimeOfIpData(), ui.ipDataTimeLabel.getText());

            // Cutting the compressed bytes in half gives a gzip stream that ends mid-way; the
            // update must fail and leave the existing file byte for byte unchanged.
            int broken = serve("127.0.0.1", line -> ok(Arrays.copyOf(gz.toByteArray(), gz.size() / 2)));
            conf("http://127.0.0.1:" + broken + "/GeoIP.dat.gz", "");
            new WorldIpData().start();
            assertTrue(closeDialog().startsWith("更新失败"));
            assertArrayEquals(geoIp, Files.readAllBytes(Paths.get("GeoIP.dat")));

            // Port 1 is expected to refuse the connection.
            conf("http://127.0.0.1:1/GeoIP.dat.gz", "");
            new WorldIpData().start();
            assertTrue(closeDialog().startsWith("更新失败"));
            // After a failure both buttons must be enabled again; this is polled because it can
            // happen after the dialog appears.
            waitFor(() -> ui.ipDataButton.isEnabled() && ui.dongtaiwangIpButton.isEnabled());
            assertEquals("更新", ui.ipDataButton.getText());
        } finally {
            // Restoring the original file keeps later tests supplied with a working database.
            Files.write(Paths.get("GeoIP.dat"), geoIp);
        }
    }

    @Test
    public void dongtaiwangIpListIsStoredAndFailureIsLogged() throws Exception {
        int list = serve("127.0.0.1", line -> ok("# list\n1.2.3.4\nhost 5.6.7.8 x\nnone\n"));
        conf("", "http://127.0.0.1:" + list + "/dwip.txt");
        int mark = logText().length();
        ui.updateDongtaiwangIP();
        waitForLog("动态网IP更新完毕，共2个。", mark);
        assertEquals("[1.2.3.4, 5.6.7.8]", MainUI.db.getDongtaiwangIp().toString());
        assertEquals("动态网IP更新时间：" + MainUI.db.getTimeOfDongtaiwangIP(), ui.dongtaiwangIpTimeLabel.getText());
        waitFor(() -> ui.dongtaiwangIpButton.isEnabled());

        int proxy = serve("127.0.0.1", line -> ok(line.startsWith("GET http://dwip.test/") ? "7.7.7.7\n" : ""));
        MainUI.db.setDownWithProxy(true);
        ui.downloadProxyField.setText("127.0.0.1:" + proxy);
        conf("", "http://dwip.test/list");
        mark = logText().length();
        ui.updateDongtaiwangIP();
        waitForLog("动态网IP更新完毕，共1个。", mark);
        assertEquals("[7.7.7.7]", MainUI.db.getDongtaiwangIp().toString());

        // An empty URL must log a failure, give the buttons back and leave the previous list in
        // place.
        conf("", "");
        mark = logText().length();
        ui.updateDongtaiwangIP();
        waitForLog("动态网IP更新失败", mark);
        waitFor(() -> ui.dongtaiwangIpButton.isEnabled() && ui.ipDataButton.isEnabled());
        assertEquals("[7.7.7.7]", MainUI.db.getDongtaiwangIp().toString());
    }

    @Test
    public void dongtaiwangIpListIsReadOverHttpsWithSelfSignedCertificate() throws Exception {
        // keytool refuses to add an alias that already exists, so the old keystore is removed
        // first.
        Files.deleteIfExists(Paths.get("test.p12"));
        // The running JDK's keytool makes a fresh RSA key pair with a self-signed certificate
        // valid for two days; waitFor blocks until the file is written.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", "test.p12",
                "-storepass", "secret", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "2")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("test.p12")) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side needs only key managers, so the trust managers and random source are
        // left null.
        tls.init(kmf.getKeyManagers(), null, null);
        // serve accepts any ServerSocket, so the TLS socket reuses the same accept loop.
        int port = serve(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")),
                line -> ok("9.8.7.6\n"));
        conf("", "https://127.0.0.1:" + port + "/dwip.txt");
        int mark = logText().length();
        ui.updateDongtaiwangIP();
        // Reaching this message means the client accepted the self-signed certificate.
        waitForLog("动态网IP更新完毕，共1个。", mark);
        assertEquals("[9.8.7.6]", MainUI.db.getDongtaiwangIp().toString());
    }
}
