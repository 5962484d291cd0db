import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PooledSocketsServer{

	public static Object lock=new Object();
	/**
	 * One status string per active connection, holding the upstream IP, a rate and an arrow for
	 * direction; null marks a free slot, and a slot is claimed only while holding lock.
	 */
	public static String[] speed=new String[100];

	private static Logger log=Logger.getLogger(DataInputStream.class);

	private static PooledSocketsServer  pooledServer = null;

	private static List<Socket> requestQueue = new LinkedList<Socket>();

	public static void startServer(int port,
			int poolsize,MainUI ui){

		// The first call never returns, because acceptRequests loops forever on the calling
		// thread; a later call finds pooledServer already set and does nothing.
		if(pooledServer == null){
			pooledServer =
				new PooledSocketsServer(port, poolsize,ui);
			pooledServer.initThreadPool();
			pooledServer.acceptRequests();
		}
	}

	private int listenPort;

	private int threadPoolInitSize;

	int timeout0=0;
	int timeout10=10000;
	int timeout30=30000;

	private MainUI ui;


	protected PooledSocketsServer(int port, int poolsize,MainUI ui){
		listenPort      = port;
		threadPoolInitSize = poolsize;
		this.ui=ui;
	}


	private void acceptRequests(){
		ServerSocket server = null;
		try{
			server = new ServerSocket();
			// The pool size also serves as the accept backlog, so with a pool of 5 at most 5
			// pending connections wait in the OS queue.
			server.bind(new InetSocketAddress("127.0.0.1",listenPort),threadPoolInitSize);
			new updateSpeed(ui).start();
			}
		catch(BindException e){
			// Exit code -1 means the port is already taken; -2 covers any other I/O error while
			// opening the socket.
			System.exit(-1);
		}catch(IOException e){
			System.exit(-2);
		}

		while(true){
			try{
				putToQueue(server.accept());
			}catch(Exception e){
			}
		}
	}

	private void initThreadPool(){
		for(int i=0; i<threadPoolInitSize; i++){
			PooledRequestHandler handler =
				new PooledRequestHandler();
			Thread thd = new Thread(handler,
					("handler"+i));
			thd.start();
		}
	}

	private void putToQueue(Socket request){
		synchronized(requestQueue){
			// Inserting at index size() appends to the tail, and handlers remove index 0, so
			// sockets are served in arrival order.
			requestQueue.add(requestQueue.size(),request);
			requestQueue.notifyAll();
		}
	}


	class PooledRequestHandler implements Runnable{
		private Socket clientSocket = null;

		public void run(){
			while(true){
				synchronized(requestQueue){
					// Re-checking in a loop matters because notifyAll wakes every handler, and
					// another one may have taken the only socket first.
					while(requestQueue.isEmpty()){
						try{
							requestQueue.wait();
						}catch(InterruptedException e){
							log.error("",e);
							return;
						}
					}
					clientSocket = requestQueue.remove(0);
				}
				try{
					handleSocket();
				}catch(ConnectException e){
					log.error(e);
				}catch(SocketTimeoutException e){
					log.error(e);
				}catch(SocketException e){
					log.error("catch exception: "+e.getLocalizedMessage(),e);
				}catch(Exception e){
					log.error("catch exception: "+e.getLocalizedMessage(),e);
				}finally{
					closeSocket(clientSocket);
				}

			}
		}

		private void closeSocket(Socket sock){
			try{
				if(sock != null)
					sock.close();
			}catch(Exception e){
			}
		}

		private void handleSocket() throws Exception{

			long begin=System.currentTimeMillis();
			log.info("handle a socket begin!");
			int speedPos=-1;
			ProxyServer proxy=null; 
			Socket proxySocket=null;
			
					try{

			clientSocket.setSoTimeout(timeout10);
			// readLine consumes only the request line; the remaining headers and body stay in the
			// stream and are read into buff below.
			DataInputStream streamFromClient =new DataInputStream(new PushbackInputStream(clientSocket.getInputStream()));
			String headstr= streamFromClient.readLine();
				log.error(headstr);
			int BUFSIZ=2048;
			// A POST uses a 100 KB buffer instead of 2 KB, so a body up to that size can go
			// upstream in one write.
			if(headstr.toUpperCase().startsWith("POST")){
				BUFSIZ=102400;
			}
				StringTokenizer st = new StringTokenizer(headstr);
				String method= st.nextToken();
				// A CONNECT request passes true to getNextProxy and every other method passes
				// false.
				if(!method.equalsIgnoreCase("CONNECT")){
				 proxy =MainUI.db.getNextProxy(false);
				}
				else{
					 proxy =MainUI.db.getNextProxy(true);
				}
			if(proxy==null){
			    MainUI.getMainUI().writeLog("没有取得合适的可用代理!");
				return;
			}
			//*************genSocket start**********
			proxy.addConcurrentUseThreadCount();

			// Takes the first free slot; if all 100 are in use, speedPos stays -1 and the finally
			// block has nothing to clear.
			synchronized (lock) {

				for(int i=0;i<speed.length;i++){
					if( speed[i]==null){
						speedPos=i;
						speed[i]=proxy.getIp()+"     "+"0k/s ↑";
						break;
					}
				}
			}
			proxySocket=proxy.genSocket();
			// Returning here still runs the finally block, which frees the slot and lowers the
			// proxy's use count.
			if(proxySocket == null) return;
			
			proxySocket.setSoTimeout(timeout10);
			OutputStream streamToClient = clientSocket.getOutputStream();
			InputStream streamFromProxy = proxySocket.getInputStream();
			DirectProxyResponse pr=new DirectProxyResponse(streamFromProxy,streamToClient,proxy,speedPos);
			Thread prt=new Thread(pr,Thread.currentThread().getName()+"'s response");
			prt.start();
			
			////////////request
			OutputStream streamToProxy=proxySocket.getOutputStream();
			int len;
			byte[] buff = new byte[BUFSIZ];
			try{
			int readtimes=0;
			while(true) {
				long beforeRead=System.currentTimeMillis();
				// The loop also ends when no client data arrives for 10 seconds, because the
				// SocketTimeoutException is caught outside it.
				if(clientSocket.isInputShutdown()||(len=streamFromClient.read(buff))==-1 )break;
				if(len> 0) {
					System.err.println("read a bag len="+len);
					log.debug("request:"+(new String(buff)));
					if( readtimes==0){
						// the request line was already consumed by readLine, send it ahead of the first chunk
						System.err.println("readtimes=="+readtimes+",begin write");
						byte[] head=(headstr+"\r\n").getBytes();
						// Sizing the array as BUFSIZ plus the header length ensures a full first
						// chunk still fits after the request line.
						byte[] head_body=new byte[BUFSIZ+head.length];
						System.arraycopy(head,0,head_body,0,head.length);
						System.arraycopy(buff,0,head_body,head.length,len);
						streamToProxy.write(head_body, 0, head.length+len);
						System.err.println(new String(head_body, 0, head.length+len));
						System.err.println("readtimes=="+readtimes+",end write,len="+(head.length+len));
						System.err.println();
						log.debug("request:"+headstr);
					}
					else{
						System.err.println("readtimes=="+readtimes+",begin write");
						streamToProxy.write(buff, 0, len);
						System.err.println(new String(buff, 0, len));
						System.err.println("readtimes=="+readtimes+",end write,len="+len);
						System.err.println();
					}
					readtimes++;
					streamToProxy.flush();
					long afterRead=System.currentTimeMillis();
					try{
					    // Example: 2048 bytes taking 200 ms gives 2048*1000/200 = 10240, then
					    // /1024 = 10, shown as 10k/s; a read of 0 ms divides by zero and the catch
					    // keeps the previous text.
					    speed[speedPos]=proxy.getIp()+"     "+Long.toString((len*1000)/(afterRead-beforeRead)/1024)+"k/s ↑";
					}catch(Exception e){
						}
				}
				else{
					speed[speedPos]=proxy.getIp()+"     "+"0k/s ↑";
				}
			}
			
			}  catch(SocketTimeoutException e){
				log.debug(e);
			}			

			///////////////request-------end
			
			prt.join();

			streamToProxy.close();
			streamFromClient.close();
			streamToClient.close();
			streamFromProxy.close();
			proxySocket.close();
			
				}finally{
					// Also closes the proxy socket when forwarding fails before the closes above.
					closeSocket(proxySocket);
					// Setting the slot back to null lets a later connection reuse it.
					if(speedPos!=-1){
						speed[speedPos]=null;
					}
					if(proxy!=null){
						proxy.reduceConcurrentUseThreadCount();
					}

					log.info("handle a socket end!");
					long end=System.currentTimeMillis();
					log.debug("time:"+(end-begin));
				}
		}
	}

		/**
		 * Copies the upstream reply to the client until end of stream or a 10 second read timeout,
		 * and adds each chunk's byte count and wait time to the proxy's totals.
		 */
		class DirectProxyResponse implements Runnable {
			private int BUFSIZ=1024*10;

			private InputStream m_inputStream;
			private OutputStream m_outputStream;
			private ProxyServer proxy=null;
			private int speedPos;

			public DirectProxyResponse(InputStream in,OutputStream out,ProxyServer proxy,int speedPos){
				m_inputStream=in;
				m_outputStream=out;
				this.proxy=proxy;
				this.speedPos=speedPos;
			}
			
			public void run() {
				log.info("response begin!");
				try {
					byte[] buff=new byte[BUFSIZ];
					
					int len;
					while(true) {
						long beforeRead=System.currentTimeMillis();
						if((len=m_inputStream.read(buff))==-1){
							log.info("read from proxy stream retrurn -1,break;");
							break;
						}
						if(len>0) {
							long afterRead=System.currentTimeMillis();
							log.debug("return:"+(new String(buff)));
							m_outputStream.write(buff,0,len);
							m_outputStream.flush();
							proxy.addDownByte(len);
							proxy.addUseTime(afterRead-beforeRead);
							try{
							 // Uses the same kilobytes per second formula as the request side,
							 // marked with a down arrow for received data.
							 speed[speedPos]=proxy.getIp()+"     "+Long.toString((len*1000)/(afterRead-beforeRead)/1024)+"k/s ↓";
							}catch(Exception e){}
						}
						else{
							log.info("read 0 byte from proxy,continue;");
							speed[speedPos]=proxy.getIp()+"     "+"0k/s ↓";
							}
					}
				} catch(SocketTimeoutException e){
					log.debug(e);
				} catch(IOException ioe) {
					log.error("",ioe);
				}catch(Exception ioe) {
					log.error("",ioe);
					}finally{
						log.info("response end!");
					}
					}
		}

}
