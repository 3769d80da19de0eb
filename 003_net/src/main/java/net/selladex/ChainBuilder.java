package net.selladex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/**
 * This class reads the SSL configuration and names the SSL modules. The configuration (.cfg) is a
 * properties text: "protocols" lists the TLS versions offered, comma-separated, and
 * "certstore=system" takes the trusted certificates from the JDK instead of the .cdb database.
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
}
