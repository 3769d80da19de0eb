import hob.hltc.Settings;
import hob.hltc.c_initssl_v2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Connects through c_initssl_v2 to an SSL server, prints the subject of the server certificate,
 * sends a line and prints the line that comes back.
 * Arguments: host port line [NAME=value ...], for instance SSLDIR=examples/ssl HOMEDIR=/tmp/home.
 */
public class SslClientExample {

	public static void main(String[] args) throws Exception {
		Properties parameters = new Properties();
		for (int i = 3; i < args.length; i += 1) {
			int eq = args[i].indexOf('=');
			parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Settings settings = new Settings(parameters);
		c_initssl_v2 ssl = new c_initssl_v2();
		ssl.loadSettings(null, settings, false);
		Socket socket = ssl.createSocket(args[0], Integer.parseInt(args[1]), null, new String[0], settings, null, null, false);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ssl.getPeerCertificate(socket)));
		System.out.println("subject: " + cert.getSubjectX500Principal().getName());
		socket.getOutputStream().write((args[2] + "\n").getBytes());
		System.out.println("reply: " + new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		socket.close();
	}
}
