/*
 * Models one proxy endpoint (IP and port) with its display fields and usage counters, and probes
 * whether the proxy works. The verify method runs an HTTP check first: the quick check reads only
 * the status line, while the fine check also needs the configured title in the body. If the proxy
 * passes, verify runs an HTTPS check, and then, when the setting is on, an anonymity check that
 * compares a page fetched through the proxy with the machine's public IP fetched directly. Results
 * are written into status, responseTime (a KB/s figure) and anonymity. genSocket counts connection
 * failures, and past a configured limit it marks the proxy invalid and updates its row in the main
 * UI table.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class ProxyServer implements Serializable
{
	/**
	 * Public IP of this machine, shared by all instances; verifyAnonymity fills it on first use
	 * and later calls reuse it.
	 */
	private static String	localIP			= null;
	private static Logger	log				= Logger.getLogger(ProxyServer.class);
	/**
	 * Page fetched through the proxy by verifyAnonymity; its body is searched for the local IP and
	 * for proxyValidKeyword.
	 */
	private static String	proxyTestURL	= "http://www.stilllistener.com/checkpoint1/test1/";
	private static String	proxyValidKeyword	= "Your IP or Proxy Server Name";
	/**
	 * Connect timeout in milliseconds for every probe; the raw-socket probes also use it as the
	 * read timeout.
	 */
	private static int		verifyTimeout	= 30000;

	/**
	 * Returns the cached value if one is set; otherwise fetches a page directly (no proxy) and
	 * extracts the IP from the first line holding the marker text. Returns null if no line matches
	 * or the fetch fails. It does not store the result; verifyAnonymity does.
	 */
	private synchronized String getLocalIP() throws Exception
	{
		if (localIP != null)
		{
			return localIP;
		}
		String ip = null;
		BufferedReader breader = null;
		try
		{
			breader = getReader("http://checkip.dyndns.com/");
			String line = null;
			while ((line = breader.readLine()) != null)
			{
				log.debug("line================:" + line);
				if (line.contains("Current IP Address:"))
				{
					ip = IPFilter.getIpInaLine(line);
					log.debug("localIP:" + ip);
					break;
				}
			}
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		finally
		{
			try
			{
				breader.close();
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
		return ip;
	}

	public static void main(String[] args)
	{
	}

	private String			anonymity;
	/**
	 * Transient, so a deserialized instance starts again at 0; only the synchronized add/reduce
	 * methods change it.
	 */
	private transient int	concurrentUseThreadCount	= 0;
	/**
	 * Consecutive failures in genSocket; a successful connect resets it to 0.
	 */
	private int				connectFailTimes			= 0;
	private String			country;
	private String			countryCode;
	private long			downByte					= 0;

	private String			ip;

	private boolean			isValid;

	private int				port;

	private String			responseTime;

	private String			status;

	private long			useTime						= 0;

	/**
	 * Parses the colon-separated form that toString produces:
	 * ip:port:status:responseTime:country:anonymity. Fewer than six fields throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public ProxyServer(String proxyline) {
		String[] proxy = proxyline.split(":");
		// setValid(true) also sets status to "有效", but the next line overwrites it with the stored
		// text, so a value such as "有效-SSL" is kept. Any other status leaves isValid at its
		// default of false.
		if (proxy[2].contains("有效"))
		{
			setValid(true);
		}
		setStatus(proxy[2]);
		setIp(proxy[0]);
		setPort(Integer.parseInt(proxy[1]));
		setResponseTime(proxy[3]);
		setCountry(proxy[4]);
		setAnonymity(proxy[5]);
	}

	/**
	 * Builds an entry from an address only; every descriptive field starts as "未知" and isValid
	 * stays false.
	 */
	public ProxyServer(String ip, String port) {
		setStatus("未知");
		setIp(ip);
		setPort(Integer.parseInt(port));
		setResponseTime("未知");
		setCountry("未知");
		setAnonymity("未知");
	}

	/**
	 * The array order differs from the string form: status comes first and IP second. An unknown
	 * country ("未知") is replaced by a lookup on the IP.
	 */
	public ProxyServer(String[] proxy) {
		setStatus(proxy[0]);
		setIp(proxy[1]);
		setPort(Integer.parseInt(proxy[2]));
		setResponseTime(proxy[3]);
		setCountry(proxy[4]);
		setAnonymity(proxy[5]);
		if (getCountry().equals("未知"))
		{
			setCountry(WorldIpData.getCountryNameByIp(getIp()));
		}
	}

	public synchronized int addConcurrentUseThreadCount()
	{
		return ++concurrentUseThreadCount;
	}

	public synchronized void addDownByte(long downByte)
	{
		this.downByte += downByte;
	}

	public synchronized void addUseTime(long useTime)
	{
		this.useTime += useTime;
	}

	/**
	 * Fetches the SSL test page through this proxy and upgrades status to "有效-SSL" once a
	 * non-blank line contains the configured title (case-insensitive). It never changes isValid,
	 * so a failure leaves the status set by the HTTP check. A test page that is not https makes
	 * the cast throw, which the generic catch absorbs.
	 */
	private void fineVerifyHttpsSupport()
	{
		String SSLtestpage = MainUI.db.getSslTestPage();
		String SSLtestpageTitle = MainUI.db.getSslTestPageTitle().toLowerCase();
		log.debug(ip + ": fineVerify by " + SSLtestpage + "," + SSLtestpageTitle + " ...");
		BufferedReader br = null;
		HttpsURLConnection conn = null;
		try
		{
			long beforeconnect = System.currentTimeMillis();
			System.err.println(ip + " begin time:" + beforeconnect);
			URL url = new URL(SSLtestpage);
			conn = (HttpsURLConnection) url.openConnection(genHttpProxy());
			// Waits up to 5 s for each read but up to verifyTimeout for the connect.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(verifyTimeout);
			conn.setRequestProperty("Accept", "text/html");
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			conn.setRequestProperty("Proxy-Connection", "keep-alive");
			String sslHost = url.getHost();
			conn.setRequestProperty("Host", sslHost);
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String response = null;
			String readAll = "";
			while ((response = br.readLine()) != null)
			{
				response = response.toLowerCase();
				readAll += response;
				log.debug(ip + ":response:" + response);
				// Lines are accumulated before the test so that the speed covers everything read
				// up to and including the matching line.
				if ((!response.trim().equals("")) && response.contains(SSLtestpageTitle))
				{
					setStatus("有效-SSL");
					long afterconnect = System.currentTimeMillis();
					System.err.println(ip + " end time:" + afterconnect);
					DecimalFormat df = new DecimalFormat("#.###");
					long time = afterconnect - beforeconnect;
					// Clamping to 1 ms keeps the division finite when the page arrives within the
					// clock's resolution.
					if (time <= 0)
					{
						time = 1;
					}
					// Bytes per millisecond times 1000 gives bytes per second, and dividing by
					// 1024 gives KB/s. Example: 2048 bytes in 500 ms gives 4096 B/s, which is 4
					// KB/s, formatted "4".
					double speed = ((readAll.getBytes().length * 1000.0) / time) / 1024.0;
					System.err.println(ip + " speed:" + speed);
					if ("Infinity".equals(String.valueOf(speed)))
					{
						speed = 1000;
					}
					setResponseTime(df.format(speed));
					return;
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			log.debug(e);
		}
		catch (ConnectException e)
		{
			log.debug(e);
		}
		catch (Exception e)
		{
			log.debug(e);
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
				if (conn != null)
				{
					conn.disconnect();
				}
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
	}

	/**
	 * Sends a GET for the HTTP test page over a raw socket to the proxy and marks the proxy valid
	 * only if the status is 1xx to 3xx and a later line contains the configured title.
	 */
	private void fineVerifyHttpSupport()
	{
		String testpage = MainUI.db.getHttpTestPage();
		String title = MainUI.db.getHttpTestPageTitle().toLowerCase();
		log.debug(ip + ": fineVerify by " + testpage + "," + title + " ...");
		Socket socket = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		// Starts from invalid so that every failure path, whether timeout, bad status or missing
		// title, ends with status "无效" and response time "超时".
		setValid(false);
		try
		{
			// Timing starts before the connect, so the speed figure includes connection setup.
			long beforeconnect = System.currentTimeMillis();
			socket = new Socket();
			InetSocketAddress add = new InetSocketAddress(ip, port);
			socket.connect(add, verifyTimeout);
			socket.setSoTimeout(verifyTimeout);
			OutputStream streamToProxy = socket.getOutputStream();
			InputStream streamFromProxy = socket.getInputStream();
			bw = new BufferedWriter(new OutputStreamWriter(streamToProxy));
			// The absolute URL is sent as the request target, which is the form a proxy expects;
			// no headers are sent.
			String request = ("GET " + testpage + " HTTP/1.1\r\n\r\n");
			bw.write(request);
			bw.flush();
			br = new BufferedReader(new InputStreamReader(streamFromProxy));
			String readAll = "";
			String response = br.readLine();
			readAll += response;
			log.debug(ip + ":response:" + response);
			if (response != null)
			{
				// Example: "HTTP/1.1 200 OK" splits into ["HTTP/1.1", "200", "OK"], so the code is
				// "200" and its first character is '2'.
				String[] tmp = response.split("\\s");
				if (tmp.length > 1)
				{
					String code = tmp[1];
					String firstChar = code.substring(0, 1);
					// status line must report 1xx, 2xx or 3xx before the body is searched for the title
					if (firstChar.equals("1") || firstChar.equals("2") || firstChar.equals("3"))
					{
						while ((response = br.readLine()) != null)
						{
							// Only body lines are lowercased; the title was lowercased above, so
							// the match ignores case.
							response = response.toLowerCase();
							readAll += response;
							log.debug(ip + ":response:" + response);
							if (response.contains(title))
							{
								setValid(true);
								long afterconnect = System.currentTimeMillis();
								DecimalFormat df = new DecimalFormat("#.###");
								long time = afterconnect - beforeconnect;
								if (time <= 0)
								{
									time = 1;
								}
								double speed = ((readAll.getBytes().length * 1000.0) / time) / 1024.0;
								setResponseTime(df.format(speed));
								log.debug(ip + " contains the title,is valid");
								return;
							}
						}
					}
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			log.debug(ip + ":" + e);
		}
		catch (ConnectException e)
		{
			log.debug(ip + ":" + e);
		}
		catch (Exception e)
		{
			log.debug(ip + ":" + e, e);
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
				if (bw != null)
				{
					bw.close();
				}
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
	}

	/**
	 * Wraps this proxy's address as an HTTP-type java.net.Proxy for use with URL.openConnection.
	 */
	public Proxy genHttpProxy()
	{
		SocketAddress address = new InetSocketAddress(ip, port);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
		return proxy;
	}

	/**
	 * Opens a direct socket to the proxy, or returns null when the connect fails. When failure
	 * tracking is on and the count reaches the configured maximum, it marks the proxy invalid and
	 * refreshes its table row if the proxy is still listed.
	 */
	public Socket genSocket()
	{
		try
		{
			Socket socket = new Socket(ip, port);
			connectFailTimes = 0;
			return socket;
		}
		catch (IOException e)
		{
			synchronized (this)
			{
				connectFailTimes++;
			}
			if (MainUI.db.isTrackFailTimes())
			{
				if (connectFailTimes >= MainUI.db.getMaxConnFailTimes())
				{
					setValid(false);
					int index = getIndexInProxyList();
					if (index != -1)
					{
						MainUI.getMainUI().setProxyTableRow(index, status, responseTime, country, anonymity);
					}
				}
			}
			log.debug("connect to proxy:" + ip, e);
		}
		return null;
	}

	public String getAnonymity()
	{
		return anonymity;
	}

	public int getConcurrentUseThreadCount()
	{
		return this.concurrentUseThreadCount;
	}

	public int getConnectFailTimes()
	{
		return connectFailTimes;
	}

	public String getCountry()
	{
		return country;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public long getDownByte()
	{
		return downByte;
	}

	/**
	 * Matches on IP only, so the first entry with the same IP is returned whatever its port;
	 * returns -1 if none matches.
	 */
	public int getIndexInProxyList()
	{
		LinkedList<ProxyServer> proxylist = MainUI.db.getProxylist();
		for (int i = 0; i < proxylist.size(); i++)
		{
			if (ip.equals(proxylist.get(i).getIp()))
			{
				return i;
			}
		}
		return -1;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}

	public String getResponseTime()
	{
		return responseTime;
	}

	public String getStatus()
	{
		return status;
	}

	public long getUseTime()
	{
		return useTime;
	}

	public boolean isValid()
	{
		return isValid;
	}

	/**
	 * Asks the proxy to open a CONNECT tunnel to the SSL test host and sets status "有效-SSL" when
	 * the first reply line reports "200 Connection established". Any other outcome leaves status
	 * and isValid unchanged.
	 */
	private void quicklyVerifyHttpsSupport()
	{
		String SSLtestpage = MainUI.db.getSslTestPage();
		log.debug(ip + ": verify by " + SSLtestpage + " ...");
		Socket socket = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try
		{
			socket = new Socket();
			InetSocketAddress add = new InetSocketAddress(ip, port);
			socket.connect(add, verifyTimeout);
			socket.setSoTimeout(verifyTimeout);
			URL url = new URL(SSLtestpage);
			String sslHost = url.getHost();
			// URL.getPort returns -1 when the URL gives no port, so the HTTPS default of 443 is
			// used instead.
			int sslPort = url.getPort() == -1 ? 443 : url.getPort();
			OutputStream streamToProxy = socket.getOutputStream();
			InputStream streamFromProxy = socket.getInputStream();
			bw = new BufferedWriter(new OutputStreamWriter(streamToProxy));
			String request = ("CONNECT " + sslHost + ":" + sslPort + " HTTP/1.1\r\n\r\n");
			bw.write(request);
			bw.flush();
			br = new BufferedReader(new InputStreamReader(streamFromProxy));
			String response = br.readLine();
			if (response.contains("200 Connection established"))
			{
				setStatus("有效-SSL");
			}

		}
		catch (SocketTimeoutException e)
		{
			log.debug(e);
		}
		catch (ConnectException e)
		{
			log.debug(e);
		}
		catch (Exception e)
		{
			log.debug("", e);
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
				if (bw != null)
				{
					bw.close();
				}
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
	}

	/**
	 * Checks only the status line of the proxied GET. A null first line throws in split, and the
	 * catch leaves the proxy invalid.
	 */
	private void quicklyVerifyHttpSupport()
	{
		String testpage = MainUI.db.getHttpTestPage();
		log.debug(ip + ": verify by " + testpage + " ...");
		Socket socket = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		setValid(false);
		try
		{
			long beforeconnect = System.currentTimeMillis();
			socket = new Socket();
			InetSocketAddress add = new InetSocketAddress(ip, port);
			socket.connect(add, verifyTimeout);
			socket.setSoTimeout(verifyTimeout);
			OutputStream streamToProxy = socket.getOutputStream();
			InputStream streamFromProxy = socket.getInputStream();
			bw = new BufferedWriter(new OutputStreamWriter(streamToProxy));
			String request = ("GET " + testpage + " HTTP/1.1\r\n\r\n");
			bw.write(request);
			bw.flush();
			br = new BufferedReader(new InputStreamReader(streamFromProxy));
			String response = br.readLine();
			String[] tmp = response.split("\\s");
			if (tmp.length > 1)
			{
				String code = tmp[1];
				String firstChar = code.substring(0, 1);
				// status code 1xx, 2xx or 3xx
				if (firstChar.equals("1") || firstChar.equals("2") || firstChar.equals("3"))
				{
					long afterconnect = System.currentTimeMillis();
					setValid(true);
					DecimalFormat df = new DecimalFormat("#.###");
					long time = afterconnect - beforeconnect;
					if (time <= 0)
					{
						time = 1;
					}
					// The speed is based on the status line's bytes alone, so it is far smaller
					// than the figure from the fine check.
					double speed = ((response.getBytes().length * 1000.0) / time) / 1024.0;
					setResponseTime(df.format(speed));
				}
			}
		}
		catch (Exception e)
		{
			log.debug(ip + ":" + e, e);
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
				if (bw != null)
				{
					bw.close();
				}
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
	}

	public synchronized int reduceConcurrentUseThreadCount()
	{
		return --this.concurrentUseThreadCount;
	}

	public void setAnonymity(String anonymity)
	{
		this.anonymity = anonymity;
	}

	public void setConnectFailTimes(int connectFailTimes)
	{
		this.connectFailTimes = connectFailTimes;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public synchronized void setDownByte(long downByte)
	{
		this.downByte = downByte;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public synchronized void setResponseTime(String responseTime)
	{
		this.responseTime = responseTime;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public synchronized void setUseTime(long useTime)
	{
		this.useTime = useTime;
	}

	/**
	 * Keeps status in step with the flag: true sets "有效", and false sets "无效" and also overwrites
	 * responseTime with "超时".
	 */
	public void setValid(boolean isValid)
	{
		this.isValid = isValid;
		if (isValid)
		{
			setStatus("有效");
		}
		else
		{
			setStatus("无效");
			setResponseTime("超时");
		}
	}

	@Override
	public String toString()
	{
		// The output is the format parsed by the single-string constructor.
		return new StringBuffer(ip).append(":").append(port).append(":").append(status).append(":").append(responseTime).append(":")
				.append(country).append(":").append(anonymity).toString();
	}

	/**
	 * verify proxy
	 * 
	 * @param isQuick
	 *            use the quick check instead of the fine check
	 * @return whether the proxy is valid
	 */
	public boolean verify(boolean isQuick)
	{
		// Usage counters are reset at the start of each verification.
		setDownByte(0);
		setUseTime(0);
		if (isQuick)
		{
			quicklyVerifyHttpSupport();
			// The HTTPS checks only adjust status, so the value returned is decided by the HTTP
			// check.
			if (isValid())
			{
				quicklyVerifyHttpsSupport();
			}
		}
		else
		{
			fineVerifyHttpSupport();
			if (isValid())
			{
				fineVerifyHttpsSupport();
			}
		}
		if (isValid())
		{
			if (MainUI.db.isCheckAnonOfProxy())
			{
				verifyAnonymity();
			}
		}
		return isValid();
	}

	/**
	 * Opens the URL directly, without any proxy, using a 5 s read timeout.
	 */
	private BufferedReader getReader(String urlStr) throws Exception
	{
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		conn.setReadTimeout(5000);
		conn.setConnectTimeout(verifyTimeout);
		InputStream streamFromProxy = conn.getInputStream();
		return new BufferedReader(new InputStreamReader(streamFromProxy));
	}

	/**
	 * Same as getReader, but routes the request through this proxy.
	 */
	private BufferedReader getReaderByMe(String urlStr) throws Exception
	{
		URL url = new URL(urlStr);
		SocketAddress address = new InetSocketAddress(ip, port);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
		URLConnection conn = url.openConnection(proxy);
		conn.setReadTimeout(5000);
		conn.setConnectTimeout(verifyTimeout);
		InputStream streamFromProxy = conn.getInputStream();
		return new BufferedReader(new InputStreamReader(streamFromProxy));
	}

	/**
	 * Marks the proxy "否" when the local IP appears in the page fetched through it, or "是" when
	 * the page holds the expected keyword and no local IP. Otherwise anonymity is left unchanged.
	 * Failures are logged and also leave anonymity unchanged.
	 */
	private void verifyAnonymity()
	{
		log.debug("verifyAnonymity begin...");
		BufferedReader breader = null;
		try
		{
			if (localIP == null)
			{
				localIP = getLocalIP();
			}
			if (localIP == null)
			{
				throw new Exception("localIP is null");
			}
			breader = getReaderByMe(proxyTestURL);
			String line = null;
			int localIpIndex = -1;
			StringBuffer response = new StringBuffer();
			while ((line = breader.readLine()) != null)
			{
				response.append(line + "\r\n");
				// Reading stops at the first line that contains the local IP; localIpIndex keeps
				// that position, which is checked below.
				if ((localIpIndex = line.indexOf(localIP)) > -1)
				{
					break;
				}
			}
			log.debug("response form proxy:" + response);
			if (localIpIndex > -1)
			{
				anonymity = "否"; // 因为使用代理服务器的时候本地机IP的明文会被传输出去
				log.debug("Proxy:" + ip + "-匿名:否");
			}
			else if (response.toString().indexOf(proxyValidKeyword) > -1)
			{
				anonymity = "是";
				log.debug("Proxy:" + ip + "-匿名:是");
			}
			else
			{
				log.debug("Proxy:" + ip + "-无效,响应内容无效");
			}
		}
		catch (Exception e)
		{
			log.debug("", e);
		}
		finally
		{
			try
			{
				if (breader != null)
				{
					breader.close();
				}
			}
			catch (Exception e)
			{
				log.debug(e);
			}
		}
	}
}
