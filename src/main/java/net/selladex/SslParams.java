package net.selladex;

/** This data structure holds the parameters of an SslContext, and the error code it leaves.
 */
public final class SslParams
{
   public byte[] config;
   public int configLength;
   public byte[] password;
   public int passwordLength;
   public int passwordMode;
   public byte[] certDatabase;
   public int certDatabaseLength;
   public byte[] keyPassword;
   public int keyPasswordLength;
   public int option;
   public int flags;
   public Object callbackObject;
   public String callbackMethod;
   public int errorCode;
}
