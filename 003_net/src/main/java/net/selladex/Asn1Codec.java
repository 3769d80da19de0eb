package net.selladex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

/**
 * This class splits DER-encoded certificates into blocks and describes them; the certificates are
 * parsed by java.security.cert.
 */
public final class Asn1Codec
{
   /**
    * Splits up to max certificates that follow each other in data into one block, out[0]. flags,
    * extra and extraLength are not used here. Returns 0, or -1 when the data holds no certificate
    * or one that runs past its end.
    */
   public static int decode(byte[] data, int offset, int length, int flags, int max, byte[] extra, int extraLength, Block[] out) {
      DataChunk[] chunks = new DataChunk[max];
      int count = 0;
      int end = offset + length;
      while (offset < end && count < max) {
         int size = sizeOf(data, offset, end);
         if (size < 0) {
            return -1;
         }
         DataChunk chunk = new DataChunk();
         chunk.data = data;
         chunk.offset = offset;
         chunk.length = size;
         chunks[count++] = chunk;
         offset += size;
      }
      if (count == 0) {
         return -1;
      }
      out[0] = new Block();
      out[0].chunkSet = new ChunkSet();
      out[0].chunkSet.chunks = chunks;
      out[0].chunkSet.used = count;
      out[0].chunkSet.total = max;
      return 0;
   }

   /** Same as decode; max 1 takes the first certificate only. */
   public static int parseCertificate(byte[] data, int offset, int length, int flags, int max, byte[] extra, int extraLength, Block[] out) {
      return decode(data, offset, length, flags, max, extra, extraLength, out);
   }

   /** The size of the DER sequence at offset, tag and length included, or -1. */
   private static int sizeOf(byte[] data, int offset, int end) {
      if (end - offset < 2 || data[offset] != 0x30) {
         return -1;
      }
      int size = data[offset + 1] & 0xFF;
      int head = 2;
      if (size >= 0x80) {
         head += size & 0x7F;
         if (head > 6 || offset + head > end) {
            return -1;
         }
         size = 0;
         for (int i = offset + 2; i < offset + head; i++) {
            size = (size << 8) | (data[i] & 0xFF);
         }
      }
      return (size < 0 || size > end - offset - head) ? -1 : head + size;
   }

   /**
    * Describes the certificates of the first count blocks, out[0]; sha1Hash gets the SHA-1 of the
    * first certificate. Returns 0, or -2 when a certificate does not parse.
    */
   public static int extractCertificates(Block[] blocks, int count, KeyBlockSet[][] out, byte[] sha1Hash) {
      Vector certs = new Vector();
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         for (int b = 0; b < count; b++) {
            for (int i = 0; i < blocks[b].chunkSet.used; i++) {
               DataChunk chunk = blocks[b].chunkSet.chunks[i];
               certs.addElement(describe((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chunk.data, chunk.offset, chunk.length))));
            }
         }
         DataChunk first = blocks[0].chunkSet.chunks[0];
         MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
         sha1.update(first.data, first.offset, first.length);
         System.arraycopy(sha1.digest(), 0, sha1Hash, 0, 20);
      } catch (GeneralSecurityException e) {
         return -2;
      }
      out[0] = new KeyBlockSet[certs.size()];
      certs.copyInto(out[0]);
      return 0;
   }

   private static KeyBlockSet describe(X509Certificate cert) throws GeneralSecurityException {
      KeyBlockSet set = new KeyBlockSet();
      set.issuer = chars(cert.getIssuerX500Principal().getName());
      set.subject = chars(cert.getSubjectX500Principal().getName());
      set.serialNumber = chars(cert.getSerialNumber().toString(16).toUpperCase());
      byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
      set.fingerprint = chars(HexFormat.ofDelimiter(":").withUpperCase().formatHex(sha1));
      set.validFrom = dateFields(cert.getNotBefore());
      set.validTo = dateFields(cert.getNotAfter());
      set.keyType = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) ? 2 : 0;
      return set;
   }

   private static int[] dateFields(Date date) {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
   }

   private static byte[] chars(String text) {
      byte[] out = new byte[2 + 2 * text.length()];
      putChars(out, 0, text);
      return out;
   }

   /** Writes text as a 2-byte count and 2 bytes a character; returns the offset after it. */
   static int putChars(byte[] out, int offset, String text) {
      byte[] chars = text.getBytes(StandardCharsets.UTF_16BE);
      out[offset] = (byte) (text.length() >> 8);
      out[offset + 1] = (byte) text.length();
      System.arraycopy(chars, 0, out, offset + 2, chars.length);
      return offset + 2 + chars.length;
   }

   public static void freeParams(Block block) {
      block.chunkSet = null;
   }
}
