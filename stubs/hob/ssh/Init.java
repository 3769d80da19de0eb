/*
 * Stand-in for the SSH component (package hob.ssh), which is not part of this program; it hands on
 * to the SSH client library JSch. connect(Hashtable) logs in to an SSH server, forwards a local
 * port on 127.0.0.1 to the target through it, and answers a Socket to that port; closing the Socket
 * ends the SSH session. The table's keys (text values):
 *   host, port (default 22)   the SSH server
 *   user                      the login name
 *   password, identity        the password, or a private key file (either, or both)
 *   knownhosts                a known_hosts file to check the server's key against; without it
 *                             any server key is taken
 *   target                    "host:port" to connect to from the server
 * "comp", the component for dialogs, is not used.
 */
package hob.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.awt.Component;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

public class Init {

	public Init(Component comp) {
	}

	public Socket connect(Hashtable info) throws JSchException, IOException {
		JSch jsch = new JSch();
		if (info.get("identity") != null)
			jsch.addIdentity((String) info.get("identity"));
		if (info.get("knownhosts") != null)
			jsch.setKnownHosts((String) info.get("knownhosts"));
		String port = (String) info.get("port");
		Session session = jsch.getSession((String) info.get("user"), (String) info.get("host"), (port == null) ? 22 : Integer.parseInt(port));
		if (info.get("password") != null)
			session.setPassword((String) info.get("password"));
		if (info.get("knownhosts") == null)
			session.setConfig("StrictHostKeyChecking", "no");
		session.connect(30000);
		String target = (String) info.get("target");
		int colon = target.lastIndexOf(':');
		int local = session.setPortForwardingL("127.0.0.1", 0, target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
		return new Socket("127.0.0.1", local) {
			public synchronized void close() throws IOException {
				super.close();
				session.disconnect();
			}
		};
	}
}
