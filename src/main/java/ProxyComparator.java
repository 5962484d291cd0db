import java.util.Comparator;

/**
 * Orders the proxy list fastest first: working proxies ("有效", "有效-SSL") by speed falling, then
 * "未知", then the rest.
 */
public class ProxyComparator implements Comparator<ProxyServer> {

    public int compare(ProxyServer p1, ProxyServer p2) {
        int byStatus = rank(p1) - rank(p2);
        return byStatus != 0 ? byStatus : Double.compare(speed(p2), speed(p1));
    }

    private static int rank(ProxyServer ps) {
        if (ps.getStatus().contains("有效")) {
            return 0;
        }
        return ps.getStatus().equals("未知") ? 1 : 2;
    }

    //速度列是KB/s的文字，不是数字的算0
    private static double speed(ProxyServer ps) {
        try {
            return Double.parseDouble(ps.getResponseTime());
        } catch (Exception e) {
            return 0;
        }
    }
}
