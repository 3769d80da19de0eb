/*
 * Tests the OCSP revocation check end to end against real openssl ocsp responder processes on
 * loopback. makeCertificates writes every key and certificate, plus the responder's index, into a
 * temporary folder once per class, and loads the CA into caTable. Each test starts its own
 * responders, and stopResponders kills them afterwards. check() runs the whole
 * SslHandshake.runProcess on one certificate and returns the result bits. session() and process()
 * call buildRequest, postOcspRequest, parseResponse and checkResponse separately, so that the
 * session that was sent and the session checked against the response can differ. requestText()
 * hands a built request to openssl to print.
 */
package net.selladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OCSP check (SslHandshake with OcspClient) against openssl's responder on loopback, started by
 * each test and killed by its pid. A CA issues certificates 1001 (good), 1002 (revoked) and 1003 (not
 * in the index); a self-signed DSA certificate can sign the responses instead of the CA.
 */
public class OcspCheckTest
{
   @ClassRule public static TemporaryFolder folder = new TemporaryFolder();

   /**
    * Holds only the CA certificate; it is the trust table that most checks pass.
    */
   static ChainSet caTable;
   List<Process> responders = new ArrayList<>();

   @BeforeClass public static void makeCertificates() throws Exception
   {
      // The CA certificate and key also sign the responses unless a responder is started with
      // other signer options.
      run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA", "-days", "30");
      for (String serial : new String[] { "1001", "1002", "1003" })
      {
         run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", serial + ".key", "-out", serial + ".csr", "-subj", "/CN=leaf " + serial);
         // -set_serial gives each leaf the hexadecimal serial of its file name, so the index lines
         // below can refer to them by that number.
         run("openssl", "x509", "-req", "-in", serial + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "0x" + serial, "-days", "30", "-out", serial + ".pem");
      }
      // The DSA parameters with a 160-bit q give a second signer type, which the request test
      // expects to appear as dsaWithSHA1.
      run("openssl", "genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsa.param");
      run("openssl", "genpkey", "-paramfile", "dsa.param", "-out", "dsa.key");
      run("openssl", "req", "-x509", "-key", "dsa.key", "-out", "dsa.pem", "-subj", "/CN=DSA responder", "-days", "30");
      // openssl prints "serial=" followed by the hex serial, so dropping the first seven
      // characters leaves the serial for the CA's index line.
      String caSerial = run("openssl", "x509", "-in", "ca.pem", "-noout", "-serial").trim().substring(7);
      // The index marks the CA and 1001 as valid and 1002 as revoked. 1003 has no line at all,
      // which is what the unknown-serial test relies on.
      Files.writeString(new File(folder.getRoot(), "index.txt").toPath(), "V\t391231000000Z\t\t" + caSerial + "\tunknown\t/CN=Test CA\n"
         + "V\t391231000000Z\t\t1001\tunknown\t/CN=leaf 1001\n" + "R\t391231000000Z\t250101000000Z,keyCompromise\t1002\tunknown\t/CN=leaf 1002\n");
      caTable = table("ca.pem");
   }

   @After public void stopResponders()
   {
      for (Process responder : responders)
      {
         // The responder may run under faketime, so child processes are destroyed as well as the
         // process that was started.
         responder.descendants().forEach(ProcessHandle::destroy);
         responder.destroy();
      }
   }

