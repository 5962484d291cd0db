import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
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
	 * Opens the URL and wraps its response body in a reader that uses the platform default
	 * charset. The caller must close the reader.
	 */
	public BufferedReader genSSLProxyListReader(String _url,Proxy _proxy)
	throws IOException{
		URL u;
		URLConnection urlCon;
		u=new URL(_url);
		urlCon=u.openConnection();
		BufferedReader _ret=new BufferedReader(new InputStreamReader(urlCon.getInputStream()));

		return _ret;
	}
	
	/**
	 * Only the type "dwip" does any work. A null type throws here.
	 */
	public void run(){
		if(this.urltype.equals("dwip")){
			 updateDWIP();
		}
	}

	private void updateDWIP(){
	}


}
