/*
 * Maps an IP to a country name through a GeoIP database file and checks names against the
 * blacklist kept in MainUI.db. When run as a thread, it refreshes that database. The update reads
 * GeoIP_URL from HpsProxy.conf and downloads the gzip archive into GeoIp.dat.gz, either directly
 * or through the configured HTTP proxy. It then unpacks the archive into GeoIP.dat and records the
 * update time. Both buttons are disabled while the update runs and are re-enabled on each return
 * and caught failure.
 */
import com.maxmind.geoip.LookupService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/** This class is responsible for inquery country information from ip, and check black list. */
public class WorldIpData extends Thread {

	private static String dbfile = "GeoIP.dat";
	private static String gzDbFile = "GeoIp.dat.gz"; // dbfile of .gz format
	private static Logger log = Logger.getLogger(WorldIpData.class);
	private static MainUI ui = MainUI.getMainUI();

	/**
	 * inquery country information from ip
	 */
	public static String getCountryNameByIp(String ipstr) {

		String result = "未知";
		try {
			// A new LookupService reads the current file on each call, so lookups see a freshly
			// updated database without a restart; an unreadable file falls to the catch and yields
			// the default name.
			LookupService cl = new LookupService(getDbfile(), LookupService.GEOIP_MEMORY_CACHE);
			String code = cl.getCountry(ipstr).getCode();
			String countryName = MainUI.db.getCountryNameByCode(code);
			// A code that MainUI.db cannot map to a name also yields the default name.
			return countryName == null ? result : countryName;
		} catch (IOException ex) {
			log.error("", ex);
			return result;
		}
	}

	public static String GetDate() {

		// Minute precision; for example, an update finishing at 9:05 in the evening is stored as
		// "... 21:05".
		java.text.SimpleDateFormat lFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		return lFormat.format(new java.util.Date());
	}

	/**
	 * @return the dbfile
	 */
	public static String getDbfile() {
		return dbfile;
	}

	/**
	 * @return the gzDbFile
	 */
	public static String getGzDbFile() {
		return gzDbFile;
	}

	// A failed update closes whatever it opened; closing an already closed stream does nothing.
	private static void closeAll(java.io.Closeable... streams) {
		for (java.io.Closeable c : streams) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Resolves the IP to a name first, so an IP of unknown country matches only if the default
	 * name itself is blacklisted; comparison is exact and case-sensitive.
	 */
	public static boolean isInTheBlackList(String ipstr) {
		boolean result = false;
		String name = getCountryNameByIp(ipstr);
		if (name != null) {
			Object[] blacklist = MainUI.db.getRedCountry();
			for (int i = 0; i < blacklist.length; i++) {
				String tmp = (String) blacklist[i];
				if (name.equals(tmp)) {
					result = true;
					break;
				}
			}

		}
		return result;
	}

	/**
	 * Takes a country name rather than an IP; an empty blacklist returns false without touching
	 * name, otherwise name must be non-null.
	 */
	public static boolean isRedCountry(String name) {
		boolean result = false;
		Object s[] = MainUI.db.getRedCountry();
		if (s.length > 0) {
			for (int i = 0; i < s.length; i++) {
				String blackname = (String) s[i];
				if (name.equals(blackname)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * update the ip country database
	 * 
	 */
	
	public void run() {
		try {
			ui.setDongtaiwangIpButton(false);
			ui.setIpDataButton("正在更新,请稍候...", false);
			// The configuration is reread on every update, so a changed GeoIP_URL takes effect
			// without a restart; a missing file or property ends in the outer catch.
			FileInputStream fis = new FileInputStream("HpsProxy.conf");
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			String urls = props.getProperty("GeoIP_URL"); // ip country database url of gzip format.
			URL url = new URL(urls);
			if (MainUI.db.isDownWithProxy()) {
				String[] ipandPort = IPFilter.splitIPandPort(ui.getDownloadProxyIpPort());
				// An unparseable proxy setting aborts before any download, so neither database
				// file is touched.
				if (ipandPort == null) {
					JOptionPane.showMessageDialog(ui, "你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理，"
							+ "请检查“选项”中的相关设置。", "Sorry", JOptionPane.ERROR_MESSAGE);
					ui.setIpDataButton("更新", true);
					ui.setDongtaiwangIpButton(true);
					return;
				}
				SocketAddress freegate = new InetSocketAddress(ipandPort[0], Integer.parseInt(ipandPort[1]));
				Proxy proxy = new Proxy(Proxy.Type.HTTP, freegate);
				InputStream in = null, in2 = null;
				OutputStream out = null, out2 = null;
				try {
					in = url.openConnection(proxy).getInputStream();
					out = new FileOutputStream(getGzDbFile());
					int len;
					byte[] buf = new byte[1024];
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					in2 = new GZIPInputStream(new FileInputStream(getGzDbFile()));
					// The unpacked bytes are held in memory, so GeoIP.dat is truncated only once
					// the whole archive has decompressed.
					ByteArrayOutputStream tmpout = new ByteArrayOutputStream();
					while ((len = in2.read(buf)) > 0) {
						tmpout.write(buf, 0, len);
					}
					in2.close();
					out2 = new FileOutputStream(getDbfile());
					out2.write(tmpout.toByteArray());
					out2.close();
					tmpout.close();

				} catch (IOException ex) {
					// Any IO failure, including a refused connection, returns here, skipping the
					// timestamp and the success message.
					closeAll(in, out, in2, out2);
					String dProxy = ui.getDownloadProxyName();
					JOptionPane.showMessageDialog(ui, "更新失败,请检查在“选项/用代理下载代理和更新IP国别数据库”处设置的代理:“" + dProxy
							+ "”是否已启动。\n如没有启动，请先启动" + dProxy + ",然后点“工具/更新”", "Sorry", JOptionPane.ERROR_MESSAGE);
					ui.setIpDataButton("更新", true);
					ui.setDongtaiwangIpButton(true);
					return;
				}

			} else {

				InputStream in = null, in2 = null;
				OutputStream out = null, out2 = null;

				try {
					in = url.openConnection().getInputStream();
					out = new FileOutputStream(getGzDbFile());
					int len;
					byte[] buf = new byte[1024];
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					in2 = new GZIPInputStream(new FileInputStream(getGzDbFile()));
					// As on the proxy path, a bad archive fails before GeoIP.dat is opened.
					ByteArrayOutputStream tmpout = new ByteArrayOutputStream();
					while ((len = in2.read(buf)) > 0) {
						tmpout.write(buf, 0, len);
					}
					in2.close();
					out2 = new FileOutputStream(getDbfile());
					out2.write(tmpout.toByteArray());
					out2.close();
				} catch (IOException ex) {
					closeAll(in, out, in2, out2);
					JOptionPane.showMessageDialog(ui, "更新失败，请尝试配合破网软件来更新数据库", "Sorry", JOptionPane.ERROR_MESSAGE);
					ui.setIpDataButton("更新", true);
					ui.setDongtaiwangIpButton(true);
					return;
				}
			}
			// Reached only when one of the two branches completed without an exception.
			MainUI.db.setTimeOfIpData(GetDate());
			ui.setIpDataTimeLabel("IP国别数据库更新时间：" + MainUI.db.getTimeOfIpData());
			ui.setIpDataButton("更新", true);
			ui.setDongtaiwangIpButton(true);
			JOptionPane.showMessageDialog(ui, "IP国别数据库更新完毕。", "完成", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("", e);
			ui.setIpDataButton("更新", true);
			ui.setDongtaiwangIpButton(true);
		}
	}
}
