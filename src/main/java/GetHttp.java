/*
 * Downloads one web page and pulls proxy server entries (host:port) out of it into MainUI.db. The
 * page comes either directly through URLConnection or from a raw GET request written to a
 * configured HTTP proxy socket. The response goes to getProxyFromPage, which may first rewrite it
 * and then runs Swing's HTML parser with this object as the callback. handleText filters each text
 * run, joins a lone host with the next accepted fragment, stores full matches, and buffers the
 * rest for a final scan. Static counters shared by all instances track started, finished and found
 * totals under lock1.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Logger;

/**
 * Per-page parse state lives in instance fields (onlyIP, guize, downbuff), so one instance should
 * parse only one page.
 */
public class GetHttp extends HTMLEditorKit.ParserCallback implements Runnable {

    /**
     * Sum of proxyfound over all instances whose downloadProxy has finished; updated only under
     * lock1.
     */
    public static int allproxyfound = 0;
    /**
     * Counts instances from construction until the end of downloadProxy, not just while a thread
     * is running.
     */
    public static int currentThreadCount = 0;
    private static String ipReg = "[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?";
    //用来控制当前线程数的线程锁
    private static Object lock1 = new Object();
    //常见的代理服务器端口应该包括这几个
    private static final String ports = "80,8080,3128,6588,8000,8888,83,444,3124,1080,7212,3127,8008,443,553,65208";
    //用来快速判断一行文字是否为代理服务器地址
    public static final String proxyReg = "[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?:[0-9]{2,5}";
    /**
     * Two to five digits: "8" fails and "8080" passes; the 65535 limit is not checked.
     */
    private static String portReg = "[0-9]{2,5}";

    //线程已完成的数目
    public static int threadFinished = 0;
    private static Logger log = Logger.getLogger(GetHttp.class);

    /**
     * 打包通过代理访问网页的HTTP请求头，主机名从url中取得。
     *
     * @return String，要发给代理服务器的请求头
     */
    public static String genHttpReqHead(String url, String httpVer) {
        String[] tmp = url.split("/", 4);
        return genHttpReqHead(url, tmp[2], httpVer);
    }

    /**
     * 打包通过代理访问网页的HTTP请求头。
     *
     * @return String，要发给代理服务器的请求头
     */
    public static String genHttpReqHead(String url, String host, String httpVer) {
        // The request line carries the whole absolute URL, which an HTTP proxy needs to know where
        // to forward.
        String request = "GET " + url + " HTTP/" + httpVer + "\r\n";
        request += "Accept: text/html\r\n";
        request += "Accept-Language: zh-cn\r\n";
        request += "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)\r\n";
        request += "Host: " + host + "\r\n";
        // Asking for close lets downloadProxy read until end of stream instead of parsing lengths.
        request += "Connection: close\r\n";
        request += "\r\n\r\n";
        return request;
    }
    /**
     * Fragments that were neither a full host:port nor a lone host, joined by commas, scanned once
     * after parsing ends.
     */
    private StringBuffer downbuff = new StringBuffer();
    /**
     * Substitution rules taken from the page's script line; while null, handleSamair blanks every
     * line.
     */
    private String[] guize = null;
    private boolean isSuccess = false;
    /**
     * Host fragment waiting to be joined with the next accepted fragment in handleText.
     */
    private String onlyIP = null;
    /**
     * Found by this instance; added to allproxyfound once, in downloadProxy's finally block.
     */
    private int proxyfound = 0;
    private String urlstr;

    public GetHttp(String url) {
        // currentThreadCount is shared by concurrent instances, so it is changed only under lock1.
        synchronized (lock1) {
            currentThreadCount++;
        }
        this.urlstr = url;
    }

    private void addProxy2Db(String[] entries) {
        if (entries == null || entries.length < 1) {
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            String[] tempstr = entries[i].split(":");
            String rowdata[] = {"未知", tempstr[0], tempstr[1], "未知", "未知", "未知"};
            MainUI.db.addToProxylist(new ProxyServer(rowdata));
            proxyfound++;
        }
    }

