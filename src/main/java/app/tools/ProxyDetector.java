package app.tools;

import java.awt.Component;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Iterator;
import java.util.Vector;

/**
 * Finds the HTTP proxies that the JVM's proxy settings name for a host, and opens a tunnel through
 * one.
 */
public class ProxyDetector {

	private static ProxyDetector instance = null;

	public static synchronized ProxyDetector getInstance() {

		if (instance == null) instance = new ProxyDetector();
		return(instance);
	}


	/**
	 * Appends host (String) and port (Integer) of each HTTP proxy for aHost:aPort to aProxyList and
	 * returns how many it found; 0 means a direct connection.
	 */
	public int detect(String aHost, int aPort, Vector aProxyList) {

		int myCount = 0;
		Iterator myProxies = ProxySelector.getDefault().select(URI.create("https://" + aHost + ":" + aPort)).iterator();
		while (myProxies.hasNext()) {
			Proxy myProxy = (Proxy) myProxies.next();
			if (myProxy.type() == Proxy.Type.HTTP && myProxy.address() instanceof InetSocketAddress) {
				InetSocketAddress myAddress = (InetSocketAddress) myProxy.address();
				aProxyList.addElement(myAddress.getHostString());
				aProxyList.addElement(Integer.valueOf(myAddress.getPort()));
				myCount++;
			}
		}
		return(myCount);
	}


	/**
	 * Opens a tunnel (HTTP CONNECT) to aHost:aPort through the proxy. Returns null when the proxy
	 * cannot be reached or refuses, for instance because it asks for a login. aParent is not used.
	 */
	public Socket connect(String aProxy, int aProxyPort, String aHost, int aPort, Component aParent) {

		Socket mySocket = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(aProxy, aProxyPort)));
		try {
			mySocket.connect(InetSocketAddress.createUnresolved(aHost, aPort));
			return(mySocket);
		} catch (IOException ex) {
			try {
				mySocket.close();
			} catch (IOException e) {
			}
			return(null);
		}
	}
}
