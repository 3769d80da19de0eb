package net.selladex;

/** This data structure describes one certificate. The names and numbers are length-prefixed
 *  strings (a 2-byte count, then 2 bytes a character), the dates are year, month (1-based), day,
 *  hour, minute and second in local time, and keyType is 2 for a self-signed certificate, else 0.
 */
public final class KeyBlockSet
{
   public byte[] issuer;
   public byte[] subject;
   public byte[] serialNumber;
   public byte[] fingerprint;
   public int[] validFrom;
   public int[] validTo;
   public int keyType;
}