    /**
     * 把urlstr指定的网页打开，把它的内容下载下来，并且分析出它包含的代理服务器数据。
     *
     */
    public void downloadProxy() {
        URL url;
        URLConnection conn;
        InputStream ins = null;
        BufferedReader breader = null;

        Socket socket = null;
        OutputStream os = null;
        BufferedWriter bwriter = null;

        try {
            //如果指定了用来下载代理的代理服务器，就使用它
            if (MainUI.db.isDownWithProxy()) {
                String proxytxt = MainUI.getMainUI().getDownloadProxyIpPort();
                // A null result means the setting is unusable; the early return still passes
                // through finally, so the instance counts as finished.
                String[] ipandPort = IPFilter.splitIPandPort(proxytxt);
                if (ipandPort == null) {
                    MainUI.getMainUI().writeLog("你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理，请检查“选项”中的相关设置。");
                    return;
                }
                try {
                    // Over this raw socket the reply keeps its status line and headers, and they
                    // reach the HTML parser too, which is why handleText skips text containing
                    // "200 OK".
                    socket = new Socket(ipandPort[0], Integer.parseInt(ipandPort[1]));
                    // The request asks the proxy to close the connection after the page, so reading
                    // ends there; a proxy that sends nothing for 30 s ends it by this timeout.
                    socket.setSoTimeout(30000);

                    os = socket.getOutputStream();
                    ins = socket.getInputStream();
                    //提取网页的数据流
                    bwriter = new BufferedWriter(new OutputStreamWriter(os));
                    //向代理服务器发送一个get请求
                    String request = genHttpReqHead(urlstr, "1.1");
                    bwriter.write(request);
                    bwriter.flush();
                } catch (IOException ex) {
                    MainUI.getMainUI().writeLog("从地址" + this.urlstr + "下载代理失败，请检查在“选项/用代理下载代理和更新IP国别数据库”设置处指定的代理:“" + MainUI.getMainUI().getDownloadProxyName() + "”是否可用。");
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            } else {
                //不需要使用代理
                try {
                    url = new URL(this.urlstr);
                    conn = url.openConnection();
                    conn.setConnectTimeout(60000);
                    ins = conn.getInputStream();
                } catch (MalformedURLException e) {
                    MainUI.getMainUI().writeLog("地址" + this.urlstr + "不可识别");
                    return;
                } catch (IOException ex) {
                    MainUI.getMainUI().writeLog("从地址" + this.urlstr + "下载代理失败，请尝试选择“用代理下载代理和更新IP国别数据库”选项，并启动相应破网软件来下载代理。");
                    return;
                }
            }

            // InputStreamReader here uses the platform default charset.
            breader = new BufferedReader(new InputStreamReader(ins));
            if (breader == null) {
                MainUI.getMainUI().writeLog("从地址" + urlstr + "下载代理失败，服务器返回空的输入流");
                return;
            }

            getProxyFromPage(breader);
            // Set only if the whole page parsed without an exception; the summary log in finally
            // depends on it.
            isSuccess = true;

        } catch (SocketTimeoutException e) {
            //读取超时，就认为连接断开了
            return;
        } catch (IOException ex) {
            MainUI.getMainUI().writeLog("从地址" + urlstr + "下载代理失败：" + ex);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            synchronized (lock1) {
                // Both shared counters change in one locked block, so a reader holding lock1 never
                // sees the new total without the finished count.
                allproxyfound += proxyfound;
                threadFinished++;
            }
            if (isSuccess) {
                MainUI.getMainUI().writeLog("从" + urlstr + "下载到" + proxyfound + "个代理。");
            }
            // Close errors are ignored so that the thread count below is always decremented.
            try {
                if (breader != null) {
                    breader.close();
                }
                if (bwriter != null) {
                    bwriter.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }

            //当前的下载线程减少一个
            synchronized (lock1) {
                // Decremented last, so currentThreadCount stays above zero until this download has
                // released its streams.
                currentThreadCount--;
            }

        }
    }

    /**
     * Unlike downloadProxy, this goes through a java.net.Proxy, so HTTP headers are stripped. It
     * logs and returns null on any failure.
     */
    private BufferedReader genProxyListReader(String urlstr) {
        InputStream ins = null;
        URLConnection conn = null;
        URL url = null;
        try {
            url = new URL(urlstr);
        } catch (MalformedURLException e) {
            MainUI.getMainUI().writeLog("地址" + urlstr + "不可识别");
            return null;
        }
        if (MainUI.db.isDownWithProxy()) {
            String[] ipandPort = IPFilter.splitIPandPort(MainUI.getMainUI().getDownloadProxyFieldText());
            if (ipandPort == null) {
                MainUI.getMainUI().writeLog("指定用来下载代理的代理设置不对，不能从网址" + urlstr + "下载代理。");
                return null;
            }
            SocketAddress freegate = new InetSocketAddress(ipandPort[0], Integer.parseInt(ipandPort[1]));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, freegate);
            try {
                conn = url.openConnection(proxy);
                conn.setConnectTimeout(30000);
                ins = conn.getInputStream();
            } catch (IOException ex) {
                MainUI.getMainUI().writeLog("从地址" + urlstr + "下载代理失败，请检查指定的代理是否可用");
                return null;
            }

        } else {
            try {
                conn = url.openConnection();
                conn.setConnectTimeout(30000);
                ins = conn.getInputStream();
            } catch (IOException ex) {
                MainUI.getMainUI().writeLog("从地址" + urlstr + "下载代理失败，请尝试使用代理来下载代理");
                return null;
            }
        }
        return new BufferedReader(new InputStreamReader(ins));
    }

    public int getProxyfound() {
        return proxyfound;
    }

    /**
     * 从访问代理的BufferedReader中取得代理服务器项，并且保存到数据库中。一个代理有两种可能： (1)出现在一行中：
     * IP:端口 或 IP 端口 (2)地址和端口分在两行中
     *
     * @param breader
     * @throws java.io.IOException
     */
    private void getProxyFromLines(BufferedReader breader) throws IOException {
        // Each line is tried three ways: a complete host:port on the line, then a host whose port
        // findIp_Port finds on the same line, then a host paired with the following line.
        dbdotdat db = MainUI.db;
        String info = breader.readLine();
        log.debug("down proxy line:" + info);
        while (info != null) {
            //这一行中就有完整的代理
            String found[] = IPFilter.findIPandPort(info);
            if (found != null) {
                for (int i = 0; i < found.length; i++) {
                    String[] tempstr = found[i].split(":");
                    String rowdata[] = {"未知", tempstr[0], tempstr[1], "未知", "未知", "未知"};
                    db.addToProxylist(new ProxyServer(rowdata));
                    proxyfound++;
                }
            } else if (IPFilter.haveIP(info)) {
                //一行中只有代理的地址部分
                found = IPFilter.findIp_Port(info);
                if (found != null) {
                    //只有一行，就能确定代理
                    for (int i = 0; i < found.length; i++) {
                        String[] tempstr = found[i].split(":");
                        String rowdata[] = {"未知", tempstr[0], tempstr[1], "未知", "未知", "未知"};
                        db.addToProxylist(new ProxyServer(rowdata));
                        proxyfound++;
                    }
                } else {
                    //取下一行
                    String line2 = breader.readLine();
                    if (line2 == null) {
                        // Input ending right after a host line ends the scan.
                        return;
                    }
                    found = IPFilter.findInTwoLine(info, line2);
                    if (found != null) {
                        for (int i = 0; i < found.length; i++) {
                            String[] tempstr = found[i].split(":");
                            String rowdata[] = {"未知", tempstr[0], tempstr[1], "未知", "未知", "未知"};
                            db.addToProxylist(new ProxyServer(rowdata));
                            proxyfound++;
                        }
                    }
                }
            }
            info = breader.readLine();
            log.debug("down proxy line:" + info);
        }
    }

    private void getProxyFromPage(BufferedReader breader) throws IOException {
        // Pages from this site are buffered whole and rewritten line by line before parsing.
        if (this.urlstr.startsWith("http://www.samair.ru")) {
            StringBuffer sBuff = new StringBuffer();
            String line = null;
            while ((line = breader.readLine()) != null) {
                String newline = handleSamair(line);
                sBuff.append(newline).append("\n");
            }
            CharArrayReader cReader = new CharArrayReader(sBuff.toString().toCharArray());
            breader = new BufferedReader(cReader);
        }
        ParserDelegator parser = new ParserDelegator();
        // The third argument ignores charset declarations, so a meta charset tag does not abort
        // the parse. handleText is called synchronously for each text run.
        parser.parse(breader, this, true);

        log.debug("downbuff==" + downbuff);
        // Runs after parse returns, so every leftover fragment is in downbuff.
        String found[] = IPFilter.findIPandPort(this.downbuff.toString());
        if (found != null) {
            addProxy2Db(found);
        }
    }

    /**
     * Independent of any instance: reads the whole decompressed list into memory and hands it to
     * importProxies; the counters are not touched.
     */
    public static void downGzProxy() {
        InputStream rawIn = null;
        try {
            String urlStr = "http://www.proxyrss.com/proxylists/all.gz";
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            rawIn = conn.getInputStream();
            GZIPInputStream gzipIn = new GZIPInputStream(rawIn);
            BufferedReader breader = new BufferedReader(new InputStreamReader(gzipIn));

            String line = null;
            StringBuffer alltxt = new StringBuffer();
            while ((line = breader.readLine()) != null) {
                alltxt.append(line).append("\n");
            }
            // Closed here on success; the finally block closes the raw stream in every case.
            gzipIn.close();
            MainUI.db.importProxies(alltxt.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rawIn != null) {
                    rawIn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) {
        downGzProxy();
    }

    /**
     * The line containing "</script></head>" defines ";"-separated rules, and each rule must have
     * at least three characters. With rules ["a=3", "b=0"], the script prefix becomes ":", then
     * "+a" becomes "3" and "+b" becomes "0", so the port reads ":30". Lines before the rule line
     * return "".
     */
    private String handleSamair(String line) {
        if (line.contains("</script></head>")) {
            line = line.replace(";</script></head>", "");
            this.guize = line.split(";");
        }

        if (this.guize == null) {
            return "";
        }

        // Turning the script prefix into ":" joins the host and the decoded digits as host:port.
        String newLine = line.replace("<script type=\"text/javascript\">document.write(\":\"", ":");
        for (int i = 0; i < this.guize.length; i++) {
            // Only characters 0 and 2 of each rule are used: the name to replace and the digit to
            // put in.
            newLine = newLine.replace("+" + this.guize[i].charAt(0), this.guize[i].charAt(2) + "");
        }

        return newLine;
    }

    @Override
    public void handleText(char[] data, int pos) {
        // Runs of fewer than two characters cannot hold a port or a host.
        if (data == null || data.length < 2) {
            return;
        }
        String info = new String(data).trim();
        log.debug("info:" + info);
        if (info.length() < 2) {
            return;
        }
        //去除一些明显不是代理服务器列表的行
        if (info.contains("200 OK") || info.toLowerCase().contains("http")
                || info.toUpperCase().contains("COLOR") || info.contains("Visible IP address")) {
            return;
        }
        //如果内容长度大于5，又不包含“.”，说明不可能是代理的地址，也不可能是端口
        if (info.length() > 5 && !info.contains(".")) {
            return;
        }
        //内容长度不大于5，又不是两位以上数字，说明不可能是代理的端口
        if (info.length() <= 5 && !info.matches(portReg)) {
            return;
        }
        //现在开始认为可能是IP或者端口
        if (this.onlyIP != null) {
            info = this.onlyIP + ":" + info;
            this.onlyIP = null;
        }

        //最短的IP地址如1.2.3.4有7个字符
        if (info.length() < 7) {
            return;
        }
        // A complete entry is stored at once.
        if (info.matches(proxyReg)) {
            this.addProxy2Db(new String[]{info});
            return;
        }

        // A host without a port waits for the next fragment instead of going to downbuff.
        if (info.matches(ipReg)) {
            this.onlyIP = info;
            return;
        }

        // Leftovers are kept comma-separated and scanned as a whole by getProxyFromPage after
        // parsing ends.
        this.downbuff.append(info).append(",");
    }

    @Override
    public void run() {
        this.downloadProxy();
    }

    /**
     * Overwrites the per-instance count; allproxyfound later receives whatever value it holds when
     * downloadProxy's finally block runs.
     */
    public void setProxyfound(int proxyfound) {
        this.proxyfound = proxyfound;
    }
}
