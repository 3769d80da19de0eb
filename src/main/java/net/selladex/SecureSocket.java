package net.selladex;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class implements a secure (SSL) Socket object.
 */
public class SecureSocket extends Socket
{
   //Data members.
   private SslContext            context       = null;
   private java.net.Socket       socket        = null;
   private int                   handle        = 0;
   private java.io.InputStream   input         = null;
   private java.io.OutputStream  output        = null;

   //Constants.
   private static String         errorPrefix          = "HSSL-RETCODE:";
   private static String         notInitializedMessage = "Protocol not initialized!";

   /**
    * Builds a secure (SSL) Socket object.
    *  Establishes an secure network connection.
    *
    *@params    context      A valid SslContext object.
    *@params    host         The remote host name to connect to.
    *@params    port         The remote port number to connect to.
    *
    *@exception UnknownHostException  If host lookup fails.
    *@exception IOException           For any connection problem.
    */
   public SecureSocket(SslContext context, String host, int port) throws UnknownHostException, java.io.IOException
   {
       connect(context, host, null, port, null, 0);
   }
   
   /**
    * Builds a secure (SSL) Socket object on top of an existing socket.
    *
    *@params    context       A valid SslContext object.
    *@params    socket        The connected socket to secure.
    *
    *@exception IOException           For any connection problem.
    */
   public SecureSocket(SslContext context, Socket socket) throws java.io.IOException
   {
       attach(context, socket);
   }

   //Public methods.
   /**
    * This method returns the network input stream.
    *
    *@exception IOException  Thrown for any stream error.
    */
   public java.io.InputStream getInputStream() throws java.io.IOException {
      if (input != null) {
          return input;
      }
      input = new SecureInputStream(context, handle);
      return input;
   }

   /**
    * This method returns the netwok output stream.
    *
    *@exception IOException  Thrown for any stream error.
    */
   public java.io.OutputStream getOutputStream() throws java.io.IOException {
       if (output != null) {
           return output;
       }
       output = new SecureOutputStream(context, handle);
       return output;
   }

   /**
    * Get the SO_TIMEOUT value.
    *
    *@exception SocketException  If socket is closed or open fails.
    */
   public synchronized int getSoTimeout() throws SocketException {
       int returnValue[] = new int[1];

       if(context != null && handle != 0 && context.getTimeout(handle, returnValue) == 0)
         return returnValue[0];
       throw new SocketException("" + errorPrefix + (-581));
   }
   
   /**
    * Set the SO_TIMEOUT value.
    *
    *@param timeout  The specified timeout, in milliseconds
    *@exception SocketException  If socket is closed or set fails.
    */
   public synchronized void setSoTimeout(int timeout) throws SocketException {
       if(context == null || handle == 0 || context.setTimeout(handle, timeout) != 0)
         throw new SocketException("" + errorPrefix + (-592));
   }

   /**
    * Toggles the TCP_NODELAY setting.
    *
    *@param on  Flag turns TCP_NODELAY on or off.
    *@exception SocketException  If TCP_NODELAY can not be set.
    */
   public void setTcpNoDelay(boolean on) throws SocketException {
      socket.setTcpNoDelay(on);
   }

   /**
    * This method returns the state of the TCP_NODELAY flag.
    *
    *@return The state of the flag.
    *@exception SocketException  If the flag can not be read.
    */
   public boolean getTcpNoDelay() throws SocketException {
      return socket.getTcpNoDelay();
   }

   /**
    * This method can be used to determine which local interface
    *  the socket is bound to.
    *
    *@return The local InetAddress object.
    */
   public InetAddress getLocalAddress() {
      return socket.getLocalAddress();
   }

   /**
    * This method returns the address of the remote destination
    *  to which this socket is connected.
    *
    *@return The InetAddress object.
    */
   public InetAddress getInetAddress() {
      return socket.getInetAddress();
   }

   /**
    * This method returns the local port the socket is using.
    *
    *@return The port number.
    */
   public int getLocalPort() {
      return socket.getLocalPort();
   }

   /**
    * Returns the remote port associated with the socket.
    *
    *@return The port number.
    */
   public int getPort() {
      return socket.getPort();
   }

