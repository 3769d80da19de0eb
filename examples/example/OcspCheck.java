/*
 * Example caller of the OCSP check (net.selladex.SslHandshake): asks the responder at the URL for the
 * status of each certificate, with the issuer's certificate as the trust table, and prints it.
 * Arguments: issuer-certificate url certificate ... (PEM or DER files).
 */
package example;

import net.selladex.Asn1Codec;
import net.selladex.Block;
import net.selladex.ChainSet;
import net.selladex.ChunkSet;
import net.selladex.Params;
import net.selladex.SslHandshake;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class OcspCheck {

  public static void main (String[] args) throws IOException {
    byte[] issuer = read(args[0]);
    ChunkSet[] entries = new ChunkSet[1];
    ChainSet[] trusted = new ChainSet[1];
    // Builds a one-entry trust table from the issuer certificate; a nonzero result means it could
    // not be parsed.
    Asn1Codec.allocateBlocks(entries, 1);
    Asn1Codec.setChunkData(entries[0].chunks, 0, issuer, 0, issuer.length, 0);
    if (Asn1Codec.createTableFlagged(entries[0], 2, 1, 1, new byte[3], 3, trusted) != 0) {
      System.out.println(args[0] + ": not a certificate");
      return;
    }
    // Certificates start at index 2 because args[1] is the responder URL.
    for (int i = 2; i < args.length; i++) {
      byte[] der = read(args[i]);
      Block[] cert = new Block[1];
      // A fresh Params for each certificate, so no result carries over from the one before.
      Params p = SslHandshake.newParams();
      int rc = Asn1Codec.parseCertificate(der, 0, der.length, 0, 1, null, 0, cert);
      if (rc == 0) {
        p.chain = cert;
        p.chainLength = 1;
        p.trustStore = trusted[0];
        // The URL is passed as US-ASCII bytes followed by two zero bytes.
        p.urls = (args[1] + "\0\0").getBytes(StandardCharsets.US_ASCII);
        rc = SslHandshake.runProcess(p);
      }
      // Bit 2048 is tested before 1024, so a result of 3072 prints "revoked"; any nonzero result
      // without either bit prints "not checked".
      String status = p.result == 0 ? "good" : (p.result & 2048) != 0 ? "revoked" : (p.result & 1024) != 0 ? "unknown" : "not checked";
      System.out.println(args[i] + ": " + (rc != 0 ? "error " + rc : status + " (result " + p.result + ")"));
    }
  }

  /**
   * Also used by CertStoreExample; PEM input is detected by its BEGIN line, and only the first
   * certificate's Base64 body is decoded (27 is the length of that line), since the MIME decoder
   * skips the line breaks.
   */
  static byte[] read (String file) throws IOException {
    byte[] data = Files.readAllBytes(Paths.get(file));
    String text = new String(data, StandardCharsets.US_ASCII);
    int begin = text.indexOf("-----BEGIN CERTIFICATE-----");
    return begin < 0 ? data : Base64.getMimeDecoder().decode(text.substring(begin + 27, text.indexOf("-----END", begin)));
  }
}