   static String run(String... command) throws Exception
   {
      Process p = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes());
      // The command's combined output is the assertion message, so a failing openssl call shows
      // what it printed.
      assertEquals(output, 0, p.waitFor());
      return output;
   }

   static int freePort() throws Exception
   {
      // Binding port 0 lets the system choose a free port. The socket closes on return, leaving
      // that number for the responder or, unused, for the unreachable test.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         return socket.getLocalPort();
      }
   }

   /** Starts the responder, signing with the CA unless options say otherwise, its clock shifted by clock (faketime) if given; returns its URL. */
   String responder(String clock, String... options) throws Exception
   {
      int port = freePort();
      // faketime -f takes an offset such as "-1d" and shifts the responder's clock. Caller options
      // are appended after the defaults.
      List<String> command = new ArrayList<>(clock == null ? List.of() : List.of("faketime", "-f", clock));
      // -rmd sha1 sets the response signature digest, and -nmin 60 puts nextUpdate one hour after
      // the responder's time.
      command.addAll(List.of("openssl", "ocsp", "-index", "index.txt", "-port", "" + port, "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem", "-rmd", "sha1", "-nmin", "60"));
      command.addAll(Arrays.asList(options));
      File log = new File(folder.getRoot(), "responder" + port + ".log");
      Process responder = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
      responders.add(responder);
      // Polls the log every 50 ms, up to 200 times (about ten seconds), until the responder
      // reports it is listening. If the process dies first, the test fails at once with the log as
      // the message.
      for (int i = 0; i < 200 && !Files.readString(log.toPath()).contains("waiting for OCSP client connections"); i++)
      {
         assertTrue(Files.readString(log.toPath()), responder.isAlive());
         Thread.sleep(50);
      }
      return "http://127.0.0.1:" + port + "/";
   }

   static byte[] pem(String name) throws Exception
   {
      String text = Files.readString(new File(folder.getRoot(), name).toPath());
      // Takes the first PEM block: the base64 from the line after the BEGIN marker up to the END
      // marker. The MIME decoder skips the line breaks.
      int begin = text.indexOf('\n', text.indexOf("-----BEGIN"));
      return Base64.getMimeDecoder().decode(text.substring(begin, text.indexOf("-----END", begin)));
   }

   static Block block(String name) throws Exception
   {
      byte[] der = pem(name);
      Block[] block = new Block[1];
      assertEquals(0, Asn1Codec.parseCertificate(der, 0, der.length, 0, 1, null, 0, block));
      return block[0];
   }

   static ChainSet table(String... names) throws Exception
   {
      ChunkSet[] entries = new ChunkSet[1];
      ChainSet[] table = new ChainSet[1];
      Asn1Codec.allocateBlocks(entries, names.length);
      for (int i = 0; i < names.length; i++)
      {
         byte[] der = pem(names[i]);
         // Each certificate's DER becomes one chunk of a set sized to the list of names, and
         // createTableFlagged turns the set into a trust table.
         Asn1Codec.setChunkData(entries[0].chunks, i, der, 0, der.length, 0);
      }
      assertEquals(0, Asn1Codec.createTableFlagged(entries[0], 2, 1, 1, new byte[3], 3, table));
      return table[0];
   }

   /** The result of the whole check (runProcess) of one certificate. */
   static int check(String url, ChainSet trusted, String name) throws Exception
   {
      Params p = SslHandshake.newParams();
      p.chain = new Block[] { block(name) };
      p.chainLength = 1;
      p.trustStore = trusted;
      p.urls = (url + "\0\0").getBytes();
      // runProcess returns 0 even for a revoked certificate or an unreachable responder; the
      // outcome of the check is in p.result.
      assertEquals(0, SslHandshake.runProcess(p));
      return p.result;
   }

   @Test public void goodAndRevokedCertificates() throws Exception
   {
      String url = responder(null);
      // 1001 is valid in the index and gives 0, while 1002 is revoked there and gives 2048.
      assertEquals(0, check(url, caTable, "1001.pem"));
      assertEquals(2048, check(url, caTable, "1002.pem"));
   }

   @Test public void serialTheResponderDoesNotKnow() throws Exception
   {
      // 1003 has no line in the index, and the check reports 1024.
      assertEquals(1024, check(responder(null), caTable, "1003.pem"));
   }

   @Test public void responderFoundInTheTrustTableByNameOrKey() throws Exception
   {
      String url = responder(null, "-rsigner", "dsa.pem", "-rkey", "dsa.key");
      // With the DSA certificate signing, a table that holds only the CA gives 4. A table that
      // also holds the DSA certificate accepts the response. With -resp_key_id the CA signer is
      // named by key hash rather than by name, and the CA table still finds it.
      assertEquals(4, check(url, caTable, "1001.pem"));
      assertEquals(0, check(url, table("ca.pem", "dsa.pem"), "1001.pem"));
      assertEquals(0, check(responder(null, "-resp_key_id"), caTable, "1001.pem"));
   }

   @Test public void responseOutsideTheTimeWindow() throws Exception
   {
      // a day behind: producedAt is too old for a response to a nonce, nextUpdate has passed
      assertEquals(16 | 512, check(responder("-1d"), caTable, "1001.pem"));
   }

   @Test public void otherConnectionsStillFollowRedirects() throws Exception
   {
      // Besides passing the check, the JVM-wide default for following HTTP redirects must still be
      // on after the OCSP request.
      assertEquals(0, check(responder(null), caTable, "1001.pem"));
      assertTrue(HttpURLConnection.getFollowRedirects());
   }

   @Test public void unreachableResponder() throws Exception
   {
      // Nothing listens on a port that freePort has just released, so the connection fails and the
      // result is 1.
      assertEquals(1, check("http://127.0.0.1:" + freePort() + "/", caTable, "1001.pem"));
   }

   static Session session(Block signer, int flags) throws Exception
   {
      Block[] chain = { block("1001.pem"), block("ca.pem") };
      Session[] session = new Session[1];
      // The chain is the leaf and its CA. signer is null for an unsigned request, and flags 2
      // leaves out the nonce, as requestText's plain case shows.
      assertEquals(0, SslHandshake.buildRequest(chain, 2, 0, signer, -1, flags, session));
      return session[0];
   }

   /** Posts the request of sent and checks the response against checked; returns the result bits. */
   static int process(String url, Session sent, Session checked, int flags)
   {
      // Only the first chunk of the built request is posted.
      DataChunk request = sent.request.chunks[0];
      byte[][] response = new byte[1][];
      int[] length = new int[1];
      Context[] context = new Context[1];
      assertEquals(0, OcspClient.postOcspRequest(url, request.data, request.offset, request.length, response, length));
      assertEquals(0, SslHandshake.parseResponse(response[0], 0, length[0], flags, context));
      // The response is checked against checked rather than sent, which lets a test pair a
      // response with a nonce it does not carry.
      assertEquals(0, SslHandshake.checkResponse(context[0], checked, caTable, flags, 240));
      return context[0].resultFlags;
   }

   @Test public void nonceMissingOrNotMatching() throws Exception
   {
      String url = responder(null);
      Session withNonce = session(null, 0);
      Session withoutNonce = session(null, 2);
      assertEquals(0, process(url, withNonce, withNonce, 0));
      // A response to a request without a nonce, checked against a session that has one, gives 8
      // unless flags 4 is passed (next line). A second session with its own nonce also gives 8,
      // because the two nonces differ.
      assertEquals(8, process(url, withoutNonce, withNonce, 0));
      assertEquals(0, process(url, withoutNonce, withNonce, 4));
      assertEquals(8, process(url, session(null, 0), withNonce, 0));
   }

   /** The certificate's block with its private key numbers (RSA n, e, d, p, q, dP, dQ, qInv; DSA p, q, g, y, x). */
   static Block signer(String name) throws Exception
   {
      Block block = block(name + ".pem");
      // kind 0 selects an RSA key factory and any other kind a DSA one. The key file is the PKCS#8
      // PEM that openssl wrote.
      PrivateKey key = KeyFactory.getInstance(block.kind == 0 ? "RSA" : "DSA").generatePrivate(new PKCS8EncodedKeySpec(pem(name + ".key")));
      BigInteger[] numbers;
      if (key instanceof RSAPrivateCrtKey k)
         numbers = new BigInteger[] { k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
      else
      {
         DSAPrivateKey k = (DSAPrivateKey) key;
         // The DSA private key object carries only x and the parameters, so the public value y is
         // recomputed as g^x mod p.
         numbers = new BigInteger[] { k.getParams().getP(), k.getParams().getQ(), k.getParams().getG(), k.getParams().getG().modPow(k.getX(), k.getParams().getP()), k.getX() };
      }
      ChunkSet[] keys = new ChunkSet[1];
      Asn1Codec.allocateBlocks(keys, numbers.length);
      for (int i = 0; i < numbers.length; i++)
      {
         // toByteArray gives big-endian two's complement, so a number whose top bit is set gains a
         // leading zero byte.
         byte[] number = numbers[i].toByteArray();
         Asn1Codec.setChunkData(keys[0].chunks, i, number, 0, number.length, 0);
      }
      block.keyChunks = keys[0];
      return block;
   }

   /** The text that openssl reads from the request; a signature is checked by the JDK first. */
   static String requestText(String signerName, int flags) throws Exception
   {
      Block signer = signerName == null ? null : signer(signerName);
      DataChunk request = session(signer, flags).request.chunks[0];
      byte[] der = Arrays.copyOfRange(request.data, request.offset, request.offset + request.length);
      // A request built with flags bit 1 carries no signature, as the last case in the test shows,
      // so verification runs only for signed requests.
      if (signer != null && (flags & 1) == 0)
      {
         DataChunk[][] parts = new DataChunk[1][];
         Asn1Codec.allocateChunks(parts, 2);
         // decodeStream extracts two parts from the request's DER. The first is the signed bytes
         // and the second is the signature value, which is how the JDK verification below uses
         // them.
         assertEquals(0, Asn1Codec.decodeStream(der, 0, der.length, "S{*t[0]S{S{O*?}Bc[0]*?}}", 0, parts[0], 0));
         Signature jdk = Signature.getInstance(signer.kind == 0 ? "SHA1withRSA" : "SHA1withDSA");
         jdk.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem(signerName + ".pem"))));
         jdk.update(parts[0][0].data, parts[0][0].offset, parts[0][0].length);
         assertTrue(jdk.verify(parts[0][1].data, parts[0][1].offset, parts[0][1].length));
      }
      Files.write(new File(folder.getRoot(), "request.der").toPath(), der);
      // With -reqin and -req_text, openssl only prints the parsed request; no responder is
      // involved.
      return run("openssl", "ocsp", "-reqin", "request.der", "-req_text");
   }

   @Test public void requestsWithAndWithoutNonceAndSignature() throws Exception
   {
      String plain = requestText(null, 2);
      assertTrue(plain, plain.contains("Serial Number: 1001"));
      // Flags 2 with no signer must give a request with no nonce, no signature and no requestor
      // name.
      assertFalse(plain, plain.contains("Nonce") || plain.contains("Signature") || plain.contains("Requestor Name"));
      String rsa = requestText("1002", 0);
      // An RSA signer with flags 0 adds its subject as requestor name, a nonce and an RSA-SHA1
      // signature.
      assertTrue(rsa, rsa.contains("Requestor Name: DirName:CN = leaf 1002") && rsa.contains("OCSP Nonce") && rsa.contains("sha1WithRSAEncryption"));
      String dsa = requestText("dsa", 2);
      assertTrue(dsa, dsa.contains("Requestor Name: DirName:CN = DSA responder") && dsa.contains("dsaWithSHA1") && !dsa.contains("Nonce"));
      // Flags 1 with a signer still gives an unsigned request.
      assertFalse(requestText("1002", 1).contains("Signature"));
   }
}