   /**
    * This method closes an established connection.
    *
    *@exception IOException  For any problems with close.
    */
   public void close() throws java.io.IOException {
      //validate that we have an open connection
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-590));
      }
      try {
         if (input != null) {
         input.close();
         }
      }
      catch(java.io.IOException e) {
      }
      input = null;
      try {
         if (output != null) {
         output.close();
         }
      }
      catch(java.io.IOException e) {
      }
      output = null;     
      context.closeSession(handle);
      handle = 0;
      context = null;
   }

   /**
    * This method provides additional read capability for networking.
    *  
    * @params  data  A byte array to read data into.
    * @params  numOfBytes  The number of bytes to read.
    *           
    * @exception IOException  If the read fails.           
    * 
    */
   public int receive(byte[] data, int[] numOfBytes) throws java.io.IOException {
      if (handle == 0 || context == null) {
         throw new java.io.IOException(""+errorPrefix+(-591));
      }

      return context.receive(handle, data, numOfBytes);           
   }

   //Private methods.
   /**
    * Creates an SSL connection to the target host.
    *
    *@params host       The hostname of the peer.
    *@params address    The IP address of the peer.
    *@params port       The port number of the peer.
    *@params iface      The IP address of the interface to bind to.
    *@params localPort  The port number to bind to.
    */
   private int openSession(String host, InetAddress address, int port, InetAddress iface, int localPort) 
   throws java.io.IOException, UnknownHostException 
   {
      byte[][] chain = new byte[1][];
      byte[][] ocsp  = new byte[1][];
      int[] chainCount = new int[1];
      int[] ocspCount  = new int[1];
      int[] chainLen = new int[1];
      int[] ocspLen  = new int[1];
      int     status;
      
      if (handle != 0) {
         throw new java.io.IOException(""+errorPrefix+(-550));
      }            
      //establish socket connection
      //this rtns handle
      handle = context.openSession(host, address, port, iface, localPort);      
      if (handle <= 0) {
         return 0;
      }      
      //we have a connection, get the cert chain and validate it
      status = context.getPeerCertificates(handle, chain, chainCount, ocsp, ocspCount, chainLen, ocspLen);
      if (status != 0) {
      //we have an error
         throw new java.io.IOException(""+errorPrefix+(-551));
      }
      //validate the chain of certs
      status = context.verifyPeerCertificates(handle, chain[0], chainLen[0], ocsp[0]);      
      if (status != 0) {
      //we have a verification error
         context.closeSession(handle);
         throw new java.io.IOException(""+errorPrefix+status);
      }
      return handle;
   }
   
   private int openSessionOnSocket(Socket socket) 
   throws java.io.IOException, UnknownHostException 
   {
      byte[][] chain = new byte[1][];
      byte[][] ocsp  = new byte[1][];
      int[] chainCount = new int[1];
      int[] ocspCount  = new int[1];
      int[] chainLen = new int[1];
      int[] ocspLen  = new int[1];
      int     status;
      
      if (handle != 0) {
         throw new java.io.IOException(""+errorPrefix+(-550));
      }            
      //establish socket connection
      //this rtns handle
      handle = context.attachSession(socket);      
      if (handle <= 0) {
         return 0;
      }      
      //we have a connection, get the cert chain and validate it
      status = context.getPeerCertificates(handle, chain, chainCount, ocsp, ocspCount, chainLen, ocspLen);
      if (status != 0) {
      //we have an error
         throw new java.io.IOException(""+errorPrefix+(-551));
      }
      //validate the chain of certs
      status = context.verifyPeerCertificates(handle, chain[0], chainLen[0], ocsp[0]);      
      if (status != 0) {
      //we have a verification error
         context.closeSession(handle);
         throw new java.io.IOException(""+errorPrefix+status);
      }
      return handle;
   }   

   private void connect(SslContext context, String host, InetAddress address, int port, InetAddress iface, int localPort) 
   throws UnknownHostException, java.io.IOException
   {
      this.context = context;
      if (this.context == null) {
         throw new java.io.IOException(""+errorPrefix+(-1));
      }
      handle = openSession(host, address, port, iface, localPort);
      if (handle == 0) {
         this.context = null;
         throw new java.io.IOException(""+errorPrefix+(-583));
      }
      socket = this.context.getSocket(handle);      
      if (socket == null) {
         handle = 0;
         this.context = null;
         throw new java.io.IOException(""+errorPrefix+(-584));
      }
   }
   
   private void attach(SslContext context, Socket socket) 
   throws UnknownHostException, java.io.IOException
   {
      this.context = context;
      if (this.context == null || socket == null) {
         throw new java.io.IOException(""+errorPrefix+(-1));
      }
      handle = openSessionOnSocket(socket);
      if (handle == 0) {
         this.context = null;
         try {
         socket.close();
         }
         catch(Throwable t) {
         }
         throw new java.io.IOException(""+errorPrefix+(-583));
      }
      this.socket = this.context.getSocket(handle);      
      if (this.socket == null) {
         try {
         socket.close();
         }
         catch(Throwable t) {
         }
         handle = 0;
         this.context = null;
         throw new java.io.IOException(""+errorPrefix+(-584));
      }
   }
}
