package hob.hltc;

import hob.cuc.ByteCodec;
import hob.cuc.ConfigKey;
import hob.cuc.ConfigStore;
import hob.cuc.FileLocator;
import hob.cuc.IoUtil;
import hob.cuc.StoreAccessException;
import hob.cuc.UiHandler;
import hob.cuc.Utils;
import crypto.ssl.Block;
import crypto.ssl.ByteChunk;
import crypto.ssl.CertParser;
import crypto.ssl.NativeLoader;
import crypto.ssl.Slot;
import crypto.ssl.SslContext;
import crypto.ssl.SslModule;
import crypto.ssl.SslParameters;
import crypto.ssl.SslSocket;
import hob.tools.SystemInfo;
import hob.ui.ClientListener;
import hob.ui.DialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads the SSL configuration, certificate database and password once through loadConfiguration,
 * then builds sockets whose server certificate and host name are checked. When a check fails the
 * user is asked, and trust may be persisted. loadConfiguration must have succeeded before
 * createSocket, which dereferences sslConfig and password.
 */
public class c_initssl_v2
extends SslInitializer
{
  // Configuration
  private byte[]  sslConfig;
  
  private byte[]  password;
  private int     passwordFromFile;
  // Certdb
  private byte[]  certDb;
  //Other
  private SessionSettings  settings;
  private ClientListener   listener;
  private UiHandler        uiHandler;
  // User response
  private int             userChoice;
  private byte[]          userData;
  private String[]        certInfo;
  private String          dialogMessage;
  private long            validFrom;
  private long            validTo;

  /**
   * Looks in dirName/fileName on the file system first, then in the resources only when isResource
   * is true. Returns null when neither yields the file. A null dirName skips the file system.
   */
  private static byte[] readConfigFile( String dirName, String fileName, 
    SessionSettings settings, boolean isResource)
    throws IOException
  {
    InputStream reader = null;
    if( dirName != null )
    {
      dirName = FileLocator.resolve( dirName + File.separator + fileName, 
        settings.getPathContext());
      File file = new File( dirName);
      try
      {
        System.out.println( "searching for SSL files in " + file);
        if( file.exists())
          reader = new FileInputStream( file);
      }
      catch( FileNotFoundException e)
      { }
    }
    
    if( reader == null && isResource )
    {
      try
      { reader = settings.openResource( fileName); }
      catch( FileNotFoundException e)
      { }
    }
    
    if( reader == null )
      return null;
    
    return IoUtil.readFully( reader);
  }

  /**
   * The first two bytes hold a length and the characters follow from offset 2; a prefix of 5
   * yields 5 characters starting at byte 2. A null buffer or a length of zero or less gives null.
   */
  private static String readLengthPrefixedString( byte[] buf)
  {
    if( buf == null )
      return null;
   
    int strLen = ByteCodec.readShort( buf, 0, buf.length);
    if( strLen <= 0 )
      return null;

    return ByteCodec.readChars( buf, 2, buf.length, strLen);
  }

  /**
   * Fields are assigned only at the end, so any thrown ConnectionException leaves the earlier
   * configuration in place.
   */
  public void loadConfiguration( String password, SessionSettings settings, 
    boolean isRdp)
    throws ConnectionException
  {
    String fileName = null;
    // An RDP-specific file name takes precedence; SSLFILE is used only when it is absent.
    if( isRdp )
      fileName = settings.getString( "SSLFILERDP", null);
    if( fileName == null )
      fileName = settings.getString( "SSLFILE", null);
    
    //Server certificates are available
    boolean useServerCert = (SystemInfo.isServer && settings.getFlag( "SERVERCERTIFICATES") );
    
    //Search config files in the resources instead of the file system
    boolean useFS = (!SystemInfo.isServer && settings.isRemoteLaunch() && settings.getFlag( "SERVERCERTIFICATES")  );

    String sslName = fileName;
    if( sslName == null )
      sslName = "hclient";
    String rootPath = null;
    byte[] config;
    byte[] db;
    byte[] pwd;
    
    try
    {
      if( useServerCert )
      {
        // On the server the templates folder is tried even when a file name was configured.
        rootPath = FileLocator.getInstallDir();
        config = readConfigFile( rootPath, sslName + ".cfg", settings, false);
        if( config == null )
        {
          sslName = "default";
          rootPath = FileLocator.getInstallDir() + File.separator + "templates";
          config = readConfigFile( rootPath, sslName + ".cfg", settings, false);
        }
      }
      else if( !useFS )
      {
        String ssldirPath = settings.getString( "SSLDIR", settings.getConfigDir());
        rootPath = ssldirPath;
        config = readConfigFile( rootPath, sslName + ".cfg", settings, false);
        // The "default" fallback applies only when no file name was configured; an explicitly
        // named but missing file ends in an error.
        if( config == null && fileName == null )
        {
          sslName = "default";
          rootPath = settings.getConfigDir() + File.separator + "globalconfig";
          config = readConfigFile( rootPath, sslName + ".cfg", settings, false);
          
          //
          // fall back to the local templates folder
          //
          if( config == null && !settings.isRemoteLaunch() )
          {
            rootPath = FileLocator.getInstallDir()+ File.separator + "templates";
            config = readConfigFile( rootPath, sslName + ".cfg", settings, false);
          }
        }
      }
      else
      {
        // rootPath stays null in this branch, so the .cdb and .pwd lookups below also go to the
        // resources only.
        config = readConfigFile( null, sslName + ".cfg", settings, true);
        if( config == null && fileName == null )
        {
          sslName = "globalconfig/default";
          config = readConfigFile( null, sslName + ".cfg", settings, true);
        }
      }
    }
    catch( Exception e)
    {
      throw new ConnectionException( 2,
        "Unable to find SSL configuration file", e);
    }
    
    if( config == null )
      throw new ConnectionException( 2,
        "Unable to find SSL configuration file");
    
    int[] res = new int[1];
    int err = SslModule.checkConfig( config, config.length, res);
    if( err != 0 )
      throw new ConnectionException( 3,
        "SSL configuration file invalid. errno=" + err);
    
    // Bit 1 of the checkConfig result means no certificate database is used, and no .cdb file is
    // read.
    if( (res[ 0] & 1) != 0 )
    {
      db = null;
      
      // no certificate database: load the configured secure extension libraries
      try
      {
        String dll = settings.getProperty( "hob.sec.jnissl",false);
        settings.getProperty( "hob.sec.mscapics",false);
        settings.getProperty("hob.sec.mscapiap",false);
        
        if( dll != null )
         NativeLoader.addSearchPath( new File( dll).getParent());
      }
      catch( Exception e)
      { 
        settings.logError( "unable to load Acme Shield extensions", e);
      }        
    }
    else
    {
      // The database and password file come from the same folder and base name under which the
      // .cfg was found, so a fallback to "default" applies to all three.
      try
      { db = readConfigFile( rootPath, sslName + ".cdb", settings, useFS); }
      catch( Exception e)
      { 
        throw new ConnectionException( 4,
          "Unable to find certificate database", e);
      }
      
      if( db == null )
      {
        throw new ConnectionException( 4,
          "Unable to find certificate database");
      }
    }

    // An explicit password overrides the .pwd file; passwordFromFile records which source was
    // used.
    if( password != null )
      pwd = password.getBytes();
    else
      try
      { pwd = readConfigFile( rootPath, sslName + ".pwd", settings, useFS); }
      catch( Exception e)
      { 
        throw new ConnectionException( 5,
          "Unable to find password file", e);
      }
    
    if( pwd == null )
      throw new ConnectionException( 5, "Unable to find password file");
    
    this.sslConfig = config;
    this.password = pwd;
    this.passwordFromFile = (password == null ? 1 : 0);
    this.certDb = db;
  }

  public Socket createSocket( String hostname, int port, Socket socket, 
    String[] tryHostnames, SessionSettings settings, ClientListener listener, 
    UiHandler uiHandler, boolean useJsse)
    throws ConnectionException
  {
    SslParameters param = new SslParameters();
    
    param.config = sslConfig;
    param.configLength = sslConfig.length;
    param.password = password;
    param.passwordLength = password.length;
    param.passwordFromFile = passwordFromFile;
    
    param.certDb = certDb;
    param.certDbLength = (certDb != null ? certDb.length : 0);
    
    // The key password is the same bytes as the store password.
    param.keyPassword = password;
    param.keyPasswordLength = password.length;
    
    param.option = -1;
    
    // Default flags
    param.flags = 1;
    
    //callback object
    param.callbackObject = this;
    param.callbackMethod = "askUserShowDialog";
    
    SslContext channel;

    // COMPRESSION adds flag 2 to the default flag 1, giving 3.
    if( settings.getFlag( "COMPRESSION") )
      param.flags |= 2;
    
    // Stored before the context and socket are built, because verifyServerCertificate reads these
    // fields rather than the arguments.
    this.settings = settings;
    this.listener = listener;
    this.uiHandler = uiHandler;
    
    if( !useJsse )
      channel = new SslContext( param);
    else
      channel = new JsseSslContext( this, param);
    
    if( param.errorCode != 0 )
    {
      // -410 and -411 are reported with code 6, every other init error with code 7.
      if( param.errorCode == -410
        || param.errorCode == -411 )
        throw new ConnectionException( 6,
          "Unable to init SSL. Reason: " + param.errorCode, param.errorCode);
      throw new ConnectionException( 7,
        "Unable to init SSL. Reason: " + param.errorCode, param.errorCode);
    }
    
    try
    {
      // retrieve and verify server certificate;
      // stays -1 unless the handshake callback reports a validation problem
      userChoice = -1;

      // Built only after userChoice is reset, so user-response values left from an earlier
      // connection are not taken as this handshake's result.
      SslSocket sock;
      if( socket == null )
        sock = new SslSocket( channel, hostname, port);
      else
        sock = new SslSocket( channel, socket);

      if( !verifyServerCertificate( userChoice, userData, certInfo, 
        dialogMessage, validFrom, validTo, sock, tryHostnames ))
      {
        sock.close();
        // A declined certificate surfaces as this IOException, which the catch below wraps as code
        // 8 like any other socket failure.
        throw new IOException( "HSSL-RETCODE:-224");
      }
      return sock;
    }
    catch( Exception e)
    {
      throw new ConnectionException( 8, "Unable to create SSL socket ", e);
    }
  }

  /**
   * Errorid 3, fingerprint "AB" and hash bytes 01 02 give "3,AB,0102". The same form is compared
   * against _ssl_trusted_cert in isTrustedCert.
   */
  private static String makeTrustedCertKey( int errorId, String fingerprint,
    byte[] certHash)
  {
    return Utils.join( new String[]
    {
      errorId + "",
      fingerprint,
      Utils.bytesToHex( certHash)
    }, ',');
  }

  private static String makeTrustedHostKey( String host, byte[] certHash)
  {
    return Utils.join( new String[]
    {
      host,
      Utils.bytesToHex( certHash)
    }, ',');
  }

  /**
   * The session value, which holds a single host and hash, is checked before the persistent entry
   * under TrustedHosts/<host>. A StoreAccessException counts as not trusted and is not logged.
   */
  private static boolean isTrustedHost( SessionSettings settings, String host, 
    byte[] certHash)
  {
    String trusted = settings.getValue( "_ssl_trusted_partner");
    if( trusted != null
      && trusted.equals( makeTrustedHostKey( host, certHash)))
    {
      return true;
    }

    ConfigStore xallow = null;
    try
    {
      xallow = settings.openStore( true);
      ConfigKey cfroot = xallow.getRoot( 6);
      cfroot = xallow.openKey( cfroot, 
        ConfigStore.childPath( "Secure/Certificates/TrustedHosts", host));
      byte[] hash = xallow.readBinaryValue( cfroot, "SHA1Hash");
      xallow.closeKey( cfroot);
      return Utils.equalBytes( certHash, hash);
    }
    catch( StoreAccessException e)
    { }
    catch( Exception e)
    {
      settings.logError( "failed to read trusted root certificates", e);
    }
    finally
    {
      if( xallow != null )
        xallow.close();
    }
    return false;
  }

  /**
   * An entry matches when its ErrorId equals errorId and each non-null argument equals the stored
   * value. A null fingerprint or hash is not compared, and with both null nothing matches.
   */
  private static boolean isTrustedCert( SessionSettings settings, int errorId,
    String fingerprint, byte[] certHash)
  {
    if( fingerprint == null && certHash == null)
      return false;
    
    String trusted = settings.getValue( "_ssl_trusted_cert");
    if( trusted != null
      && trusted.equals( makeTrustedCertKey( errorId, fingerprint, certHash)))
    {
      return true;
    }

    ConfigStore xallow = null;
    try
    {
      xallow = settings.openStore( true);
      ConfigKey cfroot = xallow.getRoot( 6);
      cfroot = xallow.openKey( cfroot, "Secure/Certificates/TrustedRoots");
      String[] certs = xallow.listKeys( cfroot);
      for( int i = 0; i < certs.length; ++i)
      {
        String cert = certs[ i];
        if( xallow.readSubkeyInt( cfroot, cert, "ErrorId", -1) != errorId )
          continue;
        
        // Fingerprint
        if( fingerprint != null )
        {
          String t = xallow.readSubkeyString( cfroot, cert, "Fingerprint", (String)null);
          if( t == null || !t.equals( fingerprint))
            continue;
        }
        // SHA1Hash
        if( certHash != null )
        {
          byte[] hash = xallow.readSubkeyBinary( cfroot, cert, "SHA1Hash", (byte[])null);
          if( hash == null || !Utils.equalBytes( certHash, hash))
            continue;
        }

        xallow.closeKey( cfroot);
        return true;
      }
      xallow.closeKey( cfroot);
    }
    catch( StoreAccessException e)
    { }
    catch( Exception e)
    {
      settings.logError( "failed to read trusted root certificates", e);
    }
    finally
    {
      if( xallow != null )
        xallow.close();
    }
    return false;
  }

  private static void saveTrustedHost( SessionSettings settings, String host, 
    byte[] certHash)
  {
    ConfigStore xallow = null;
    try
    {
      xallow = settings.openStore( false);
      ConfigKey cfroot = xallow.getRoot( 6);
      cfroot = xallow.openKey( cfroot, 
        ConfigStore.childPath( "Secure/Certificates/TrustedHosts", host));
      xallow.writeBinary( cfroot, "SHA1Hash", certHash, 0, certHash.length);
      xallow.closeKey( cfroot);
      xallow.commit();
    }
    catch( StoreAccessException e)
    { }
    catch( Exception e)
    {
      settings.logError( "failed to save trusted host", e);
    }
    finally
    {
      if( xallow != null )
        xallow.close();
    }
  }

  private static void saveTrustedCert( SessionSettings settings, int errorId, 
    String fingerprint, byte[] certHash, String issuer, String subject, 
    String serial, long validFrom, long validTo)
  {
    if( fingerprint == null && certHash == null)
      return;
    
    ConfigStore xallow = null;
    try
    {
      xallow = settings.openStore( false);
      ConfigKey cfroot = xallow.getRoot( 6);
      cfroot = xallow.openKey( cfroot, "Secure/Certificates/TrustedRoots");
      String[] certs = xallow.listKeys( cfroot);
      // Picks the lowest unused CertN name, so with Cert0 and Cert2 present, Cert1 is used. With n
      // keys at most n names are taken, so the bound certNum <= certs.length always reaches a free
      // name.
      int certNum = 0;
      while( certNum <= certs.length 
        && Utils.indexOf( (Object[])certs, "Cert" + certNum) >= 0 )
        ++certNum;

      ConfigKey certKey = xallow.openKey( cfroot, "Cert" + certNum);
      xallow.writeInt( certKey, "ErrorId", errorId);
      if( issuer != null )
        xallow.writeString( certKey, "Issuer", issuer);
      if( subject != null )
        xallow.writeString( certKey, "Subject", subject);
      if( serial != null )
        xallow.writeString( certKey, "SerialNumber", serial);
      xallow.writeLong( certKey, "ValidFrom", validFrom);
      xallow.writeLong( certKey, "ValidTo", validTo);
      
      // Fingerprint
      if( fingerprint != null )
        xallow.writeString( certKey, "Fingerprint", fingerprint);
      
      // SHA1Hash.
      if( certHash != null )
        xallow.writeBinary( certKey, "SHA1Hash", certHash, 0, certHash.length);

      xallow.closeKey( certKey);
      xallow.closeKey( cfroot);
      // Nothing is persisted without commit. Store errors are swallowed or logged, so a failed
      // save still lets the connection proceed.
      xallow.commit();
    }
    catch( StoreAccessException e)
    { }
    catch( Exception e)
    {
      settings.logError( "failed to write trusted root certificates", e);
    }
    finally
    {
      if( xallow != null )
        xallow.close();
    }
  }

  /**
   * The first call only reports the needed size and the second fills the buffer. A 2-byte
   * character count sits at offset 192 and the host name follows as 2-byte characters from 194,
   * then a 2-byte size and the chain. A count of 10 puts the size at 214 and the chain at 216.
   * toSlots fills the 20-byte certHash.
   */
  private static Slot[] queryServerCertificates( SslSocket jsseSocket, byte[] certHash)
    throws ConnectionException, IOException
  {
    int[] length = new int[1];
    int err = jsseSocket.getConnectionInfo( null, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "Unable to querying connection information. Reason: " + err, err);
    }
    if( length[ 0] <= 1)
    {
      throw new ConnectionException( 7, 
        "Too less data when querying connection information");
    }

    byte[] buf = new byte[ length[ 0]];
    err = jsseSocket.getConnectionInfo( buf, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "Unable to get connection information. Reason: " + err, err);
    }
    if( length[ 0] < 194)
    {
      throw new ConnectionException( 7, 
        "Too less data when returning connection information");
    }
    
    int count = ByteCodec.readShort( buf, 192, buf.length);
    ByteCodec.readChars( buf, 194, buf.length, count);

    int pos = 194 + (count<<1);
    int sizeTotal = ByteCodec.readShort( buf, pos, buf.length);
    pos += 2;
    
    // Parsing 1
    Block[] topBlocks = new Block[ 1];
    err = CertParser.parseChain( buf, pos,
      sizeTotal, 0, 7, null, 0, topBlocks);
    if( err != 0 )
    {
      throw new ConnectionException( 7,
        "Data processing (step 1) of server certificate failed. Reason: "
        + err, err);
    }
    
    // Parsing 2
    Slot[][] slots = new Slot[ 1][];
    err = CertParser.toSlots( topBlocks, 1, slots, certHash);
    if( err != 0 )
    {
      throw new ConnectionException( 7,
        "Data processing (step 2) of server certificate failed. Reason: "
        + err, err);
    }
    
    return slots[ 0];
  }

  /**
   * Returns issuer, subject, valid-from text, valid-to text, serial number and fingerprint at
   * indexes 0 to 5; index 5 serves as the fingerprint in trust checks. validTime receives both
   * dates in milliseconds since the epoch.
   */
  private static String[] describeCertificate( Slot slot, long[] validTime)
  {
    String[] certInfo = new String[ 6];
    certInfo[ 0] = readLengthPrefixedString( slot.issuer); // issuer
    certInfo[ 1] = readLengthPrefixedString( slot.subject); // subject
    
    Calendar cal = Calendar.getInstance();
    //slot.notBefore[1] is 1-based, the Calendar expects it 0-based
    cal.set( slot.notBefore[ 0], slot.notBefore[ 1] - 1, slot.notBefore[ 2],
      slot.notBefore[ 3], slot.notBefore[ 4], slot.notBefore[5]);
    DateFormat df = DateFormat.getDateTimeInstance( 
      DateFormat.SHORT, DateFormat.SHORT);
    // Taken before the calendar is reset to notAfter, so date keeps the notBefore instant.
    Date date = cal.getTime();

    df.setCalendar( cal);
    certInfo[ 2] = df.format( date);

    //slot.notAfter[1] is 1-based, the Calendar expects it 0-based
    cal.set( slot.notAfter[ 0], slot.notAfter[ 1] - 1, slot.notAfter[ 2],
      slot.notAfter[ 3], slot.notAfter[ 4], slot.notAfter[ 5]);
    Date date2 = cal.getTime();
    df.setCalendar( cal);
    certInfo[ 3] = df.format( date2);

    certInfo[ 4] = readLengthPrefixedString( slot.serialNumber); // serial number
    certInfo[ 5] = readLengthPrefixedString( slot.fingerprint); // fingerprint

    validTime[ 0] = date.getTime();
    validTime[ 1] = date2.getTime();
    
    return certInfo;
  }

  /**
   * userChoice below zero means the handshake reported no problem, so certificate details are read
   * from the connection instead of the callback fields.
   */
  private boolean verifyServerCertificate( int userChoice, byte[] userData,
    String[] certInfo, String dialogMessage, long validFrom, long validTo,
    SslSocket jsseSocket, String[] tryHostnames)
    throws ConnectionException, IOException
  {
    // Validation problems
    byte[] certHash = userData;
    String hostMessage = null;

    // Connection information (certificate already established)
    if( userChoice < 0 )
    {
      certHash = new byte[ 20];
      Slot[] slots = queryServerCertificates( jsseSocket, 
        certHash);
      
      long[] validTime = new long[2];
      certInfo = describeCertificate( slots[ 0], validTime);
      validFrom = validTime[ 0];
      validTo = validTime[ 1];
    }

    // Check host name
    if( jsseSocket != null && tryHostnames != null )
    {
      String currentHost;
      String hostname = null;
      // An empty list makes a reverse lookup of the peer address the only candidate; a null list
      // skips the host check.
      if( tryHostnames.length == 0 )
      {
        tryHostnames = new String[ 1];
        tryHostnames[ 0] = jsseSocket.getInetAddress().getHostName();
      }
        
      // we have to consider the domain name suffix, which is received
      // from the private IP interface, which is the same interface used
      // to connect to the SSL server:
      String privateAdapterName = IoUtil.hostNameOf( jsseSocket.getLocalAddress());
      String domainSuffix = Utils.domainOf( privateAdapterName);

      currentHost = getServerHostName( jsseSocket);
      if( currentHost != null )
         hostname = currentHost;
      if( hostname != null )
      {
        boolean hostnameOK = false;
        for( int i = 0; i < tryHostnames.length; ++i)
        {
          String hn = tryHostnames[ i];
          hn = hn.toLowerCase();
          hostname = hostname.toLowerCase();

          // A candidate with no domain part is also tried with the local domain suffix, so "srv"
          // and "corp.lan" give "srv.corp.lan". Comparison is case-insensitive.
          String t = Utils.domainOf( hn);
          
          if( t != null && t.length() == 0
            && domainSuffix != null && domainSuffix.length() > 0)
          {
            t = hn + "."
              + domainSuffix.toLowerCase();
          }
          else
          {
            t = null;
          }
          
          if( hostname.equals( hn) || hostname.equals( t) )
          {
            hostnameOK = true;
            break;
          }

          if(isTrustedHost( settings, hn, certHash) )
          {
            hostnameOK = true;
            break;
          }
        }
        // The mismatch message and any saved host trust use the first candidate, not the last one
        // tried.
        if( !hostnameOK )
          hostMessage = Utils.insertArgs( Messages.HOST_MISMATCH, 
              tryHostnames[ 0], hostname);
      }
    }

    String certMessage = null;
    SessionSettings settings = this.settings;
    // no validation problem reported during the handshake
    boolean couldVerifyCert = (userChoice < 0);
    // Only a reported problem is looked up among trusted certificates, with the problem type as
    // ErrorId.
    if( !couldVerifyCert
      && isTrustedCert( settings, userChoice, certInfo[ 5], certHash) )
    {
      couldVerifyCert = true;
    }
    if( !couldVerifyCert )
      certMessage = dialogMessage;

    if( hostMessage != null || !couldVerifyCert )
    {
      // display cert and show UI
      if( uiHandler != null )
        uiHandler.handle( certInfo, "ShowCert");

      // describe problems
      String[] message = new String[ 2];
      message[0] = (couldVerifyCert ?  null : certMessage); 
      message[1] = hostMessage;
      
      // ask user
      switch( CertificateDialog.show( DialogHelper.ownerOf( listener), 
        message, certInfo))
      {
        // Case 1 additionally persists the host and certificate, and any other result rejects.
        // Both accepted cases update the session values below, so a reconnect with the same
        // settings passes without asking.
        case 0:
          // accepted for this connection only
          break;

        case 1:
          if( hostMessage != null )
          {
            // save current host name:
            saveTrustedHost( settings, tryHostnames[ 0], certHash);
          }
          if( !couldVerifyCert )
          {
            // save certificate
            saveTrustedCert( settings, userChoice,
              certInfo[ 5], certHash, certInfo[ 0], certInfo[ 1], 
              certInfo[ 4], validFrom, validTo);
          }
          break;

        default:
          return false;
      }
    }

    if( hostMessage != null )
    {
      // remember the accepted host for the current settings
      settings.setValue( "_ssl_trusted_partner", 
        makeTrustedHostKey( tryHostnames[ 0], certHash));
    }

    if( !couldVerifyCert )
    {
      // remember the accepted certificate for the current settings
      settings.setValue( "_ssl_trusted_cert", 
        makeTrustedCertKey( userChoice, certInfo[ 5], certHash));
    }

    return true;
  }

  /**
   * Handshake callback. The first set flag in the order 2, 4, 0x40, 0x80, 0x10, 0x20 picks the
   * message type and the certificate shown. Returns -3 when bit 1 is clear or the chain is
   * missing, otherwise 1 after recording the result in the user-response fields.
   */
  public int askUserShowDialog( int validationProblems, 
    Object jcerts, int certChainLen, byte[] certHash)
  {
    Slot[] hcerts;
    int type;
    int certno;
    String[] certInfo;
    long[] validTime;
    String message;
    int userChoice;
    byte[] userData;
    
    if( certChainLen <= 0 || jcerts == null || !(jcerts instanceof Slot[]) )
      return -3;

    hcerts = (Slot[])jcerts;
    certno = -1;
    type = 0;

    // Interpret validation problems
    if( (validationProblems & 1) == 0 )
      return -3;

    if( (validationProblems & 2) != 0 )
    {
      certno = 0;
      type = 1;
    }
    else if( (validationProblems & 4) != 0 )
    {
      certno = 0;
      type = 2;
    }
    else if( (validationProblems & 0x40) != 0 )
    {
      certno = 0;
      type = 3;
    }
    else if( (validationProblems & 0x80) != 0 )
    {
      certno = 0;
      type = 4;
    }
    else if( (validationProblems & 0x10) != 0 )
    {
      // Flag 0x10 refers to the last certificate of the chain.
      certno = certChainLen-1;
      type = 5;
    }
    else if( (validationProblems & 0x20) != 0 )
    {
      certno = -1;
      type = 7;
    }

    // Choose the first certificate in the chain whose type is not 1
    if( type == 7 )
    {
      for( int i = 0; i < certChainLen; ++i)
      {
        if( (hcerts[ i].certType & 0xFF) != 1 )
        {
          certno = i;
          break;
        }
      }
    }
    
    // No certificate chosen -> generic message
    if( certno < 0 )
      type = 0;

    // The corresponding certificate is of type 2?
    if( type == 5 || type == 7 )
    {
      // Types 5 and 7 become 6 and 8 when the chosen certificate has type 2.
      if( (hcerts[ certno].certType & 0xFF) == 2 )
        ++type;
    }

    // Retrieve and format certificate info
    validTime = new long[ 2];
    certInfo = describeCertificate( hcerts[ certno], validTime);

    // Request user 
    String errMsg = "";
    // A type with no message entry falls back to the generic message 0.
    if( type >= Messages.CERT_PROBLEMS.length)
      type = 0;
    message = Messages.CERT_PROBLEMS[ type];

    // generic message: insert the raw problem flags as hex
    if( type == 0 )
    {
      // The flags are written as 8 hex digits with a "0x" prefix.
      errMsg = Utils.intToHex( validationProblems, 8);
      errMsg = "0x"+errMsg;
      message = Utils.insertArg( message, errMsg);
    }

    // The type is persisted as ErrorId with trusted certificates, so renumbering types makes
    // stored entries stop matching.
    userChoice = type;
    userData = certHash;

    this.userChoice = userChoice;
    this.userData = userData;
    this.certInfo = certInfo;
    this.dialogMessage = message;
    this.validFrom = validTime[ 0];
    this.validTo = validTime[ 1];

    return 1;
  }

  static String[] getModuleVersion()
  {
    int[] build = new int[ 1];
    build[ 0] = -1;
    int[] size = new int[ 1];
    size[ 0] = -1;
    byte[] text = null;
    // The first call asks only for the size, and one extra byte is allocated. If a call fails, the
    // fixed module name is returned; otherwise the text is split at commas.
    int err = SslModule.getVersionInfo( null, null, size);
    if( err == 0 )
      text = new byte[ size[ 0] + 1];
    err = SslModule.getVersionInfo( build, text, size);
    if( err == 0 )
      return Utils.split( new String( text, 0, size[ 0]), ',');
    return new String[] { "Acme Shield SSL Module" };
  }

  public String[] getModuleNames()
  {
    return getModuleVersion();
  }

  static byte[] readServerCertificate( Socket sock)
    throws ConnectionException, IOException
  {
    if( !(sock instanceof SslSocket) )
      return null;
    SslSocket jsseSocket = (SslSocket)sock;

    int[] length = new int[ 1];
    int err = jsseSocket.getConnectionInfo( null, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "unable to retrieve server certificate", err);
    }

    byte[] buf = new byte[ length[ 0]];
    err = jsseSocket.getConnectionInfo( buf, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "unable to retrieve server certificate", err);
    }
    int total = length[ 0];

    int pos = 194;
    int count = ByteCodec.readShort( buf, 192, total);
    pos += 2*count;
    
    int size = ByteCodec.readShort( buf, pos, total);
    
    Block[] topBlocks = new Block[ 1];
    err = CertParser.parseCertificate( buf, pos+2, size,
      0, 1, null, 0, topBlocks);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "unable to parse server certificate", err);
    }
    
    Block block = topBlocks[ 0];
    // The bytes are copied before release so the returned array does not depend on the parsed
    // block once it is released.
    ByteChunk bc = block.body.chunks[ 0];    
    byte[] buffer = Utils.copyRange( bc.data, bc.offset, bc.length);
    CertParser.release( topBlocks[ 0]);

    return buffer;
  }

  /**
   * Reads the host name stored at offset 194, with its character count at 192, from the connection
   * information.
   */
  static String getServerHostName( Socket sock)
    throws ConnectionException, IOException
  {
    if( !(sock instanceof SslSocket) )
      return null;
    SslSocket jsseSocket = (SslSocket)sock;

    int[] length = new int[ 1];
    int err = jsseSocket.getConnectionInfo( null, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "unable to retrieve server certificate", err);
    }

    byte[] buf = new byte[ length[ 0]];
    err = jsseSocket.getConnectionInfo( buf, length);
    if( err != 0 )
    {
      throw new ConnectionException( 7, 
        "unable to retrieve server certificate", err);
    }
    int total = length[ 0];

    int pos = 194;
    int count = ByteCodec.readShort( buf, 192, total);
    return ByteCodec.readChars( buf, pos, total, count);
  }

  public byte[] getServerCertificate( Socket conn)
    throws ConnectionException, IOException
  {
    return readServerCertificate( conn);
  }

}
