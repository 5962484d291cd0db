import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Worker thread that runs one fetch, selected by the type string passed to the constructor.
 */
public class GetHttps extends Thread {
	
	private HostnameVerifier hnv = new HostnameVerifier(){
        public boolean verify(String hostname, SSLSession session) {
        	return true;
        }
        };
    private X509TrustManager xtm = new X509TrustManager(){
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
        public X509Certificate[] getAcceptedIssuers(){
        	return null;
        	}
        };
        
	private MainUI ui;
	private Proxy proxy;
	private String url;
	private String urltype;
	
	public GetHttps(MainUI _ui,Proxy _proxy,String _url,String _urltype){
		this.ui=_ui;
		this.proxy=_proxy;
		this.url=_url;
		this.urltype=_urltype;
	}
	
	/**
	 * Opens the URL through _proxy and wraps its response body in a reader that uses the platform
	 * default charset. An https URL accepts any certificate and host name. The caller must close
	 * the reader.
	 */
	public BufferedReader genSSLProxyListReader(String _url,Proxy _proxy)
	throws IOException{
		URL u;
		URLConnection urlCon;
		u=new URL(_url);
		urlCon=u.openConnection(_proxy);
		if(urlCon instanceof HttpsURLConnection){
			try{
				SSLContext sc=SSLContext.getInstance("TLS");
				sc.init(null,new TrustManager[]{xtm},null);
				((HttpsURLConnection)urlCon).setSSLSocketFactory(sc.getSocketFactory());
			}catch(GeneralSecurityException e){
				throw new IOException(e);
			}
			((HttpsURLConnection)urlCon).setHostnameVerifier(hnv);
		}
		return new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
	}
	
	/**
	 * Only the type "dwip" does any work. A null type throws here.
	 */
	public void run(){
		if(this.urltype.equals("dwip")){
			 updateDWIP();
		}
	}

	/**
	 * Replaces db's DynaWeb IP list with the IPs read from url, one per line.
	 */
	private void updateDWIP(){
		// Both update buttons stay disabled until this update ends, as in WorldIpData.
		ui.setDongtaiwangIpButton(false);
		ui.setIpDataButton("更新",false);
		BufferedReader br=null;
		try{
			br=genSSLProxyListReader(url,proxy);
			ArrayList<String> ips=new ArrayList<String>();
			String line;
			while((line=br.readLine())!=null){
				String ip=IPFilter.getIpInaLine(line);
				if(ip!=null){
					ips.add(ip);
				}
			}
			MainUI.db.clearDongtaiwangIP();
			for(String ip:ips){
				MainUI.db.addDongtaiwangIP(ip);
			}
			MainUI.db.setTimeOfDongtaiwangIP(WorldIpData.GetDate());
			ui.setDongtaiwangIpTimeLabel("动态网IP更新时间："+MainUI.db.getTimeOfDongtaiwangIP());
			ui.writeLog("动态网IP更新完毕，共"+ips.size()+"个。");
		}catch(IOException e){
			ui.writeLog("动态网IP更新失败："+e);
		}finally{
			try{
				if(br!=null){
					br.close();
				}
			}catch(IOException e){
			}
			ui.setDongtaiwangIpButton(true);
			ui.setIpDataButton("更新",true);
		}
	}


}
