/*
 * Tests SecJniBridge against a certificate store made of a roots folder and a PKCS#12 file, both
 * named by secjni.* system properties, with the library found through LibLoader's path. makeStore
 * builds every certificate and key once with openssl and the JDK KeyStore, then sets those
 * properties. openStore opens a fresh session before each test and keeps its Dictionary in store.
 * The tests build server chains, pick a client certificate for a CA name, sign with a stored key
 * and export the client certificates. Each result is compared with the JDK's own parse of the same
 * certificates.
 */
package net.selladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.tools.RuntimeBootstrap;

/**
 * The system certificate store bridge (SecJniBridge) over the stand-in library. openssl makes two
 * roots in the store's roots folder and a CA outside it, a server certificate under the first root and
 * one under the outside CA, and three client certificates whose keys the store's PKCS#12 file holds:
 * "Clé" and "Client 2" under the first root, "Client 3" under the second.
 */
public class SecJniBridgeTest
{
   @ClassRule public static TemporaryFolder folder = new TemporaryFolder();

   /**
    * Maps the short file names (ca1, server, client1 and so on) to parsed certificates, so blocks
    * and expected bytes come from the exact DER openssl wrote.
    */
   static Map<String, X509Certificate> certs = new HashMap<>();
   Dictionary store;

