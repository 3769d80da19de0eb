package net.selladex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/**
 * This class reads the SSL configuration and names the SSL modules. The configuration (.cfg) is a
 * properties text: "protocols" lists the TLS versions offered, comma-separated, and
 * "certstore=system" takes the trusted certificates from the JDK instead of the .cdb database.
 * It also writes a .cdb database: a PKCS#12 store of certificates with an empty password.
 */
public final class ChainBuilder
{
   /**
    * Returns 0 for a configuration that names its protocols, -1 otherwise. flags[0] gets bit 1 when
    * the certificates come from the system store.
    */
   public static int verifyConfig(byte[] config, int length, int[] flags) {
      Properties props = readConfig(config, length);
      if (props == null || props.getProperty("protocols", "").trim().length() == 0) {
         return -1;
      }
      flags[0] = "system".equals(props.getProperty("certstore")) ? 1 : 0;
      return 0;
   }

   static Properties readConfig(byte[] config, int length) {
      Properties props = new Properties();
      try {
         props.load(new ByteArrayInputStream(config, 0, length));
      } catch (IOException e) {
         return null;
      }
      return props;
   }

   /**
    * The names of the providers that offer TLS, comma-separated. length[0] gets the length of the
    * text; info, when given, gets the text and size, when given, the number of names. Returns -1
    * when info is too short.
    */
   public static int getModuleInfo(int[] size, byte[] info, int[] length) {
      Provider[] providers = Security.getProviders("SSLContext.TLS");
      StringBuffer names = new StringBuffer();
      for (int i = 0; providers != null && i < providers.length; i++) {
         names.append(i == 0 ? "" : ",").append(providers[i].getName());
      }
      byte[] text = names.toString().getBytes();
      length[0] = text.length;
      if (size != null) {
         size[0] = providers == null ? 0 : providers.length;
      }
      if (info != null) {
         if (info.length < text.length) {
            return -1;
         }
         System.arraycopy(text, 0, info, 0, text.length);
      }
      return 0;
   }

   /**
    * Writes the certificates of the first count table entries (see Asn1Codec.createTableFlagged) into
    * a database, out[0], each under the label of the same number. The seed, the two numbers after it
    * and the entry numbers are not used here. Returns -1 when an entry is not a certificate.
    */
   public static int writeDatabase(byte[] seed, int seedOffset, int seedLength, int a, int b, int count, int[] numbers, ChunkSet entries, ChunkSet labels, byte[][] out, int[] outLength) {
      ChainSet[] table = new ChainSet[1];
      if (Asn1Codec.createTableFlagged(entries, 2, 1, 1, seed, seedLength, table) != 0) {
         return -1;
      }
      try {
         KeyStore store = KeyStore.getInstance("PKCS12");
         store.load(null, null);
         for (int i = 0; i < count; i++) {
            DataChunk cert = table[0].blocks[i].chunkSet.chunks[0];
            DataChunk label = labels.chunks[i];
            store.setCertificateEntry(new String(label.data, label.offset, label.length), Asn1Codec.certificate(cert));
         }
         ByteArrayOutputStream db = new ByteArrayOutputStream();
         store.store(db, new char[0]);
         out[0] = db.toByteArray();
         outLength[0] = out[0].length;
      } catch (GeneralSecurityException | IOException e) {
         return -1;
      }
      return 0;
   }
}
