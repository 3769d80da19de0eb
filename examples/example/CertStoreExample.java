/*
 * Example caller of the system certificate store bridge (net.selladex.SecJniBridge), here over the
 * stand-in library (stubs/net/selladex/HOBsecJNI.java, its files named by system properties): it
 * writes the user's certificates and their chains as certstore.cdb into the folder, builds the
 * store's chain of a server certificate, picks the client certificate whose root is the
 * root of that chain, signs a digest with its key in the store, checks the signature with the JDK
 * and closes. Arguments: folder server-certificate client-certificate (PEM or DER files); the folder
 * stands for the library's folder and is the home folder where its files are unpacked.
 */
package example;

import app.tools.RuntimeBootstrap;
import net.selladex.Asn1Codec;
import net.selladex.Block;
import net.selladex.ChainSet;
import net.selladex.ChunkSet;
import net.selladex.CodeBook;
import net.selladex.CodecState;
import net.selladex.DataChunk;
import net.selladex.LibLoader;
import net.selladex.SecJniBridge;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

public class CertStoreExample {

  public static void main (String[] args) throws Exception {
    RuntimeBootstrap.initPlatform(new String[] {"-h" + args[0]}, null, null);
    LibLoader.setLibraryPath(args[0]);
    CodecState state = new CodecState();
    int rc = SecJniBridge.openSession(state);
    if (rc != 0) {
      System.out.println("store not opened: " + rc);
      return;
    }
    // The user's certificates and their chains as .cdb bytes (PKCS#12, empty password, labels as aliases).
    byte[][] db = new byte[1][];
    int[] dbLength = new int[1];
    rc = SecJniBridge.buildCertChain(state.dictionary, db, dbLength, null, null, null);
    if (rc == 0) {
      Files.write(Paths.get(args[0], "certstore.cdb"), Arrays.copyOf(db[0], dbLength[0]));
      KeyStore cdb = KeyStore.getInstance("PKCS12");
      cdb.load(new ByteArrayInputStream(db[0], 0, dbLength[0]), new char[0]);
      System.out.println("certstore.cdb: " + dbLength[0] + " bytes, labels " + Collections.list(cdb.aliases()));
    } else {
      System.out.println("no .cdb written (" + rc + ")");
    }
    byte[] server = OcspCheck.read(args[1]);
    Block[] block = new Block[1];
    ChainSet[] chain = new ChainSet[1];
    Asn1Codec.parseCertificate(server, 0, server.length, 0, 1, null, 0, block);
    rc = SecJniBridge.buildChainFromCerts(state.dictionary, block, 1, chain);
    if (rc != 0 || chain[0] == null) {
      System.out.println("no chain in the store for " + args[1] + " (" + rc + ")");
      return;
    }
    Block root = chain[0].blocks[chain[0].table[chain[0].firstIndices[0] + 3]];
    System.out.println("chain of " + chain[0].count + " certificates, " + chain[0].firstCount + " root: " + certificate(root).getSubjectX500Principal());

    // The client certificate (record type 7: its key is in the store) and the root as a table.
    byte[] client = OcspCheck.read(args[2]);
    DataChunk rootDer = root.chunkSet.chunks[0];
    byte[][] record = new byte[1][];
    ChunkSet[] entries = new ChunkSet[1];
    Asn1Codec.allocateBlocks(entries, 2);
    Asn1Codec.encodeComposite(client, 0, client.length, 1, new byte[0], 0, 7, 0, record, new int[1]);
    Asn1Codec.setChunkData(entries[0].chunks, 0, record[0], 0, record[0].length, 0);
    Asn1Codec.encodeComposite(rootDer.data, rootDer.offset, rootDer.length, 2, new byte[0], 0, 5, 0, record, new int[1]);
    Asn1Codec.setChunkData(entries[0].chunks, 1, record[0], 0, record[0].length, 0);
    ChainSet[] table = new ChainSet[1];
    Asn1Codec.createTableFlagged(entries[0], 2, 1, 1, new byte[3], 3, table);
    int[] pick = new int[1];
    rc = SecJniBridge.findMatchingCert(state.dictionary, table[0], 0, 0, 1, new CodeBook[] {root.subject}, 1, null, pick);
    if (rc != 0 || pick[0] < 0) {
      System.out.println("no client certificate for that root (" + rc + ")");
      return;
    }
    Block picked = table[0].blocks[table[0].table[pick[0] + 3]];
    System.out.println("client certificate: " + certificate(picked).getSubjectX500Principal());

    byte[] digest = MessageDigest.getInstance("SHA-1").digest("text to sign".getBytes());
    byte[] signature = new byte[1024];
    int[] length = {signature.length};
    DataChunk keyId = picked.chunkSet.chunks[0];
    rc = SecJniBridge.signData(state.dictionary, keyId.data, keyId.offset, keyId.length, signature, 0, length, digest, 0, digest.length, 0, 0, 0);
    Signature check = Signature.getInstance("NONEwithRSA");
    check.initVerify(certificate(picked).getPublicKey());
    check.update(digest);
    System.out.println("signature of " + length[0] + " bytes (" + rc + "), verified by the JDK: " + (rc == 0 && check.verify(signature, 0, length[0])));
    SecJniBridge.clearHandle(state.dictionary);
  }

  private static X509Certificate certificate (Block block) throws GeneralSecurityException {
    DataChunk der = block.chunkSet.chunks[0];
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der.data, der.offset, der.length));
  }
}
