/*
 * Keeps the application's persisted state: the proxy list, proxy source pages, the country-code
 * map with per-country IP segments, and the tuning options, all written out as one serialized
 * object. initdb builds a default instance from countrycode.txt and writes it to HpsProxy.dat.
 * Proxies enter through addToProxylist, which ImportProxies also uses. getNextProxy hands them out
 * by switchProxyMethod, and the round-robin and random pickers share the index cursor. Methods
 * that add to, sort, update or select from the proxy list are synchronized on this instance so
 * they do not interleave.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class dbdotdat implements Serializable {

    public static String exportKeyword = "ip:port:status:responseTime:country:anonymity";
    private static Logger log = Logger.getLogger(dbdotdat.class);
    /**
     * code_country must be filled before the loop below, which gives every code an empty segment
     * list; addIpSegmentByCode relies on that list existing. The object is written only after all
     * defaults are set.
     */
    public static dbdotdat initdb() throws FileNotFoundException, IOException {
        dbdotdat db = new dbdotdat();
        db.addToProxypage(new String[]{"支持", "http://www.cybersyndrome.net/plr.html"});
        db.addToProxypage(new String[]{"支持", "http://www.cybersyndrome.net/pld.html"});
        db.addToProxypage(new String[]{"支持", "http://www.cybersyndrome.net/pla.html"});
        db.setPort("808");
        db.setTestProxyWhenStart(false);
        db.setAutoDownloadVerifyProxy(true);
        FileInputStream fis = new FileInputStream("countrycode.txt");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Each line is read as country:code, and only the first two fields are used. Lines
                // with fewer than two fields are skipped. A repeated code overwrites the earlier
                // country but keeps its first position in the LinkedHashMap.
                String[] tmp = line.split(":");
                if (tmp.length > 1) {
                    String country = tmp[0];
                    String code = tmp[1];
                    db.addCode_country(code, country);
                }
            }
        }
        Iterator<String> it = db.code_country.keySet().iterator();
        while (it.hasNext()) {
            db.code_iprange.put(it.next(), new ArrayList());
        }
        db.setItemIndex(6);
        FileOutputStream fos = new FileOutputStream("HpsProxy.dat");
        // Serialization throws NotSerializableException unless every object reachable from the
        // fields, ProxyServer entries included, is serializable.
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(db);
        oos.close();
        return db;
    }

    public static void main(String[] args) throws IOException {
        initdb();
    }
    private int allowMaxThreadCountPerProxy = 3;
    private boolean autoDownloadVerifyProxy = true;
    private boolean checkAnonOfProxy = false;
    /**
     * Country code to country name, in file order; getAllCountryName returns the names in that
     * order.
     */
    private LinkedHashMap<String, String> code_country = new LinkedHashMap<String, String>();
    /**
     * Country code to its list of IP segment strings; initdb and clearWorldIpData keep one list
     * per known code.
     */
    private LinkedHashMap<String, ArrayList<String>> code_iprange = new LinkedHashMap<String, ArrayList<String>>();
    private boolean downWithProxy = false;
    private ArrayList<String> dtwip = new ArrayList<String>();
    private String httpTestPage = null;
    private String httpTestPageTitle = null;
    /**
     * Position last returned by getProxyCircle or getProxyRandomForward; round robin continues
     * from it.
     */
    private int index;
    private LinkedList<String> ipofchina = new LinkedList<String>();
    private boolean isAlwaysOnTop = false;
    private int itemIndex = 1;
    private long lastDownPrxoyTime = 0;
    /**
     * Size of the front window of the list used when useFrontProxy is on.
     */
    private int limitFastestProxyCount = 10;
    private byte maxConnFailTimes = 3;
    private int port;
    private LinkedList<ProxyServer> proxylist = new LinkedList<ProxyServer>();
    private LinkedList<String[]> proxypage = new LinkedList<String[]>();
    private ArrayList<String> redCountry = new ArrayList<String>();
    private String sslTestPage = null;
    private String sslTestPageTitle = null;
    /**
     * 1 selects the first fit in list order, 2 selects by weighted random, and any other value
     * selects round robin.
     */
    private int switchProxyMethod = 1;
    private boolean testProxyWhenStart = false;
    private int testThread = 20;
    private String timeOfDtwip = "";
    private String timeOfIpData = "";
    private boolean trackFailTimes = true;
    private boolean useFrontProxy = false;
    private boolean useOnlyAnonProxy = false;
    private String userDefinedProxy = "";

    public void addCode_country(String code, String country) {
        code_country.put(code, country);
    }

    public void addCode_ipData(String code, ArrayList al) {
        code_iprange.put(code, al);
    }

    public void addDongtaiwangIP(String ipstr) {
        dtwip.add(ipstr);
    }

    /**
     * The code must already be a key, or al is null and add throws NullPointerException. The list
     * is changed in place, so the put stores the same list again.
     */
    public void addIpSegmentByCode(String code, String ipsegment) {
        ArrayList<String> al = code_iprange.get(code);
        al.add(ipsegment);
        code_iprange.put(code, al);
    }

    public void addRedCountry(String country) {
        redCountry.add(country);
    }

    public void addToIpofchina(String s) {
        ipofchina.add(s);
    }

    /**
     * The country check runs before the duplicate scan, and both cases return false, so callers
     * cannot tell them apart. Duplicates are judged by IP only, so the same IP with another port
     * is rejected. The scan is linear in the list size.
     */
    public synchronized boolean addToProxylist(ProxyServer proxy) {
        if (WorldIpData.isRedCountry(proxy.getCountry())) {
            return false;
        }
        boolean canAdd = true;
        for (int i = 0; i < proxylist.size(); i++) {
            String tmp = proxylist.get(i).getIp();
            if (tmp.equals(proxy.getIp())) {
                canAdd = false;
                break;
            }
        }
        if (canAdd) {
            proxylist.add(proxy);
        }
        return canAdd;
    }

    public void addToProxypage(String[] s) {
        proxypage.add(s);
    }

    public void clearDongtaiwangIP() {
        dtwip.clear();
    }

    public void clearProxylist() {
        proxylist.clear();
    }

    /**
     * Keys are kept and each gets a fresh empty list. Putting an existing key into an
     * insertion-ordered LinkedHashMap is not a structural change, so the key iterator is not
     * invalidated.
     */
    public void clearWorldIpData() {
        Iterator<String> it = code_iprange.keySet().iterator();
        while (it.hasNext()) {
            code_iprange.put(it.next(), new ArrayList<String>());
        }
    }

    public void deleteAllFromIpofchina() {
        ipofchina.clear();
    }

    public void deleteOneFromProxylist(int index) {
        proxylist.remove(index);
    }

    public void deleteOneFromProxypage(int index) {
        proxypage.remove(index);
    }

    public Object[] getAllCountryName() {
        return code_country.values().toArray();
    }

    public String[] getAllFromIpofchina() {
        Object[] tmp = ipofchina.toArray();
        String[] strArray = new String[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            strArray[i] = (String) tmp[i];
        }
        return strArray;
    }

    public int getAllowMaxThreadCountPerProxy() {
        return allowMaxThreadCountPerProxy;
    }

    public int getAllProxyCount() {
        return proxylist.size();
    }

    /**
     * Matches by substring, so a status of 有效-SSL is counted here as well as by
     * getAvailableSSLProxyCount, which needs an exact match.
     */
    public int getAvailableProxyCount() {
        Iterator<ProxyServer> it = proxylist.iterator();
        int proxyCount = 0;
        while (it.hasNext()) {
            ProxyServer ps = it.next();
            if (ps.getStatus().indexOf("有效") > -1) {
                proxyCount++;
            }
        }
        return proxyCount;
    }

    public int getAvailableSSLProxyCount() {
        Iterator<ProxyServer> it = proxylist.iterator();
        int sslProxyCount = 0;
        while (it.hasNext()) {
            ProxyServer ps = it.next();
            if (ps.getStatus().equals("有效-SSL")) {
                sslProxyCount++;
            }
        }
        return sslProxyCount;
    }

    public String getCountryNameByCode(String code) {
        return code_country.get(code);
    }

    public ArrayList<String> getDongtaiwangIp() {
        return dtwip;
    }

    public String getHttpTestPage() {
        return httpTestPage;
    }

    public String getHttpTestPageTitle() {
        return httpTestPageTitle;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public long getLastDownPrxoyTime() {
        return lastDownPrxoyTime;
    }

    public int getLimitFastestProxyCount() {
        return limitFastestProxyCount;
    }

    public byte getMaxConnFailTimes() {
        return maxConnFailTimes;
    }

    /**
     * Walks the list in its current order and returns the first entry whose status contains the
     * given text and whose concurrent thread count is below the per-proxy cap. When
     * useOnlyAnonProxy is on, the entry's anonymity must also equal 是. Passing 有效 also accepts
     * 有效-SSL entries. Returns null when nothing qualifies.
     */
    public synchronized ProxyServer getNextFastestAvailablePrxoy(String status) {
        ProxyServer ps = null;
        Iterator<ProxyServer> it = proxylist.iterator();
        while (it.hasNext()) {
            ps = it.next();
            if (ps.getStatus().indexOf(status) > -1) {
                if (ps.getConcurrentUseThreadCount() < getAllowMaxThreadCountPerProxy()) {
                    if (isUseOnlyAnonProxy()&&!ps.getAnonymity().equals("是")) {
                        continue;
                    }
                    return ps;
                }
            }
        }
        return null;
    }

    /**
     * Method 1 delegates to the first-fit scan. Other methods make up to cycleCount draws: the
     * full list size, or in front mode the window limit, tripled for random picking because random
     * draws repeat. For example, a limit of 10 gives 30 draws. Returns null when no draw passes
     * the status, SSL and anonymity checks.
     */
    public synchronized ProxyServer getNextProxy(boolean onlySSL) {
        if (getSwitchProxyMethod() == 1) {
            return getNextFastestAvailablePrxoy(onlySSL ? "有效-SSL" : "有效");
        } else {
            ProxyServer ps = null;
            int i = 0;
            int cycleCount = 0;
            // In front mode cycleCount is at least the limit even when the list is empty, so the
            // draw methods then need a non-empty list.
            if (isUseFrontProxy()) {
                cycleCount = getLimitFastestProxyCount();
                if (getSwitchProxyMethod() == 2) {
                    cycleCount *= 3;
                }
            } else {
                cycleCount = getAllProxyCount();
            }
            while (ps == null && i < cycleCount) {
                i++;
                if (getSwitchProxyMethod() == 2) {
                    ps = getProxyRandomForward();
                } else {
                    ps = getProxyCircle();
                }
                // Assigning ps = null keeps the while loop running; continue goes straight back to
                // its condition.
                if (ps.getStatus().contains("有效")) {
                    if (onlySSL && !ps.getStatus().equals("有效-SSL")) {
                        ps = null;
                        continue;
                    }
                    if (isUseOnlyAnonProxy()&&!ps.getAnonymity().equals("是")) {
                        ps = null;
                        continue;
                    }
                } else {
                    ps = null;
                }
            }
            return ps;
        }
    }

    public ProxyServer getOneFromProxylist(int index) {
        return proxylist.get(index);
    }

    public String[] getOneFromProxypage(int index) {
        return proxypage.get(index);
    }

    public int getPort() {
        return port;
    }

    /**
     * Requires a non-empty list, because a size of 0 makes the modulo throw ArithmeticException.
     * In the front window, a limit of 10 cycles over indexes 0..9, the same entries that
     * getProxyRandomForward picks from.
     */
    public ProxyServer getProxyCircle() {
        // The window applies only when it is smaller than the list. For example, with 5 proxies
        // and a limit of 10, the index wraps at 5.
        if (isUseFrontProxy() && getLimitFastestProxyCount() < proxylist.size()) {
            index = (index + 1) % getLimitFastestProxyCount();
        } else {
            index = (index + 1) % proxylist.size();
        }
        return proxylist.get(index);
    }

    public LinkedList<ProxyServer> getProxylist() {
        return proxylist;
    }

    /**
     * Rows use the column order status, ip, port, response time, country, anonymity, the same
     * order as the rows built in ImportProxies.
     */
    public Object[][] getProxylistArray() {
        Object[][] o = new Object[proxylist.size()][];
        for (int i = 0; i < o.length; i++) {
            ProxyServer ps = proxylist.get(i);
            o[i] = new Object[6];
            o[i][0] = ps.getStatus();
            o[i][1] = ps.getIp();
            o[i][2] = ps.getPort();
            o[i][3] = ps.getResponseTime();
            o[i][4] = ps.getCountry();
            o[i][5] = ps.getAnonymity();
        }
        return o;
    }

    /**
     * Each row is the String[] stored in proxypage, not a copy, so changing a returned row changes
     * the stored page.
     */
    public Object[][] getProxypageArray() {
        Object[] tmp = proxypage.toArray();
        Object[][] o = new Object[tmp.length][];
        for (int i = 0; i < tmp.length; i++) {
            o[i] = (Object[]) tmp[i];
        }
        return o;
    }

    public ProxyServer getProxyRandomForward() {
        // The weighted pick favours lower indexes within the window, or within the whole list when
        // the window is not smaller.
        if (isUseFrontProxy() && getLimitFastestProxyCount() < proxylist.size()) {
            index = random(getLimitFastestProxyCount());
        } else {
            index = random(proxylist.size());
        }
        return proxylist.get(index);
    }

    public Object[] getRedCountry() {
        return redCountry.toArray();
    }

    public String getSslTestPage() {
        return sslTestPage;
    }

    public String getSslTestPageTitle() {
        return sslTestPageTitle;
    }

    public int getSwitchProxyMethod() {
        return switchProxyMethod;
    }

    public boolean getTestProxyWhenStart() {
        return testProxyWhenStart;
    }

    public int getTestThread() {
        return testThread;
    }

    public String getTimeOfDongtaiwangIP() {
        return timeOfDtwip;
    }

    public String getTimeOfIpData() {
        return timeOfIpData;
    }

    /**
     * The first pass counts exact 未知 statuses so the result array can be sized exactly; the second
     * pass fills it with list positions.
     */
    public int[] getUnknownIndexes() {
        int unknownCount = 0;
        for (int i = 0; i < proxylist.size(); i++) {
            ProxyServer ps = proxylist.get(i);
            if (ps.getStatus().equals("未知")) {
                unknownCount++;
            }
        }
        int[] indexes = new int[unknownCount];
        int uni = 0;
        for (int i = 0; i < proxylist.size(); i++) {
            ProxyServer ps = proxylist.get(i);
            if (ps.getStatus().equals("未知")) {
                indexes[uni++] = i;
            }
        }
        return indexes;
    }

    public String getUserDefinedProxy() {
        return userDefinedProxy;
    }

    public LinkedHashMap getWorldIpData() {
        return code_iprange;
    }

    public synchronized void importProxies(String proxiesTxt) {
        MainUI.getMainUI().writeLog("开始导入代理，请稍候...");
        new ImportProxies(proxiesTxt).start();
    }

    public boolean isAlwaysOnTop() {
        return isAlwaysOnTop;
    }

    public boolean isAutoDownloadVerifyProxy() {
        return autoDownloadVerifyProxy;
    }

    public boolean isCheckAnonOfProxy() {
        return checkAnonOfProxy;
    }

    public boolean isDownWithProxy() {
        return downWithProxy;
    }

    public boolean isTrackFailTimes() {
        return trackFailTimes;
    }

    public boolean isUseFrontProxy() {
        return useFrontProxy;
    }

    public boolean isUseOnlyAnonProxy() {
        return useOnlyAnonProxy;
    }

    // Weighted random index in [0, max): lower indexes are picked more often.
    public int random(int max) {
        // r is drawn from [0, max(max+1)/2), the sum of weights max, max-1, ..., 1. For max 3 the
        // total is 6 and r is 0 to 5. Running sums are 3, 5 and 6, so r 0 to 2 gives 0, r 3 to 4
        // gives 1 and r 5 gives 2, with odds 3/6, 2/6 and 1/6. For max 0 the loop does not run and
        // the result is -1.
        int r = (int) (Math.random() * (1 + max) * max / 2);
        int sum = 0;
        for (int i = 0; i < max; i++) {
            sum += (max - i);
            if (r < sum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The parameter is an Object, so this is ArrayList.remove(Object): it removes the first equal
     * element and reports whether one was found, rather than removing by position.
     */
    public boolean removeRedCountry(Object index) {
        return redCountry.remove(index);
    }

    public void setAllowMaxThreadCountPerProxy(int allowMaxThreadCountPerProxy) {
        this.allowMaxThreadCountPerProxy = allowMaxThreadCountPerProxy;
    }

    public void setAlwaysOnTop(boolean isAlwaysOnTop) {
        this.isAlwaysOnTop = isAlwaysOnTop;
    }

    public void setAutoDownloadVerifyProxy(boolean autoDownloadVerifyProxy) {
        this.autoDownloadVerifyProxy = autoDownloadVerifyProxy;
    }

    public void setCheckAnonOfProxy(boolean checkAnonOfProxy) {
        this.checkAnonOfProxy = checkAnonOfProxy;
    }

    public void setDownWithProxy(boolean downWithProxy) {
        this.downWithProxy = downWithProxy;
    }

    public void setHttpTestPage(String httpTestPage) {
        this.httpTestPage = httpTestPage;
    }

    public void setHttpTestPageTitle(String httpTestPageTitle) {
        this.httpTestPageTitle = httpTestPageTitle;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setLastDownPrxoyTime(long lastDownPrxoyTime) {
        this.lastDownPrxoyTime = lastDownPrxoyTime;
    }

    /**
     * Integer.decode also takes hex (0x1F) and leading-zero octal, so "010" gives 8. On bad or
     * null input the old value stays and a warning dialog appears.
     */
    public void setLimitFastestProxyCount(String num) {
        try {
            limitFastestProxyCount = Integer.decode(num);
        } catch (Exception e) {
            log.debug("",e);
            JOptionPane.showMessageDialog(MainUI.getMainUI(),
                    "数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void setMaxConnFailTimes(byte maxConnFailTimes) {
        this.maxConnFailTimes = maxConnFailTimes;
    }

    /**
     * Decoded the same way, so "808" from initdb is decimal 808. On failure the previous port is
     * kept.
     */
    public void setPort(String port) {
        try {
            this.port = Integer.decode(port);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(MainUI.getMainUI(),
                    "端口数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void setProxylist(int index, String[] s) {
        proxylist.set(index, new ProxyServer(s));
    }

    /**
     * Swaps the list object itself. Synchronized methods lock this instance, not the list, so a
     * caller holding the old list keeps a separate copy.
     */
    public void setProxylist(LinkedList<ProxyServer> proxylist) {
        this.proxylist = proxylist;
    }

    public synchronized void setProxyPage(int row, String[] s) {
        proxypage.set(row, s);
    }

    public void setSslTestPage(String sslTestPage) {
        this.sslTestPage = sslTestPage;
    }

    public void setSslTestPageTitle(String sslTestPageTitle) {
        this.sslTestPageTitle = sslTestPageTitle;
    }

    public void setSwitchProxyMethod(int switchProxyMethod) {
        this.switchProxyMethod = switchProxyMethod;
    }

    public void setTestProxyWhenStart(boolean b) {
        testProxyWhenStart = b;
    }

    public void setTestThread(String threadCount) {
        try {
            testThread = Integer.decode(threadCount);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(MainUI.getMainUI(), "线程数不可识别！", "提示",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    public void setTimeOfDongtaiwangIP(String time) {
        this.timeOfDtwip = time;
    }

    public void setTimeOfIpData(String s) {
        this.timeOfIpData = s;
    }

    public void setTrackFailTimes(boolean trackFailTimes) {
        this.trackFailTimes = trackFailTimes;
    }

    public void setUseFrontProxy(boolean b) {
        useFrontProxy = b;
    }

    public void setUseOnlyAnonProxy(boolean useOnlyAnonProxy) {
        this.useOnlyAnonProxy = useOnlyAnonProxy;
    }

    public void setUserDefinedProxy(String userDefinedProxy) {
        this.userDefinedProxy = userDefinedProxy;
    }

    /**
     * Synchronized so that sorting cannot interleave with adds or selections on the same list.
     */
    public synchronized void sortProxylist() {
        Collections.sort(proxylist, new ProxyComparator());
        log.debug("proxy list count:" + proxylist.size());
    }

    public synchronized void updateProxySpeed() {
        DecimalFormat df = new DecimalFormat("#.###");
        for (int i = 0; i < proxylist.size(); i++) {
            ProxyServer ps = proxylist.get(i);
            long useTime = ps.getUseTime();
            // Bytes per millisecond are scaled to kilobytes per second. For example, 2048 bytes in
            // 1000 ms gives 2048*1000/1000/1024 = 2, stored as "2". With useTime 0 the double
            // division yields Infinity or NaN rather than throwing, and the check below discards
            // it.
            double speed = ps.getDownByte() * 1000.0 / useTime / 1024;
            if (useTime > 0 && ps.isValid()) {
                ps.setResponseTime(df.format(speed));
            }
        }
    }

    /**
     * Runs the import on its own thread, so importProxies returns at once; entries still pass
     * through the synchronized addToProxylist.
     */
    class ImportProxies extends Thread {

        String proxiesTxt;

        public ImportProxies(String proxiesTxt) {
            this.proxiesTxt = proxiesTxt;
        }

        public void run() {
            // Text made only of newlines splits into an empty array, so no rows are read and only
            // the final log line is written.
            String[] tmp = proxiesTxt.split("\\n");
            int count = 0;
            int repeatCount = 0;
            if (tmp.length > 0) {
                boolean isExportFromMe = proxiesTxt.startsWith(exportKeyword);
                for (int i = 0; i < tmp.length; i++) {
                    // Refreshes the table every 20 lines so progress shows during long imports;
                    // the refresh after the loop picks up the rest.
                    if (i > 1 && i % 20 == 0) {
                        MainUI.getMainUI().refreshProxyListTable();
                    }
                    if (!isExportFromMe) {
                        String textLine = IPFilter.formatStrToipandport(tmp[i]);
                        if (textLine != null) {
                            String[] ipandPort = IPFilter.splitIPandPort(textLine);
                            if (ipandPort != null) {
                                // Lines from other sources carry only IP and port, so every other
                                // column starts as 未知 until the proxy is tested.
                                String[] rowData = {"未知", ipandPort[0], ipandPort[1].trim(), "未知", "未知", "未知"};
                                ProxyServer ps = new ProxyServer(rowData);
                                // count includes rejected entries, so the logged import total also
                                // includes the filtered ones.
                                if (!addToProxylist(ps)) {
                                    repeatCount++;
                                }
                                count++;
                            }
                        }
                    } else if (i != 0) {
                        ProxyServer ps = new ProxyServer(tmp[i]);
                        if (!addToProxylist(ps)) {
                            repeatCount++;
                        }
                        count++;
                    }
                }
                MainUI.getMainUI().refreshProxyListTable();
            }
            MainUI.getMainUI().writeLog("导入了" + count + "个代理，" + "过滤了"
                    + repeatCount + "个重复代理及排除国家代理。");
        }
    }
}
