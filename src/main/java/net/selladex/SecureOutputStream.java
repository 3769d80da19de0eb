package net.selladex;

/**
 * This class implements the secure socket Output Stream
 */
class SecureOutputStream extends java.io.OutputStream
{
   //Data Members.
   private int           handle  = 0;
   private SslContext    context = null;

   //Constants.
   private static String errorPrefix = "HSSL-RETCODE:";

   SecureOutputStream(SslContext context, int handle) throws java.io.IOException {
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-575));
      }
	   if (this.handle != 0 || this.context != null) {
         throw new java.io.IOException(""+errorPrefix+(-576));
      }
      this.handle = handle;
      this.context = context;
   }

   /**
    * Writes data to the secure socket
    *
    *@params    b     The array to write data from.
    *@params    off   The offset from the begining of array.
    *@params    len   The amount of bytes to write.
    *
    *@exception IOException when the write fails.
    */
   public void write(byte[] b, int off, int len) throws java.io.IOException {
      writeBytes(b, off, len);
   }

   /**
    *  This method writes a request to the netwok.
    *
    *@params  b   := the array of data to write
    *
    *@exception IOException when the write fails.
    */
   public void write(byte[] b) throws java.io.IOException {
      writeBytes(b, 0, b.length);
   }

   /**
    * This method writes a single byte to the netwok.
    *
    *@params  data   := the byte to write 
    *
    *@exception IOException when the write fails.
    */
   public void  write (int data) throws java.io.IOException {
      byte[] buffer = new byte[1];
      buffer[0] = (byte)(data&0xFF);
      writeBytes(buffer, 0, 1);
   }

   /**
    * This method closes the secure socket stream.
    * 
    * @exception IOException  When close fails.
    */
   public void close() throws java.io.IOException {
      if (handle != 0) {
      context.closeSession(handle);
      }
      context = null;
      handle = 0;
   }
   
   private void writeBytes(byte[] b, int off, int len) throws java.io.IOException {
      int ret = 0;

      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-559));
      }
      if(b == null)
         throw new java.io.IOException(""+errorPrefix+(-560));

      if(len == 0)
         return;
      ret = context.write(handle, b, off, len);
      if(ret < 0)
         throw new java.io.IOException(""+errorPrefix+(-561));
      else if(ret==0||ret<len)
         throw new java.io.IOException(""+errorPrefix+(-562));
   }
}
