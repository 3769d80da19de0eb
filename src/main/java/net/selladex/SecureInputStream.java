package net.selladex;

import java.io.InterruptedIOException;

/**
 * This class implements the secure socket InputStream object.
 */
class SecureInputStream extends java.io.InputStream
{
   //Data members.
   private int            handle         = 0;
   private SslContext     context        = null;

   //Constants
   private static String    errorPrefix = "HSSL-RETCODE:";

   /**
    * Creates a secure socket input stream.
    */
   SecureInputStream(SslContext context, int handle) throws java.io.IOException {
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-570));
      }
	   if (this.handle != 0 || this.context != null) {
         throw new java.io.IOException(""+errorPrefix+(-571));
      }
      this.handle = handle;
      this.context = context;
   }

   /**
    * Read data from the network.
    * 
    * @param b  The array of bytes to read into.
    * @param off  The offset from the beginning of the array.
    * @param len  The number of bytes to place in array.
    * 
    * @exception IOException  Thrown for read errors.
    */
   public int read(byte[] b, int off, int len) throws java.io.IOException {
      int ret = 0;

   try {
      ret = readBytes(b, off, len);
   }
   catch (java.io.IOException e) {
      throw e;
   }

   if (ret == -2) { //timeout
         throw new InterruptedIOException();
   }
   return ret;
   }

   /**
    * Read data from the network.
    * 
    * @param b  The array of bytes to read into.
    *           
    * @exception IOException  Thrown for read errors.
    */
   public int read(byte[] b) throws java.io.IOException {
      int ret = 0;
      
      ret = readBytes(b, 0, b.length);
      
if (ret == -2) { //timeout
      throw new InterruptedIOException();
   }      
      return ret;
   }

   /**
    * Reads a byte from the network.
    * 
    * @exception IOException  Thrown for read errors.
    */
   public int read() throws java.io.IOException {
      byte[] data = new byte [1];
      int ret = 0;
      ret = readBytes(data, 0, 1);
if (ret == -2) { //timeout
      throw new InterruptedIOException();
   }           
      if (ret == -1) { //end of data
         return -1;
      } 
      return data[0] & 0xFF;
   }

   /**
    * This method returns the available data length.
    */
   public int available() throws java.io.IOException {
      return availableBytes();
   }

   /**
    * This method closes the secure socket input stream.
    * 
    * @exception IOException  Thrown for stream IO errors.
    */
   public void close() throws java.io.IOException {
      if (handle != 0) {
      context.closeSession(handle);
      }
      handle = 0;
   }

   //Private methods.
   /**
    * Reads bytes from the network.
    */
   private int readBytes(byte[] b, int off, int len) throws java.io.IOException {
      int ret = 0;
      
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-556));
      }

      if(b == null) {
         throw new java.io.IOException(""+errorPrefix+(-557));
      }
      if(len==0) {
              return 0;
      }
      do {
         ret = context.read(handle, b, off, len);
         //-14000 means: try again
         if((ret<0) && (ret != -14000))
         {
            if(ret == -13000)
               return -2; //timeout exception
            else
                  throw new java.io.IOException(""+errorPrefix+(-558));
         }
         if(ret==0)
            return -1; //nothing read
         else if(ret>0)
            return ret;
      }while(true);
   }

   /**
    * Gets number of bytes available.
    */
   private int availableBytes() throws java.io.IOException {
      int ret = 0;
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-563));
      }
      ret = context.available(handle);
      if (ret < 0) {
         throw new java.io.IOException(""+errorPrefix+(-564));
      }
      return ret;
   }
}
