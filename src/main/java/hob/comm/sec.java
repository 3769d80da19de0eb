package hob.comm;

import hob.hltc.Settings;
import hob.hltc.SslInitException;
import hob.hltc.c_initssl_v2;
import hob.tools.AHM;

import java.awt.Component;
import java.net.Socket;

/**
 * The SSL helper that hob.tools.CHM and app.tools.RuntimeBootstrap load by name: it opens SSL
 * connections through hob.hltc.c_initssl_v2 with the settings in the system properties (SSLDIR,
 * SSLFILE, HOMEDIR, ...); certificate problems are asked about in a dialog over the parent's frame.
 */
public class sec {

	private final Component parent;
	private final boolean trustAll;

	public sec(Component parent) {
		this(parent, Boolean.FALSE);
	}

	/** trustAll: take any server certificate, and any host name, without asking. */
	public sec(Component parent, Boolean trustAll) {
		this.parent = parent;
		this.trustAll = trustAll.booleanValue();
	}

	/**
	 * chan is the server's host name, or a connected Socket to run SSL over. The certificate must
	 * be issued for the host connected to.
	 */
	public Socket SSLConnect(Object chan, int port) throws SslInitException {
		Settings settings = new Settings(System.getProperties());
		c_initssl_v2 ssl = trustAll ? new c_initssl_v2() {
			public int askUserShowDialog(int dialgType, Object publicCerts, int certListSize, byte[] originatorCert) {
				return 1;
			}
		} : new c_initssl_v2();
		ssl.loadSettings(null, settings, false);
		String host = (chan instanceof Socket) ? null : (String) chan;
		Socket socket = (chan instanceof Socket) ? (Socket) chan : null;
		return ssl.createSocket(host, port, socket, trustAll ? null : new String[0], settings, () -> AHM.getNearestFrame(parent), null, false);
	}
}
