package net.selladex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is the SSL engine behind SecureSocket, built on the JDK's JSSE; its sessions are known
 * by handle. The certificate database (.cdb) is a PKCS#12 store opened with the password; its
 * trusted certificates (or, without a database, the JDK's) are the roots, and its keys are offered
 * when the server asks for a client certificate.
 *
 * The handshake takes any server certificate; verifyPeerCertificates then checks the chain and, on a
 * problem, calls the callback that SslParams names (callbackMethod on callbackObject) with the
 * problem bits, the described chain and the SHA-1 of the server certificate. Bit 1 is always set;
 * 2: expired or not valid yet, 4: bad signature, 0x80: key usage, 0x10: no trusted root. The
 * connection goes on when the callback returns 1.
 */
public class SslContext
{
   private SSLSocketFactory factory = null;
   private String[] protocols = null;
   private Set roots = new HashSet();
   private Object callbackObject;
   private String callbackMethod;
   private Hashtable sessions = new Hashtable();
   private int lastHandle = 0;

   /**
    * The password is the first line of the given bytes. Sets params.errorCode to -410 when the
    * database does not open with it, to -1 for another problem.
    */
   public SslContext(SslParams params) {
      callbackObject = params.callbackObject;
      callbackMethod = params.callbackMethod;
      KeyStore store = null;
      try {
         if (params.certDatabase != null) {
            store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(params.certDatabase, 0, params.certDatabaseLength), chars(params.password, params.passwordLength));
         }
      } catch (Exception e) {
         params.errorCode = -410;
         return;
      }
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(store);
         X509Certificate[] trusted = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
         for (int i = 0; i < trusted.length; i++) {
            roots.add(new TrustAnchor(trusted[i], null));
         }
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(store, chars(params.keyPassword, params.keyPasswordLength));
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(kmf.getKeyManagers(), new TrustManager[] {new AnyServer()}, null);
         protocols = ChainBuilder.readConfig(params.config, params.configLength).getProperty("protocols").trim().split("\\s*,\\s*");
         context.createSSLEngine().setEnabledProtocols(protocols);
         factory = context.getSocketFactory();
      } catch (Exception e) {
         params.errorCode = -1;
      }
   }

   private static char[] chars(byte[] data, int length) {
      return (data == null) ? null : new String(data, 0, length).split("\\R", 2)[0].toCharArray();
   }

   public int openSession(String host, InetAddress address, int port, InetAddress iface, int localPort) throws IOException {
      Socket socket = new Socket();
      if (iface != null) {
         socket.bind(new InetSocketAddress(iface, localPort));
      }
      socket.connect((address != null) ? new InetSocketAddress(address, port) : new InetSocketAddress(host, port));
      return start(socket, host);
   }

   public int attachSession(Socket socket) throws IOException {
      return start(socket, socket.getInetAddress().getHostName());
   }

   private int start(Socket socket, String host) throws IOException {
      SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, socket.getPort(), true);
      ssl.setEnabledProtocols(protocols);
      ssl.startHandshake();
      synchronized (sessions) {
         sessions.put(Integer.valueOf(++lastHandle), ssl);
         return lastHandle;
      }
   }

   private SSLSocket session(int handle) throws IOException {
      SSLSocket ssl = (SSLSocket) sessions.get(Integer.valueOf(handle));
      if (ssl == null) {
         throw new IOException("session closed");
      }
      return ssl;
   }

   public Socket getSocket(int handle) {
      return (Socket) sessions.get(Integer.valueOf(handle));
   }

   /** The server's chain, its DER certificates one after the other. No OCSP response is asked for. */
   public int getPeerCertificates(int handle, byte[][] chain, int[] chainCount, byte[][] ocsp, int[] ocspCount, int[] chainLen, int[] ocspLen) {
      try {
         Certificate[] certs = session(handle).getSession().getPeerCertificates();
         chain[0] = encode(certs);
         chainCount[0] = certs.length;
         chainLen[0] = chain[0].length;
         ocsp[0] = null;
         ocspCount[0] = 0;
         ocspLen[0] = 0;
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   private static byte[] encode(Certificate[] certs) throws IOException, GeneralSecurityException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < certs.length; i++) {
         out.write(certs[i].getEncoded());
      }
      return out.toByteArray();
   }

   /** Returns 0 for a chain that is valid or that the callback accepts, -224 for one it rejects. */
   public int verifyPeerCertificates(int handle, byte[] chain, int chainLen, byte[] ocsp) {
      int problem;
      List certs;
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         certs = new ArrayList(factory.generateCertificates(new ByteArrayInputStream(chain, 0, chainLen)));
         try {
            PKIXParameters pkix = new PKIXParameters(roots);
            pkix.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(certs), pkix);
            return 0;
         } catch (CertPathValidatorException e) {
            problem = problemBit(e.getReason());
         } catch (InvalidAlgorithmParameterException e) {
            problem = 0x10;
         }
      } catch (GeneralSecurityException e) {
         return -1;
      }
      Block[] block = new Block[1];
      KeyBlockSet[][] described = new KeyBlockSet[1][];
      byte[] sha1 = new byte[20];
      int rc = Asn1Codec.decode(chain, 0, chainLen, 0, certs.size(), null, 0, block);
      if (rc == 0) {
         rc = Asn1Codec.extractCertificates(block, 1, described, sha1);
      }
      if (rc != 0) {
         return rc;
      }
      return (askUser(1 | problem, described[0], sha1) == 1) ? 0 : -224;
   }

   private static int problemBit(CertPathValidatorException.Reason reason) {
      if (reason == BasicReason.EXPIRED || reason == BasicReason.NOT_YET_VALID) {
         return 0x02;
      } else if (reason == BasicReason.INVALID_SIGNATURE) {
         return 0x04;
      } else if (reason == PKIXReason.INVALID_KEY_USAGE) {
         return 0x80;
      } else if (reason == PKIXReason.NO_TRUST_ANCHOR) {
         return 0x10;
      }
      return 0;
   }

   /** Calls the callback that SslParams names; returns its answer, or -1 when there is none. */
   protected int askUser(int problem, KeyBlockSet[] certs, byte[] sha1) {
      try {
         Method method = callbackObject.getClass().getMethod(callbackMethod, new Class[] {int.class, Object.class, int.class, byte[].class});
         return ((Integer) method.invoke(callbackObject, new Object[] {Integer.valueOf(problem), certs, Integer.valueOf(certs.length), sha1})).intValue();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Connection information: a 192-byte header (not filled here), the host name of the server
    * certificate (the CN of its subject) as a 2-byte count and 2 bytes a character, then the 2-byte
    * length and the DER certificates of the chain. With data null only numOfBytes[0] is set.
    */
   public int receive(int handle, byte[] data, int[] numOfBytes) {
      try {
         Certificate[] certs = session(handle).getSession().getPeerCertificates();
         byte[] chain = encode(certs);
         String name = hostName((X509Certificate) certs[0]);
         numOfBytes[0] = 192 + 2 + 2 * name.length() + 2 + chain.length;
         if (data != null) {
            int n = Asn1Codec.putChars(data, 192, name);
            data[n] = (byte) (chain.length >> 8);
            data[n + 1] = (byte) chain.length;
            System.arraycopy(chain, 0, data, n + 2, chain.length);
         }
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   private static String hostName(X509Certificate cert) throws Exception {
      String name = cert.getSubjectX500Principal().getName();
      List rdns = new LdapName(name).getRdns();
      for (int i = 0; i < rdns.size(); i++) {
         Rdn rdn = (Rdn) rdns.get(i);
         if (rdn.getType().equalsIgnoreCase("CN")) {
            return rdn.getValue().toString();
         }
      }
      return name;
   }

   /** Returns the count read, 0 at the end of the data, -13000 on a timeout, -1 on an error. */
   public int read(int handle, byte[] b, int off, int len) {
      try {
         int n = session(handle).getInputStream().read(b, off, len);
         return (n < 0) ? 0 : n;
      } catch (SocketTimeoutException e) {
         return -13000;
      } catch (IOException e) {
         return -1;
      }
   }

   public int write(int handle, byte[] b, int off, int len) {
      try {
         session(handle).getOutputStream().write(b, off, len);
         return len;
      } catch (IOException e) {
         return -1;
      }
   }

   public int available(int handle) {
      try {
         return session(handle).getInputStream().available();
      } catch (IOException e) {
         return -1;
      }
   }

   public int getTimeout(int handle, int[] timeout) {
      try {
         timeout[0] = session(handle).getSoTimeout();
         return 0;
      } catch (IOException e) {
         return -1;
      }
   }

   public int setTimeout(int handle, int timeout) {
      try {
         session(handle).setSoTimeout(timeout);
         return 0;
      } catch (IOException e) {
         return -1;
      }
   }

   /** Closes the session; a closed or unknown handle is left alone. */
   public void closeSession(int handle) {
      Socket socket = (Socket) sessions.remove(Integer.valueOf(handle));
      try {
         if (socket != null) {
            socket.close();
         }
      } catch (IOException e) {
      }
   }

   /** Takes every server certificate in the handshake: verifyPeerCertificates judges the chain. */
   private static class AnyServer implements X509TrustManager
   {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
