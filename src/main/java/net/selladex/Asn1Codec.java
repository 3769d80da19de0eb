package net.selladex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

/**
 * This class splits DER-encoded certificates into blocks and describes them; the certificates are
 * parsed by java.security.cert. It also reads and writes DER by templates, keeps times, names and
 * signature algorithms, and builds and checks tables of trusted certificates. Methods that return
 * an int return 0 on success.
 * <p>
 * A template is one element, written as
 * [n] or (n) before it: EXPLICIT or IMPLICIT context tag n;
 * the type: S{elements} SEQUENCE, O OBJECT IDENTIFIER, X OCTET STRING, I INTEGER, B BIT STRING,
 * L BOOLEAN, E ENUMERATED, G GeneralizedTime, N NULL, * any element;
 * after it, c: its content is a part (a BIT STRING's without the unused-bits byte), t: the whole
 * element is a part, copied as it stands when encoding; ? last: optional. The parts are numbered
 * in the order of the template; an absent part has null data. Encoding leaves out an element whose
 * part is absent, and an optional SEQUENCE or tagged element when none of its parts is present.
 */
public final class Asn1Codec
{
   private static final int MALFORMED = -9690;
   private static final int UNKNOWN_ALGORITHM = -9691;
   private static final String TYPES = "SOXIBLEGN*";
   private static final int[] TAGS = {0x30, 6, 4, 2, 3, 1, 10, 0x18, 5, -1};
   /** Certificate (RFC 5280): serial number, issuer, subject, public key bits. */
   private static final String CERTIFICATE = "S{S{[0]I?Ic**t**tS{*Bc}(1)B?(2)B?[3]*?}**}";
   /** Extension (RFC 5280): OID, critical, value. */
   private static final String EXTENSION = "S{OcLc?Xc}";
   /** Signature algorithm OIDs (RFC 8017, RFC 3279): RSA with RsaCipher's digests 0 MD2, 1 MD5, 2 SHA-1, 3 RIPEMD-160; 4 DSA with SHA-1. */
   private static final String[] SIGNATURES = {"2a864886f70d010102", "2a864886f70d010104", "2a864886f70d010105", "2b2403030102", "2a8648ce380403"};
   /** A table entry that encodeComposite writes: record type, certificate, label. */
   private static final String COMPOSITE = "S{Ic*tXc}";
   /**
    * The name attributes that nameParts picks, by index (X.520, RFC 4519, PKCS #9): country, state,
    * locality, organization, unit, title, surname, given name, initials, serial number, common name,
    * street, postal code, qualifier, pseudonym, domain component, e-mail address.
    */
   private static final String[] NAME_PARTS = {"550406", "550408", "550407", "55040a", "55040b", "55040c", "550404", "55042a", "55042b", "550405", "550403",
      "550409", "550411", "55042e", "550441", "0992268993f22c640119", "2a864886f70d010901"};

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

   /**
    * Same as decode (max 1 takes the first certificate only); the parts of the first certificate
    * are filled in as well (see Block). Returns -2 when it does not parse.
    */
   public static int parseCertificate(byte[] data, int offset, int length, int flags, int max, byte[] extra, int extraLength, Block[] out) {
      int rc = decode(data, offset, length, flags, max, extra, extraLength, out);
      if (rc != 0) {
         return rc;
      }
      Block block = out[0];
      DataChunk der = block.chunkSet.chunks[0];
      DataChunk[][] parts = new DataChunk[1][];
      CodeBook[] subject = new CodeBook[1];
      allocateChunks(parts, 4);
      DataChunk[] p = parts[0];
      BigInteger[] numbers = {};
      try {
         if (decodeStream(der.data, der.offset, der.length, CERTIFICATE, 0, p, 0) != 0 || decodeName(p[2].data, p[2].offset, p[2].length, subject) != 0) {
            return -2;
         }
         PublicKey key = certificate(der).getPublicKey();
         block.kind = 1;
         if (key instanceof RSAPublicKey rsa) {
            block.kind = 0;
            numbers = new BigInteger[] {rsa.getModulus(), rsa.getPublicExponent()};
         } else if (key instanceof DSAPublicKey dsa) {
            block.kind = 2;
            numbers = new BigInteger[] {dsa.getParams().getP(), dsa.getParams().getQ(), dsa.getParams().getG(), dsa.getY()};
         }
      } catch (GeneralSecurityException e) {
         return -2;
      }
      block.serial = single(p[0]);
      block.encodedIssuer = single(p[1]);
      block.encodedSubject = single(p[2]);
      block.publicKey = single(p[3]);
      block.subject = subject[0];
      block.flags = differ(p[1], p[2]) == 0 ? 1 : 0;
      ChunkSet[] keys = new ChunkSet[1];
      allocateBlocks(keys, numbers.length);
      for (int i = 0; i < numbers.length; i++) {
         byte[] number = numbers[i].toByteArray();
         setChunkData(keys[0].chunks, i, number, 0, number.length, 0);
      }
      block.keyChunks = keys[0];
      return 0;
   }