   @BeforeClass public static void makeStore() throws Exception
   {
      new File(folder.getRoot(), "roots").mkdir();
      for (String[] ca : new String[][] { { "ca1", "Sample CA 1" }, { "ca2", "Sample CA 2" }, { "ca3", "Other CA" } })
      {
         run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", ca[0] + ".key", "-out", ca[0] + ".pem", "-subj", "/CN=" + ca[1], "-days", "30");
         certs.put(ca[0], certificate(ca[0]));
      }
      // Only ca1 and ca2 are copied into roots. ca3 stays outside the store, which is why stranger
      // has no chain.
      run("cp", "ca1.pem", "ca2.pem", "roots");
      String[][] issued = { { "server", "server.example", "ca1" }, { "stranger", "stranger.example", "ca3" }, { "client1", "Clé", "ca1" },
         { "client2", "Client 2", "ca1" }, { "client3", "Client 3", "ca2" } };
      KeyStore my = KeyStore.getInstance("PKCS12");
      my.load(null, null);
      for (String[] cert : issued)
      {
         // -utf8 lets the subject carry é as UTF-8.
         run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", cert[0] + ".key", "-out", cert[0] + ".csr", "-utf8", "-subj", "/CN=" + cert[1]);
         run("openssl", "x509", "-req", "-in", cert[0] + ".csr", "-CA", cert[2] + ".pem", "-CAkey", cert[2] + ".key", "-days", "30", "-out", cert[0] + ".pem");
         certs.put(cert[0], certificate(cert[0]));
         if (cert[0].startsWith("client"))
         {
            byte[] key = Base64.getMimeDecoder().decode(pem(cert[0] + ".key"));
            // Each client key is stored under its file name with password "pw", with the leaf
            // alone as its chain.
            my.setKeyEntry(cert[0], KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)), "pw".toCharArray(), new Certificate[] { certs.get(cert[0]) });
         }
      }
      try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), "my.p12")))
      {
         my.store(out, "pw".toCharArray());
      }
      System.setProperty("secjni.roots", new File(folder.getRoot(), "roots").getPath());
      System.setProperty("secjni.my", new File(folder.getRoot(), "my.p12").getPath());
      System.setProperty("secjni.password", "pw");
      RuntimeBootstrap.initPlatform(new String[] { "-h" + folder.getRoot() }, null, null);
   }

   @Before public void openStore()
   {
      // The path is set again before each test, because libraryMissing changes it.
      LibLoader.setLibraryPath(folder.getRoot().getPath());
      CodecState state = new CodecState();
      assertEquals(0, SecJniBridge.openSession(state));
      store = state.dictionary;
   }

   static void run(String... command) throws Exception
   {
      Process p = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes());
      assertEquals(output, 0, p.waitFor());
   }

   static String pem(String name) throws Exception
   {
      String text = Files.readString(new File(folder.getRoot(), name).toPath());
      // Starting at the first line break drops the BEGIN line. The caller's MIME decoder skips the
      // remaining line breaks.
      return text.substring(text.indexOf('\n'), text.indexOf("-----END"));
   }

   static X509Certificate certificate(String name) throws Exception
   {
      try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), name + ".pem")))
      {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
   }

   static Block block(String name) throws Exception
   {
      byte[] der = certs.get(name).getEncoded();
      Block[] block = new Block[1];
      assertEquals(0, Asn1Codec.parseCertificate(der, 0, der.length, 0, 1, null, 0, block));
      return block[0];
   }

   /** The store's chains of the server certificates, as one table. */
   ChainSet chains(String... names) throws Exception
   {
      Block[] blocks = new Block[names.length];
      for (int i = 0; i < names.length; i++)
      {
         blocks[i] = block(names[i]);
      }
      ChainSet[] table = new ChainSet[1];
      // All the named certificates go into one call and come back as one table.
      assertEquals(0, SecJniBridge.buildChainFromCerts(store, blocks, names.length, table));
      return table[0];
   }

   static byte[] bytes(ChunkSet set)
   {
      DataChunk chunk = set.chunks[0];
      return Arrays.copyOfRange(chunk.data, chunk.offset, chunk.offset + chunk.length);
   }

   @Test public void chainOfAServerCertificate() throws Exception
   {
      ChainSet chain = chains("server");
      assertEquals(2, chain.count);
      assertEquals(1, chain.firstCount);
      assertEquals(1, chain.secondCount);
      // The entry at secondIndices[0] gives the root's slot in chain.table, and the value three
      // slots later indexes blocks. That is how the root's DER is reached and compared with ca1.
      int root = chain.table[chain.secondIndices[0]];
      assertArrayEquals(certs.get("ca1").getEncoded(), bytes(chain.blocks[chain.table[root + 3]].chunkSet));
      assertEquals(0, SecJniBridge.forgetCertIniEntry(store));
      SecJniBridge.clearHandle(store);
      // Once clearHandle has run, forgetCertIniEntry returns -6101 instead of 0.
      assertEquals(-6101, SecJniBridge.forgetCertIniEntry(store));
   }

   @Test public void certificateWithNoChainInTheStore() throws Exception
   {
      // stranger alone yields no table. Paired with server, the table has two entries and the
      // server certificate is reached through secondIndices.
      assertNull(chains("stranger"));
      ChainSet chain = chains("stranger", "server");
      assertEquals(2, chain.count);
      assertArrayEquals(certs.get("server").getEncoded(), bytes(chain.blocks[chain.table[chain.secondIndices[0] + 3]].chunkSet));
   }

   /** A table of client certificates whose keys the store holds (record type 7) and their roots (5). */
   static ChainSet clients(String... names) throws Exception
   {
      ChunkSet[] entries = new ChunkSet[1];
      ChainSet[] table = new ChainSet[1];
      byte[][] record = new byte[1][];
      Asn1Codec.allocateBlocks(entries, names.length);
      for (int i = 0; i < names.length; i++)
      {
         byte[] der = certs.get(names[i]).getEncoded();
         // Each certificate becomes a record numbered from 1, with type 7 for clients and 5 for
         // roots, which then fills one chunk of the set.
         assertEquals(0, Asn1Codec.encodeComposite(der, 0, der.length, i + 1, new byte[0], 0, names[i].startsWith("client") ? 7 : 5, 3, record, new int[1]));
         Asn1Codec.setChunkData(entries[0].chunks, i, record[0], 0, record[0].length, 0);
      }
      assertEquals(0, Asn1Codec.createTableFlagged(entries[0], 2, 1, 1, new byte[3], 3, table));
      return table[0];
   }

   /** The subject of the client certificate that findMatchingCert picks for the CA's name (options 1: the store chooses). */
   String pick(ChainSet table, String ca, int options) throws Exception
   {
      int[] picked = new int[1];
      assertEquals(0, SecJniBridge.findMatchingCert(store, table, 0, 0, options, new CodeBook[] { block(ca).subject }, 1, null, picked));
      // A negative index means no match. Otherwise the subject DER of the chosen entry is rendered
      // as RFC 2253 text by X500Principal.
      return picked[0] < 0 ? null : new X500Principal(bytes(table.blocks[table.table[picked[0] + 3]].encodedSubject)).getName();
   }

   @Test public void clientCertificateChosenByCaName() throws Exception
   {
      ChainSet table = clients("client1", "ca1", "client3", "ca2");
      assertEquals("CN=Clé", pick(table, "ca1", 0));
      assertEquals("CN=Client 3", pick(table, "ca2", 1));
      // Whether the test or the store chooses (options 0 or 1), ca1 leads to Clé and ca2 to Client
      // 3. ca3 has no client certificate in the table.
      assertEquals("CN=Clé", pick(table, "ca1", 1));
      assertNull(pick(table, "ca3", 1));
   }

   @Test public void selfSignedClientCertificateChosenByTheStore() throws Exception
   {
      // its chain is the certificate alone, so the store's answer is just its length and the certificate
      run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "client4.key", "-out", "client4.pem", "-subj", "/CN=Client 4", "-days", "30");
      certs.put("client4", certificate("client4"));
      run("openssl", "pkcs12", "-export", "-in", "client4.pem", "-inkey", "client4.key", "-out", "own.p12", "-passout", "pass:pw");
      // setProperty returns the previous value, which the finally block puts back so that later
      // tests open the main store.
      String my = System.setProperty("secjni.my", new File(folder.getRoot(), "own.p12").getPath());
      try
      {
         // Replaces store with a session whose key file holds only client4.
         openStore();
      }
      finally
      {
         System.setProperty("secjni.my", my);
      }
      assertEquals("CN=Client 4", pick(clients("client4"), "client4", 1));
   }

   @Test public void signatureVerifiedByTheJdk() throws Exception
   {
      byte[] keyId = certs.get("client3").getEncoded();
      byte[] digest = MessageDigest.getInstance("SHA-1").digest("signed text".getBytes());
      byte[] signature = new byte[300];
      int[] length = { signature.length };
      // The certificate's DER serves as the key identifier, and the SHA-1 digest is signed as
      // given. A 2048-bit key gives 256 bytes. NONEwithRSA checks the PKCS#1 block around the bare
      // digest, with no DigestInfo.
      assertEquals(0, SecJniBridge.signData(store, keyId, 0, keyId.length, signature, 0, length, digest, 0, digest.length, 0, 0, 0));
      assertEquals(256, length[0]);
      Signature check = Signature.getInstance("NONEwithRSA");
      check.initVerify(certs.get("client3").getPublicKey());
      check.update(digest);
      assertTrue(check.verify(signature, 0, length[0]));
   }

   @Test public void clientCertificatesWrittenAsPkcs12() throws Exception
   {
      byte[][] db = new byte[1][];
      int[] length = new int[1];
      assertEquals(0, SecJniBridge.buildCertChain(store, db, length, null, null, null));
      KeyStore cdb = KeyStore.getInstance("PKCS12");
      // The exported data loads as PKCS#12 with an empty password.
      cdb.load(new ByteArrayInputStream(db[0], 0, length[0]), new char[0]);
      Map<String, String> written = new HashMap<>();
      for (String alias : Collections.list(cdb.aliases()))
      {
         written.put(alias, ((X509Certificate) cdb.getCertificate(alias)).getSubjectX500Principal().getName());
      }
      // a label: the name (a byte a character, so é is lost), the store's cursors, the place in the chain (0: the client certificate); the
      // first root is there once
      assertEquals(Map.of("cl\ufffd : 0 0 0", "CN=Clé", "sample ca 1 : 0 0 1", "CN=Sample CA 1", "client 2 : 0 1 0", "CN=Client 2",
         "client 3 : 0 2 0", "CN=Client 3", "sample ca 2 : 0 2 1", "CN=Sample CA 2"), written);
   }

   @Test public void libraryMissing() throws Exception
   {
      LibLoader.setLibraryPath(null);
      // A null library path gives -6103, and a roots folder that does not exist gives -6104.
      assertEquals(-6103, SecJniBridge.openSession(new CodecState()));
      LibLoader.setLibraryPath(folder.getRoot().getPath());
      String roots = System.setProperty("secjni.roots", new File(folder.getRoot(), "none").getPath());
      try
      {
         assertEquals(-6104, SecJniBridge.openSession(new CodecState()));
      }
      finally
      {
         System.setProperty("secjni.roots", roots);
      }
   }
}
