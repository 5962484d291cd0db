/*
 * Checks the db state created at startup, IP-to-country lookup, each IPFilter pattern against
 * lines that should and should not match, and the proxy order from ProxyComparator and
 * db.sortProxylist. Rows reach the shared MainUI.db through TestSupport's addProxy, whose returned
 * ProxyServer is then changed directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The settings file, the country lookup, IPFilter's rules and the order of the proxy list. */
public class DataTest extends TestSupport {

    @Test
    public void initdbReadsCountryCodesAndWritesSettings() {
        // Expects initdb defaults: 249 country names, port 808, three proxy pages, and a non-empty
        // HpsProxy.dat already on disk.
        assertEquals("中国", MainUI.db.getCountryNameByCode("CN"));
        assertEquals("美国", MainUI.db.getCountryNameByCode("US"));
        assertEquals(249, MainUI.db.getAllCountryName().length);
        assertEquals(808, MainUI.db.getPort());
        assertEquals(3, MainUI.db.getProxypageArray().length);
        assertTrue(new File("HpsProxy.dat").length() > 0);
    }

    @Test
    public void countryIsLookedUpThroughGeoIpAndCountryCodes() {
        assertEquals("美国", WorldIpData.getCountryNameByIp("8.8.8.8"));
        // A loopback address has no country and gives 未知.
        assertEquals("未知", WorldIpData.getCountryNameByIp("127.0.0.1"));
        // A proxy whose country is 未知 gets it filled in from its IP, while a given country is kept
        // as is.
        assertEquals("美国", new ProxyServer(new String[]{"未知", "8.8.8.8", "80", "未知", "未知", "未知"}).getCountry());
        assertEquals("中国", new ProxyServer(new String[]{"未知", "8.8.8.8", "80", "未知", "中国", "未知"}).getCountry());
    }

    @Test
    public void ipFilterFindsProxiesOnGoodLinesAndNothingOnBadOnes() {
        assertArrayEquals(new String[]{"127.0.0.1", "8580"}, IPFilter.splitIPandPort("127.0.0.1:8580"));
        assertArrayEquals(new String[]{"localhost", "8580"}, IPFilter.splitIPandPort(" localhost:8580 "));
        assertNull(IPFilter.splitIPandPort(null));
        assertNull(IPFilter.splitIPandPort("127.0.0.1"));
        assertNull(IPFilter.splitIPandPort("127.0.0.1:80a"));

        assertArrayEquals(new String[]{"1.2.3.4:80", "10.0.0.1:3128"},
                IPFilter.findIPandPort("1.2.3.4:80,x 10.0.0.1:3128, 1.2.3.4: 80, 1.2.3.4:8"));
        // Three groups, five groups and a six-digit port all fail, and no match at all gives null.
        assertNull(IPFilter.findIPandPort("1.2.3:80 11.2.3.4.5:80 1.2.3.4:123456"));

        assertTrue(IPFilter.haveIP("<td>192.168.100.1</td>"));
        assertFalse(IPFilter.haveIP("version 1.2.3 and 1.2.3.4.5"));

        assertArrayEquals(new String[]{"1.2.3.4:8080", "5.6.7.8:3128"},
                IPFilter.findIp_Port("1.2.3.4   8080 | 5.6.7.8</td><td>3128</td>"));
        // After the space, "10" is followed by a dot, so the port pattern rejects it.
        assertNull(IPFilter.findIp_Port("1.2.3.4 10.0.0.1"));

        assertArrayEquals(new String[]{"1.2.3.4:8080"}, IPFilter.findInTwoLine("<td>1.2.3.4</td>", "<td>8080</td><td>80</td>"));
        // Every number in the second line is a single digit next to a dot, so no port is found.
        assertNull(IPFilter.findInTwoLine("<td>1.2.3.4</td>", "<td>5.6.7.8</td>"));
        assertNull(IPFilter.findInTwoLine("<td>host</td>", "<td>8080</td>"));

        assertEquals("1.2.3.4", IPFilter.getIpInaLine("Current IP Address: 1.2.3.4</body>"));
        assertNull(IPFilter.getIpInaLine("Current IP Address: unknown"));

        assertEquals("1.2.3.4:8080", IPFilter.formatStrToipandport("1.2.3.4:8080 HTTP 中国"));
        assertEquals("1.2.3.4:8080", IPFilter.formatStrToipandport("1.2.3.4\t8080\tanon"));
        assertEquals("1.2.3.4:8080", IPFilter.formatStrToipandport("1.2.3.4  8080"));
        assertNull(IPFilter.formatStrToipandport("1.2.3.4 HTTP 8080"));
        assertNull(IPFilter.formatStrToipandport("no proxy here"));
    }

    /**
     * Builds a row in the order ip, port 80, status, speed, country 测试, anonymity 是.
     */
    private static ProxyServer proxy(String ip, String status, String speed) {
        return new ProxyServer(ip + ":80:" + status + ":" + speed + ":测试:是");
    }

    private static String ips(List<ProxyServer> list) {
        StringBuilder sb = new StringBuilder();
        for (ProxyServer ps : list) {
            sb.append(ps.getIp()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void comparatorPutsFastestWorkingFirstThenUnknownThenRest() {
        // Expected order: 有效-SSL at 10 comes before 有效 at 2.5. 有效 with speed 未知 parses as 0 and is
        // last among working rows, followed by 未知. 无效 and 检测... both rank 2 with speed 0, so the
        // stable Collections.sort keeps their input order.
        List<ProxyServer> list = new ArrayList<ProxyServer>(Arrays.asList(proxy("1.0.0.1", "无效", "超时"),
                proxy("1.0.0.2", "未知", "未知"), proxy("1.0.0.3", "有效", "2.5"), proxy("1.0.0.4", "有效-SSL", "10"),
                proxy("1.0.0.5", "有效", "未知"), proxy("1.0.0.6", "检测...", "检测...")));
        Collections.sort(list, new ProxyComparator());
        assertEquals("1.0.0.4 1.0.0.3 1.0.0.5 1.0.0.2 1.0.0.1 1.0.0.6", ips(list));
    }

    @Test
    public void updateProxySpeedThenSortRanksByMeasuredSpeed() {
        ProxyServer slow = addProxy("1.0.0.1:80:有效:5:测试:是");
        ProxyServer fast = addProxy("1.0.0.2:80:有效:1:测试:是");
        ProxyServer dead = addProxy("1.0.0.3:80:无效:超时:测试:是");
        // Only the working proxy's speed is rewritten from its counters: dead keeps 超时 despite the
        // same bytes and time, and slow keeps 5 because nothing was added to it.
        fast.addDownByte(2048000);
        fast.addUseTime(1000);
        dead.addDownByte(2048000);
        dead.addUseTime(1000);
        MainUI.db.updateProxySpeed();
        MainUI.db.sortProxylist();
        assertEquals("2000", fast.getResponseTime());
        assertEquals("5", slow.getResponseTime());
        assertEquals("超时", dead.getResponseTime());
        assertEquals("1.0.0.2 1.0.0.1 1.0.0.3", ips(MainUI.db.getProxylist()));
    }
}