   private static ChunkSet single(DataChunk chunk) {
      ChunkSet set = new ChunkSet();
      set.chunks = new DataChunk[] {chunk};
      set.used = set.total = 1;
      return set;
   }

   static X509Certificate certificate(DataChunk der) throws GeneralSecurityException {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der.data, der.offset, der.length));
   }

   /** The size of the DER sequence at offset, tag and length included, or -1. */
   private static int sizeOf(byte[] data, int offset, int end) {
      int[] size = new int[1];
      int head = header(data, offset, end, size);
      return (head < 0 || data[offset] != 0x30) ? -1 : head + size[0];
   }

   /** The size of the tag and length at offset; size[0] gets the content's length. -1 when it runs past end. */
   private static int header(byte[] data, int offset, int end, int[] size) {
      if (end - offset < 2) {
         return -1;
      }
      size[0] = data[offset + 1] & 0xFF;
      int head = 2;
      if (size[0] >= 0x80) {
         head += size[0] & 0x7F;
         if (head > 6 || offset + head > end) {
            return -1;
         }
         size[0] = 0;
         for (int i = offset + 2; i < offset + head; i++) {
            size[0] = (size[0] << 8) | (data[i] & 0xFF);
         }
      }
      return (size[0] < 0 || size[0] > end - offset - head) ? -1 : head;
   }

   /** Tag, length and content. */
   private static byte[] tlv(int tag, byte[] content, int offset, int length) {
      int head = length < 0x80 ? 2 : length < 0x100 ? 3 : length < 0x10000 ? 4 : 5;
      byte[] out = new byte[head + length];
      out[0] = (byte) tag;
      out[1] = (byte) (head == 2 ? length : 0x80 + head - 2);
      for (int i = 2; i < head; i++) {
         out[i] = (byte) (length >> 8 * (head - 1 - i));
      }
      System.arraycopy(content, offset, out, head, length);
      return out;
   }

   /**
    * Describes the certificates of the first count blocks, out[0]; sha1Hash gets the SHA-1 of the
    * first certificate. Returns 0, or -2 when a certificate does not parse.
    */
   public static int extractCertificates(Block[] blocks, int count, KeyBlockSet[][] out, byte[] sha1Hash) {
      Vector certs = new Vector();
      try {
         for (int b = 0; b < count; b++) {
            for (int i = 0; i < blocks[b].chunkSet.used; i++) {
               certs.addElement(describe(certificate(blocks[b].chunkSet.chunks[i])));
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

   /** out[0] gets a set of n empty chunks. */
   public static int allocateBlocks(ChunkSet[] out, int n) {
      DataChunk[][] chunks = new DataChunk[1][];
      allocateChunks(chunks, n);
      out[0] = new ChunkSet();
      out[0].chunks = chunks[0];
      out[0].total = n;
      return 0;
   }

   /** out[0] gets n empty chunks. */
   public static int allocateChunks(DataChunk[][] out, int n) {
      out[0] = new DataChunk[n];
      for (int i = 0; i < n; i++) {
         out[0][i] = new DataChunk();
      }
      return 0;
   }

   /** Sets chunk i to length bytes of data, a copy of them when copy is not 0; null data makes it absent. */
   public static int setChunkData(DataChunk[] chunks, int i, byte[] data, int offset, int length, int copy) {
      if (data != null && copy != 0) {
         data = Arrays.copyOfRange(data, offset, offset + length);
         offset = 0;
      }
      chunks[i].data = data;
      chunks[i].offset = data == null ? 0 : offset;
      chunks[i].length = data == null ? 0 : length;
      return 0;
   }

   /** Sets n chunks of to, from j on, to the chunks of from, from i on. */
   public static int copyChunks(DataChunk[] from, int i, DataChunk[] to, int j, int n, int copy) {
      for (int k = 0; k < n; k++) {
         setChunkData(to, j + k, from[i + k].data, from[i + k].offset, from[i + k].length, copy);
      }
      return 0;
   }

   public static int copyBlockRange(ChunkSet from, int i, ChunkSet to, int j, int n, int copy) {
      return copyChunks(from.chunks, i, to.chunks, j, n, copy);
   }

   /** Stores the bytes as chunk index of out[0], which then owns its data. */
   public static int writeBytes(byte[] data, int offset, int length, int index, int copy, ChunkSet[] out) {
      out[0].flags |= 1;
      return setChunkData(out[0].chunks, index, data, offset, length, copy);
   }

   /** The release methods have nothing to do: the garbage collector frees the data. */
   public static void releaseBlock(ChunkSet set) {
   }

   public static void releaseChunks(DataChunk[] chunks, int n, int flags) {
   }

   public static void freeParamArray(Block[] blocks, int n) {
   }

   public static void releaseName(CodeBook name) {
   }

   /** out[0] gets the BOOLEAN whose content (size bytes) is chunk index of set as 0 or 1; absent where the chunk is absent. */
   public static int readBoolean(ChunkSet set, int index, int size, int absent, int[] out) {
      DataChunk chunk = set.chunks[index];
      if (chunk.data == null) {
         out[0] = absent;
         return 0;
      }
      if (chunk.length != size) {
         return MALFORMED;
      }
      out[0] = chunk.data[chunk.offset] == 0 ? 0 : 1;
      return 0;
   }

   /** out[0] gets the bytes wrapped as a DER SEQUENCE. */
   public static int encodeSequence(byte[] data, int offset, int length, byte[][] out, int[] outLength) {
      out[0] = tlv(0x30, data, offset, length);
      outLength[0] = out[0].length;
      return 0;
   }

   /** out[0] gets the INTEGER whose content the bytes are, up to 4 of them. */
   public static int decodeInteger(byte[] data, int offset, int length, int[] out) {
      if (length < 1 || length > 4) {
         return MALFORMED;
      }
      out[0] = data[offset];
      for (int i = 1; i < length; i++) {
         out[0] = (out[0] << 8) | (data[offset + i] & 0xFF);
      }
      return 0;
   }

   /** A template's walk: the template, the position in it, the parts and the next part's number. */
   private static final class Walk {
      final String tpl;
      final DataChunk[] parts;
      int at;
      int part;

      Walk(String tpl, DataChunk[] parts, int part) {
         this.tpl = tpl;
         this.parts = parts;
         this.part = part;
      }
   }

   /**
    * Reads the template's element at w.at and moves past it. e gets the EXPLICIT tag (0: none),
    * the tag (-1: any), the capture ('c', 't' or 0), 1 when optional, where its elements start (-1: none).
    */
   private static void element(Walk w, int[] e) {
      String t = w.tpl;
      char c = t.charAt(w.at);
      e[0] = e[1] = 0;
      if (c == '[' || c == '(') {
         e[c == '[' ? 0 : 1] = (c == '[' ? 0xA0 : 0x80) | (t.charAt(w.at + 1) - '0');
         w.at += 3;
      }
      int type = TYPES.indexOf(t.charAt(w.at++));
      e[1] = e[1] == 0 ? TAGS[type] : e[1] | (TAGS[type] & 0x20);
      e[4] = -1;
      if (type == 0) {
         e[4] = w.at + 1;
         int depth = 0;
         do {
            depth += t.charAt(w.at) == '{' ? 1 : t.charAt(w.at) == '}' ? -1 : 0;
            w.at++;
         } while (depth > 0);
      }
      e[2] = w.at < t.length() && (t.charAt(w.at) == 'c' || t.charAt(w.at) == 't') ? t.charAt(w.at++) : 0;
      e[3] = w.at < t.length() && t.charAt(w.at) == '?' ? 1 : 0;
      w.at += e[3];
   }

   /** The number of parts that the template names from from to to. */
   private static int captures(String tpl, int from, int to) {
      int n = 0;
      for (int i = from; i < to; i++) {
         n += tpl.charAt(i) == 'c' || tpl.charAt(i) == 't' ? 1 : 0;
      }
      return n;
   }

   /** Decodes the template's element at data[offset..end): returns the offset after it, or MALFORMED. */
   private static int decodeElement(Walk w, byte[] data, int offset, int end) {
      int from = w.at;
      int[] e = new int[5];
      int[] size = new int[1];
      element(w, e);
      int start = offset;
      int head;
      if (e[0] != 0 && offset < end && data[offset] == (byte) e[0]) {
         if ((head = header(data, offset, end, size)) < 0) {
            return MALFORMED;
         }
         start = offset + head;
         end = start + size[0];
      }
      if (start >= end || (e[0] != 0 && start == offset) || (e[1] >= 0 && data[start] != (byte) e[1])) {
         w.part += captures(w.tpl, from, w.at);
         return e[3] != 0 ? offset : MALFORMED;
      }
      if ((head = header(data, start, end, size)) < 0) {
         return MALFORMED;
      }
      int content = start + head;
      int stop = content + size[0];
      if (e[2] != 0) {
         int skip = e[2] == 'c' && e[1] == 3 ? 1 : 0;
         DataChunk part = w.parts[w.part++];
         part.data = data;
         part.offset = e[2] == 'c' ? content + skip : start;
         part.length = e[2] == 'c' ? Math.max(0, size[0] - skip) : stop - start;
      }
      if (e[4] >= 0) {
         int at = w.at;
         w.at = e[4];
         while (content >= 0 && w.tpl.charAt(w.at) != '}') {
            content = decodeElement(w, data, content, stop);
         }
         w.at = at;
         if (content != stop) {
            return MALFORMED;
         }
      }
      return e[0] != 0 ? end : stop;
   }

   /** Encodes the template's element into out; returns whether any of its parts was present. */
   private static boolean encodeElement(Walk w, ByteArrayOutputStream out) {
      int[] e = new int[5];
      element(w, e);
      byte[] body;
      boolean present = false;
      if (e[4] >= 0) {
         int at = w.at;
         w.at = e[4];
         ByteArrayOutputStream inner = new ByteArrayOutputStream();
         while (w.tpl.charAt(w.at) != '}') {
            present |= encodeElement(w, inner);
         }
         w.at = at;
         if (!present && e[3] != 0) {
            return false;
         }
         body = tlv(e[1], inner.toByteArray(), 0, inner.size());
      } else {
         DataChunk part = w.parts[w.part++];
         if (part.data == null) {
            return false;
         }
         present = true;
         int unused = e[2] == 'c' && e[1] == 3 ? 1 : 0;
         body = new byte[unused + part.length];
         System.arraycopy(part.data, part.offset, body, unused, part.length);
         if (e[2] == 'c') {
            body = tlv(e[1], body, 0, body.length);
         }
      }
      if (e[0] != 0) {
         body = tlv(e[0], body, 0, body.length);
      }
      out.writeBytes(body);
      return present;
   }

   /** Decodes the element in data by the template (see above): its parts are stored in parts from start on. tplLength is not used. */
   public static int decodeStream(byte[] data, int offset, int length, String tpl, int tplLength, DataChunk[] parts, int start) {
      return decodeElement(new Walk(tpl, parts, start), data, offset, offset + length) == offset + length ? 0 : MALFORMED;
   }

   /** Encodes the parts from start on by the template (see above) into out[0]. tplLength is not used. */
   public static int encodeTemplate(DataChunk[] parts, int start, String tpl, int tplLength, byte[][] out, int[] outLength) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      encodeElement(new Walk(tpl, parts, start), buffer);
      out[0] = buffer.toByteArray();
      outLength[0] = out[0].length;
      return 0;
   }

   /**
    * Decodes each element of the SEQUENCE OF or SET OF in data by the template: out[0] gets their
    * parts one element after the other, count[0] the number of elements. tplLength and flags are not used.
    */
   public static int decodeRepeated(byte[] data, int offset, int length, String tpl, int tplLength, int flags, ChunkSet[] out, int[] count) {
      int[] size = new int[1];
      int head = header(data, offset, offset + length, size);
      if (head < 0 || (data[offset] & 0x20) == 0) {
         return MALFORMED;
      }
      int first = offset + head;
      int end = first + size[0];
      int n = 0;
      for (int p = first; p < end; n++) {
         if ((head = header(data, p, end, size)) < 0) {
            return MALFORMED;
         }
         p += head + size[0];
      }
      int per = captures(tpl, 0, tpl.length());
      allocateBlocks(out, n * per);
      for (int i = 0, p = first; i < n; i++, p += head + size[0]) {
         head = header(data, p, end, size);
         if (decodeStream(data, p, head + size[0], tpl, tplLength, out[0].chunks, i * per) != 0) {
            return MALFORMED;
         }
      }
      count[0] = n;
      return 0;
   }

   /** Decodes Extensions (RFC 5280): out[0] gets the OID, critical flag and value content of each, count[0] three times their number. */
   public static int decodeExtensions(byte[] data, int offset, int length, ChunkSet[] out, int[] count, int[] unused) {
      int rc = decodeRepeated(data, offset, length, EXTENSION, 0, 1, out, count);
      count[0] *= 3;
      return rc;
   }

   /** Times are int[8]: year, month, day, hour, minute, second (UTC); the rest is not used. */
   private static void setTime(int[] time, LocalDateTime t) {
      time[0] = t.getYear();
      time[1] = t.getMonthValue();
      time[2] = t.getDayOfMonth();
      time[3] = t.getHour();
      time[4] = t.getMinute();
      time[5] = t.getSecond();
   }

   /** Reads a GeneralizedTime's content (form 2, the one OCSP uses), YYYYMMDDHHMMSS[.fraction]Z. */
   public static int parseTime(byte[] data, int offset, int length, int[] time, int form) {
      if (data == null || length < 15 || data[offset + length - 1] != 'Z') {
         return MALFORMED;
      }
      try {
         setTime(time, LocalDateTime.parse(new String(data, offset, 14, StandardCharsets.US_ASCII), DateTimeFormatter.ofPattern("uuuuMMddHHmmss")));
      } catch (DateTimeException e) {
         return MALFORMED;
      }
      return 0;
   }

   /** time gets the moment seconds after 1970, now for 0. */
   public static int secondsToDateTime(long seconds, int unused, int[] time) {
      setTime(time, LocalDateTime.ofEpochSecond(seconds == 0 ? System.currentTimeMillis() / 1000 : seconds, 0, ZoneOffset.UTC));
      return 0;
   }

   /** Adds (mode 0) or subtracts (1) offset, given in the same fields as the time. */
   public static int addTime(int[] time, int[] offset, int mode) {
      int sign = mode == 0 ? 1 : -1;
      setTime(time, LocalDateTime.of(time[0], time[1], time[2], time[3], time[4], time[5]).plusYears(sign * offset[0]).plusMonths(sign * offset[1])
         .plusDays(sign * offset[2]).plusHours(sign * offset[3]).plusMinutes(sign * offset[4]).plusSeconds(sign * offset[5]));
      return 0;
   }

   /** -1, 0 or 1 as a is before, at or after b. */
   public static int compareTime(int[] a, int[] b) {
      for (int i = 0; i < 6; i++) {
         if (a[i] != b[i]) {
            return a[i] < b[i] ? -1 : 1;
         }
      }
      return 0;
   }

   /** keyType[0] gets 0 RSA or 2 DSA, hashType[0] the digest as RsaCipher numbers it, for a signature algorithm's OID. */
   public static int parseSignatureAlgorithm(DataChunk oid, DataChunk params, int[] keyType, int[] hashType) {
      for (int i = 0; i < SIGNATURES.length; i++) {
         byte[] known = HexFormat.of().parseHex(SIGNATURES[i]);
         if (Arrays.equals(oid.data, oid.offset, oid.offset + oid.length, known, 0, known.length)) {
            keyType[0] = i == 4 ? 2 : 0;
            hashType[0] = i == 4 ? 2 : i;
            return 0;
         }
      }
      return UNKNOWN_ALGORITHM;
   }

   /** Sets chunks index to index + 2 of out to the OID of algId (see SIGNATURES), its parameters (NULL for RSA) and the signature. */
   public static int setSignatureParts(DataChunk[] out, int index, DataChunk[] signature, int count, int algId) {
      if (algId < 0 || algId >= SIGNATURES.length) {
         return UNKNOWN_ALGORITHM;
      }
      byte[] oid = HexFormat.of().parseHex(SIGNATURES[algId]);
      setChunkData(out, index, oid, 0, oid.length, 0);
      setChunkData(out, index + 1, algId == 4 ? null : new byte[] {5, 0}, 0, 2, 0);
      return copyChunks(signature, 0, out, index + 2, count, 1);
   }

   /** out[0] gets the signature of the data: by the RSA key with digest algId (RsaCipher's numbers), or by the DSA key for algId 4. */
   public static int signBytes(byte[] data, int offset, int length, NodeInfoGroup rsa, NodeSet dsa, int algId, byte[][] out, int[] outLength) {
      if (algId == 4) {
         return BandCodec.sign(data, offset, length, dsa, out, outLength);
      }
      int size = RsaCipher.keySize(rsa);
      byte[] signature = new byte[size + 1];
      int[] len = {signature.length};
      int rc = RsaCipher.signDigest(algId, data, offset, length, signature, 0, len, rsa, 0);
      // an RSA signature takes the modulus' size (RFC 8017)
      out[0] = new byte[size];
      System.arraycopy(signature, 0, out[0], size - len[0], len[0]);
      outLength[0] = size;
      return rc;
   }

   /** out[0] gets the RSA key whose numbers n, e, d, p, q, dP, dQ, qInv the chunks hold; those absent are 0. */
   public static int toRsaKey(ChunkSet keys, NodeInfoGroup[] out) {
      NodeInfo[] n = numbers(keys, 8);
      out[0] = new NodeInfoGroup();
      out[0].first = n[0];
      out[0].second = n[1];
      out[0].third = n[2];
      out[0].fourth = n[3];
      out[0].fifth = n[4];
      out[0].sixth = n[5];
      out[0].seventh = n[6];
      out[0].eighth = n[7];
      return 0;
   }

   /** out[0] gets the DSA key whose numbers p, q, g, y, x the chunks hold; those absent are 0. */
   public static int toDsaKey(ChunkSet keys, NodeSet[] out) {
      out[0] = new NodeSet();
      out[0].nodes = numbers(keys, 5);
      return 0;
   }

   private static NodeInfo[] numbers(ChunkSet keys, int n) {
      NodeInfo[] numbers = new NodeInfo[n];
      for (int i = 0; i < n; i++) {
         numbers[i] = BigMath.alloc(1);
         if (i < keys.total && keys.chunks[i].data != null) {
            BigMath.fromBytes(numbers[i], keys.chunks[i].data, keys.chunks[i].offset, keys.chunks[i].length);
         }
      }
      return numbers;
   }

   /** 0 where the chunks hold the same bytes, else 1. */
   private static int differ(DataChunk a, DataChunk b) {
      return Arrays.equals(a.data, a.offset, a.offset + a.length, b.data, b.offset, b.offset + b.length) ? 0 : 1;
   }

   /**
    * result[0] gets 0 where, by mode, 0: the subject of b is the issuer of a; 1: a and b have the same
    * subject and key; 2: they are the same certificate. Else 1.
    */
   public static int compareRecords(Block a, Block b, int mode, int[] result) {
      if (mode == 2) {
         result[0] = differ(a.chunkSet.chunks[0], b.chunkSet.chunks[0]);
      } else if (mode == 1) {
         result[0] = differ(a.encodedSubject.chunks[0], b.encodedSubject.chunks[0]) | differ(a.publicKey.chunks[0], b.publicKey.chunks[0]);
      } else {
         result[0] = differ(a.encodedIssuer.chunks[0], b.encodedSubject.chunks[0]);
      }
      return 0;
   }

   /** 0 where the n chunks of a from i on hold the same bytes as those of b from j on, else 1. */
   public static int equalRegion(ChunkSet a, int i, ChunkSet b, int j, int n) {
      int result = 0;
      for (int k = 0; k < n; k++) {
         result |= differ(a.chunks[i + k], b.chunks[j + k]);
      }
      return result;
   }

   /** Parses a Name (RFC 5280) into out[0] (see CodeBook). */
   public static int decodeName(byte[] data, int offset, int length, CodeBook[] out) {
      ChunkSet[] parts = new ChunkSet[1];
      ChunkSet[] attributes = new ChunkSet[1];
      int[] count = new int[1];
      int rc = decodeRepeated(data, offset, length, "*t", 0, 1, parts, count);
      out[0] = new CodeBook();
      out[0].entries = new ChunkSet[count[0]];
      out[0].count = count[0];
      for (int i = 0; rc == 0 && i < count[0]; i++) {
         DataChunk part = parts[0].chunks[i];
         rc = decodeRepeated(part.data, part.offset, part.length, "S{Oc*t}", 0, 1, attributes, new int[1]);
         out[0].entries[i] = attributes[0];
      }
      return rc;
   }

   /** result[0] gets 0 where the names are the same, else 1. */
   public static int compareNames(CodeBook a, CodeBook b, int[] result) {
      result[0] = a == null || b == null || a.count != b.count ? 1 : 0;
      for (int i = 0; result[0] == 0 && i < a.count; i++) {
         result[0] = a.entries[i].total == b.entries[i].total ? 0 : 1;
         for (int j = 0; result[0] == 0 && j < a.entries[i].total; j++) {
            result[0] = differ(a.entries[i].chunks[j], b.entries[i].chunks[j]);
         }
      }
      return 0;
   }

   /**
    * out[0] gets one chunk for each of NAME_PARTS: the name's first value of that attribute as a
    * 2-byte count and 2 bytes a character (see putChars), empty where the name has none.
    */
   public static int nameParts(CodeBook name, ChunkSet[] out) {
      allocateBlocks(out, NAME_PARTS.length);
      for (int i = 0; i < name.count; i++) {
         for (int j = 0; j < name.entries[i].total; j += 2) {
            DataChunk oid = name.entries[i].chunks[j];
            int part = Arrays.asList(NAME_PARTS).indexOf(HexFormat.of().formatHex(oid.data, oid.offset, oid.offset + oid.length));
            DataChunk value = name.entries[i].chunks[j + 1];
            int[] size = new int[1];
            int head = header(value.data, value.offset, value.offset + value.length, size);
            if (part >= 0 && head > 0 && out[0].chunks[part].data == null) {
               byte[] text = chars(new String(value.data, value.offset + head, size[0], value.data[value.offset] == 0x1E ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8));
               setChunkData(out[0].chunks, part, text, 0, text.length, 0);
            }
         }
      }
      return 0;
   }

   /** out[0] gets the content of the name's DER, its parts (RDN) one after the other. */
   public static int encodeNameContent(CodeBook name, byte[][] out, int[] outLength) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      byte[][] attribute = new byte[1][];
      for (int i = 0; i < name.count; i++) {
         ByteArrayOutputStream part = new ByteArrayOutputStream();
         for (int j = 0; j < name.entries[i].total; j += 2) {
            encodeTemplate(name.entries[i].chunks, j, "S{Oc*t}", 0, attribute, new int[1]);
            part.writeBytes(attribute[0]);
         }
         content.writeBytes(tlv(0x31, part.toByteArray(), 0, part.size()));
      }
      out[0] = content.toByteArray();
      outLength[0] = out[0].length;
      return 0;
   }

   /** Checks a responder's name: it must name something. */
   public static int checkName(CodeBook name) {
      return name.count > 0 ? 0 : MALFORMED;
   }

   /** The table offset of an entry other than self whose subject is the issuer of block; -1 where there is none or block is self-signed. */
   private static int issuerEntry(Block block, ChainSet table, int self) {
      int[] differs = new int[1];
      for (int i = 0; (block.flags & 1) == 0 && i < table.count; i++) {
         compareRecords(block, table.blocks[i], 0, differs);
         if (i != self && differs[0] == 0) {
            return 8 * i;
         }
      }
      return -1;
   }

   /**
    * out[0] gets a table entry for createTableFlagged: the certificate, its label and its record
    * type (bit 2: a client certificate whose key the store holds). entryNo and flags are not used here.
    */
   public static int encodeComposite(byte[] cert, int offset, int length, int entryNo, byte[] label, int labelLength, int recType, int flags, byte[][] out, int[] outLength) {
      DataChunk[][] parts = new DataChunk[1][];
      byte[] type = BigInteger.valueOf(recType).toByteArray();
      allocateChunks(parts, 3);
      setChunkData(parts[0], 0, type, 0, type.length, 0);
      setChunkData(parts[0], 1, cert, offset, length, 0);
      setChunkData(parts[0], 2, label, 0, labelLength, 0);
      return encodeTemplate(parts[0], 0, COMPOSITE, 0, out, outLength);
   }

   /**
    * Builds the table of the certificates that the chunks of entries hold (see ChainSet), out[0]. An
    * entry is a certificate or an encodeComposite record, whose type goes to the block's typeFlags.
    * The other arguments are the ones the callers pass (2, 1, 1, seed, 3); they are not used here.
    */
   public static int createTableFlagged(ChunkSet entries, int mode, int a, int b, byte[] seed, int seedLength, ChainSet[] out) {
      ChainSet table = new ChainSet();
      int n = table.count = entries.total;
      table.blocks = new Block[n];
      table.table = new int[8 * n];
      Block[] block = new Block[1];
      CodeBook[] issuer = new CodeBook[1];
      DataChunk[][] record = new DataChunk[1][];
      int[] type = new int[1];
      allocateChunks(record, 3);
      for (int i = 0; i < n; i++) {
         DataChunk entry = entries.chunks[i];
         type[0] = 0;
         if (decodeStream(entry.data, entry.offset, entry.length, COMPOSITE, 0, record[0], 0) == 0) {
            decodeInteger(record[0][0].data, record[0][0].offset, record[0][0].length, type);
            entry = record[0][1];
         }
         int rc = parseCertificate(entry.data, entry.offset, entry.length, 0, 1, null, 0, block);
         if (rc != 0) {
            return rc;
         }
         DataChunk name = block[0].encodedIssuer.chunks[0];
         decodeName(name.data, name.offset, name.length, issuer);
         block[0].issuer = issuer[0];
         block[0].typeFlags = type[0];
         table.blocks[i] = block[0];
      }
      for (int i = 0; i < n; i++) {
         table.table[8 * i] = issuerEntry(table.blocks[i], table, i);
         table.table[8 * i + 3] = i;
      }
      int[][] groups = new int[3][n];
      int[] counts = new int[3];
      for (int i = 0; i < n; i++) {
         int top = 8 * i;
         while (table.table[top] >= 0 && table.table[8 * i + 4] < n) {
            top = table.table[top];
            table.table[8 * i + 4]++;
         }
         int group = (table.blocks[i].flags & 1) != 0 ? 0 : (table.blocks[top / 8].flags & 1) != 0 ? 1 : 2;
         groups[group][counts[group]++] = 8 * i;
      }
      table.firstIndices = groups[0];
      table.firstCount = counts[0];
      table.secondIndices = groups[1];
      table.secondCount = counts[1];
      table.thirdIndices = groups[2];
      table.thirdCount = counts[2];
      out[0] = table;
      return 0;
   }

   /**
    * path[0] gets the chain of n blocks and after it the issuers that the table holds, up to the top;
    * count[0] gets its length, status[0] 0 where it ends self-signed, else 1.
    */
   public static int extendPath(Block[] chain, int n, ChainSet table, int[] status, Block[][] path, int[] count) {
      int entry = issuerEntry(chain[n - 1], table, -1);
      Block[] out = Arrays.copyOf(chain, n + (entry < 0 ? 0 : table.table[entry + 4] + 1));
      for (int i = n; i < out.length; i++, entry = table.table[entry]) {
         out[i] = table.blocks[table.table[entry + 3]];
      }
      status[0] = (out[out.length - 1].flags & 1) != 0 ? 0 : 1;
      path[0] = out;
      count[0] = out.length;
      return 0;
   }

   /**
    * Checks the validity dates and signature of each certificate of the chain, each signed by the next
    * and the last by itself: count[0] gets the number that fail, detail[0] the first of them or -1,
    * status[0] 0, or 1 where the chain does not end self-signed.
    */
   public static int verifyChain(Block[] chain, int n, ChainSet table, int mode, int[] status, int[] count, int[] detail) {
      count[0] = 0;
      detail[0] = -1;
      for (int i = n - 1; i >= 0; i--) {
         try {
            X509Certificate cert = certificate(chain[i].chunkSet.chunks[0]);
            cert.checkValidity();
            cert.verify(certificate(chain[Math.min(i + 1, n - 1)].chunkSet.chunks[0]).getPublicKey());
         } catch (GeneralSecurityException e) {
            count[0]++;
            detail[0] = i;
         }
      }
      status[0] = (chain[n - 1].flags & 1) != 0 ? 0 : 1;
      return 0;
   }
}
