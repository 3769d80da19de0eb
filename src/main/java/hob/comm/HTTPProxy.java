package hob.comm;

import hob.comm.dyn.DlgUserPwd;
import hob.hlc.HlSet;
import hob.tools.AHM;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The HTTP proxy login that app.tools.RuntimeBootstrap loads by name: a CONNECT on the open
 * streams of a connection to the proxy, with a Basic login, as hob.tools.CHM.getHTTPsock sends it.
 */
public class HTTPProxy {

	private Component parent;

	public HTTPProxy() {
	}

	/** A proxy that asks for a login (407) asks the user in a dialog over the parent's frame. */
	public HTTPProxy(Component parent) {
		this.parent = parent;
	}

	/**
	 * params: HOST the target "host:port", UP the login "user:password" (none: no login); CN and
	 * DN, the computer's and the domain's name, do not go into a Basic login. Answers 0 when the
	 * tunnel stands, 2 when the proxy asked for a login and the user gave one (now in UP): try
	 * again on a new connection; 1 otherwise.
	 */
	public Integer HTTPAuth(DataInputStream in, DataOutputStream out, Hashtable params) throws IOException {
		String request = "CONNECT " + params.get("HOST") + " HTTP/1.0\r\n";
		String login = (String) params.get("UP");
		if (login != null) {
			byte[] b = login.getBytes();
			byte[][] b64 = new byte[1][];
			int[] len = new int[1];
			HlSet.ConHTBa(b, b.length, b64, len);
			request += "Proxy-Authorization: Basic " + new String(b64[0], 0, len[0]) + "\r\n";
		}
		out.write((request + "\r\n").getBytes());
		out.flush();
		String status = in.readLine();
		// the headers end at an empty line; what follows belongs to the tunnel
		for (String line = status; line != null && line.length() > 0;)
			line = in.readLine();
		String[] words = (status == null) ? new String[0] : status.split(" ");
		if (words.length > 1 && words[1].equals("200"))
			return Integer.valueOf(0);
		if (words.length > 1 && words[1].equals("407") && parent != null) {
			int colon = (login == null) ? -1 : login.indexOf(':');
			String[] p = { (colon < 0) ? login : login.substring(0, colon), (colon < 0) ? null : login.substring(colon + 1), "HTTPS-Proxy Tunneling" };
			new DlgUserPwd(AHM.getNearestFrame(parent), p);
			if (p[0] != null) {
				params.put("UP", p[0] + ':' + p[1]);
				return Integer.valueOf(2);
			}
		}
		return Integer.valueOf(1);
	}
}
