/*
 * Loads an SSL configuration, certificate database and key password from files or resources, then
 * opens SSL sockets and checks each server certificate against the expected host names and the
 * stored trust entries. loadSettings must run before createSocket, because createSocket reads the
 * config, password and certDatabase fields that loadSettings fills. While a socket is being
 * created, the SSL layer may call askUserShowDialog (passed by name as the callback). That
 * callback records a problem id, hash, description and dialog text in fields, which
 * verifyCertificate then uses. If no problem was recorded, verifyCertificate reads the certificate
 * from the socket itself. When the host does not match or the certificate is not trusted, a dialog
 * asks the user, and an accepted choice is kept for the session or saved in the configuration
 * store.
 */
package hob.hltc;

import hob.awt.AwtContext;
import hob.awt.FrameProvider;
import hob.cuc.BinaryData;
import hob.cuc.CommonUtil;
import hob.cuc.ConfigKey;
import hob.cuc.ConfigStore;
import hob.cuc.EventHandler;
import hob.cuc.IoUtil;
import hob.cuc.KeyNotFoundException;
import hob.cuc.base;
import net.selladex.Asn1Codec;
import net.selladex.Block;
import net.selladex.ChainBuilder;
import net.selladex.DataChunk;
import net.selladex.KeyBlockSet;
import net.selladex.LibLoader;
import net.selladex.SecureSocket;
import net.selladex.SslContext;
import net.selladex.SslParams;
import app.tools.RuntimeBootstrap;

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
 * SSL Initialisation Functions for Plugin.
 * 
 */
public class c_initssl_v2 extends SslInitBase {
	
	/**
	 * Configuration bytes as found by loadSettings; createSocket passes them to SslParams together
	 * with their length.
	 */
	private byte[] config;
	private byte[] password;
	
	/**
	 * 1 when the key password came from a .pwd file, 0 when the caller supplied it; passed on as
	 * SslParams.passwordMode.
	 */
	private int passwordRequired;
	
	/**
	 * Stays null when the verified configuration has bit 0 of its flags set, because then no .cdb
	 * file is read.
	 */
	private byte[] certDatabase;
	
	private Settings settings;
	private FrameProvider dialogHandler;
	private EventHandler certViewer;
	
	// return values of the dialog handler
	private int problemId;
	private byte[] certHash;
	private String[] certInfo;
	private String dialogText;
	/**
	 * Validity bounds in epoch milliseconds, as produced by describeCert.
	 */
	private long validFrom;
	private long validTo;
	
	/**
	 * Looks for filename under dir first, resolving the path against the settings' path context.
	 * If that gives no stream and asresource is set, it asks settings.openResource instead.
	 * Returns null when neither source has the file; other exceptions propagate to the caller.
	 */
	private static byte[] loadSslFile(String dir, String filename, Settings settings, boolean asresource) throws Exception {
		InputStream in = null;
		if (dir != null) {
			String path = base.resolvePath(dir + File.separator + filename,settings.getPathContext());
			File file = new File(path);
			try
			{
				System.out.println("searching for SSL files in "+file);
				if (file.exists()) {
					in = new FileInputStream(file);
				}
			}
			catch (FileNotFoundException e)
			{
				// nothing to do here
			}
		}
		
		// The resource fallback also applies when dir is null, which is how loadSettings reads the
		// global configuration purely from resources.
		if (in == null && asresource) {
			try {
				in = settings.openResource(filename);
			} catch (FileNotFoundException e) {
				// nothing to do here
			}
		}
		
		// read the file contents
		if (in == null) {
			return null;
		} else {
			return IoUtil.readFully(in);
		}
	}
	
	/**
	 * Reads a 2-byte count at offset 0 and then that many characters from offset 2. Each character
	 * takes two bytes, which is why fetchServerCerts skips 2 + 2*count bytes. Returns null for a
	 * null array or a count of zero or less.
	 */
	private static String readLengthPrefixedString(byte[] arr) {
		if (arr == null) {
			return null;
		}
		
		int length = BinaryData.readShort(arr, 0, arr.length);
		
		if (length <= 0) {
			return null;
		}
		
		return BinaryData.readChars(arr, 2, arr.length, length);
	}
	
	/**
	 * Picks the base name from SSLFILERDP (for RDP), else SSLFILE, else "hclient". It then finds
	 * <name>.cfg in one of three sources: the local config directory (web start), SSLDIR or the
	 * home directory, or the resources (central global config). The .cdb and .pwd files are then
	 * read from the same directory and name that produced the .cfg. So a fallback to "default"
	 * switches all three files together.
	 */
	public void loadSettings(String password, Settings settings, boolean windowsRDP) throws SslInitException {
		
		String sslFn = null;
		if (windowsRDP) {
			sslFn = settings.getParameter("SSLFILERDP", null);
		}
		if (sslFn == null) {
			sslFn = settings.getParameter("SSLFILE", null);
		}
		
		// settings
		boolean useWebStartCerts = RuntimeBootstrap.webStartMode ? settings.getFlag("SERVERCERTIFICATES") : false;
		// Never true together with useWebStartCerts, since each requires the opposite web start
		// mode.
		boolean useGlobalConfig = (!RuntimeBootstrap.webStartMode && settings.isCentrallyManaged() ? settings.getFlag("SERVERCERTIFICATES") : false);
		
		// if no filename specified, default to hclient
		String sslName = sslFn;
		if (sslName == null) {
			sslName = "hclient";
		}
		
		// read config
		byte[] cfg = null;
		byte[] certDb = null;
		String jniPath = null;
		byte[] keyPwd = null;
		String certDir = null;
		try {
			if (useWebStartCerts) {
				// use from local cert store
				certDir = base.getLocalConfigDir();
				cfg = loadSslFile(certDir, sslName+".cfg", settings, false);
				if(cfg == null){
					// fallback load the default
					sslName = "default";
					certDir = base.getLocalConfigDir()+File.separator+"templates";
					cfg = loadSslFile(certDir, sslName+".cfg", settings, false);					
				}
			} else if (!useGlobalConfig) {
				// use ssl home directory
				certDir = settings.getParameter("SSLDIR", settings.getHomeDir());
				cfg = loadSslFile(certDir, sslName+".cfg", settings, false);
				// The default fallback here only happens when no SSLFILE name was given. For
				// example, with no SSLFILE and no hclient.cfg in the home directory, it tries
				// <home>/globalconfig/default.cfg. After that it tries
				// <localconfig>/templates/default.cfg, but only when the client is not centrally
				// managed.
				if(cfg==null && sslFn==null) {
					// fallback load the default
					sslName = "default";
					certDir = settings.getHomeDir()+File.separator+"globalconfig";
					cfg = loadSslFile(certDir, sslName+".cfg", settings, false);
					if(cfg==null  && !settings.isCentrallyManaged()) {
						certDir = base.getLocalConfigDir()+File.separator+"templates";
						cfg = loadSslFile(certDir, sslName+".cfg", settings, false);
					}
				}
				
			} else {
				// use global configuration from the resources
				cfg = loadSslFile(null, sslName+".cfg", settings, true);
				if(cfg==null && sslFn==null) {
					// fallback load the default
					sslName = "globalconfig"+"/"+"default";
					cfg = loadSslFile(null, sslName+".cfg", settings, true);
				}
			}
		} catch (Exception e) {
			// A lookup exception is reported with the same code 2 as a file that is simply absent.
			throw new SslInitException(2, "Unable to find SSL configuration file", e);
		}
		
		if (cfg == null) {
			throw new SslInitException(2, "Unable to find SSL configuration file");
		}
		
		// verify cfg
		int[] flags = new int[1];
		// verifyConfig sets flags[0]. With bit 0 clear, a certificate database file is required.
		// With bit 0 set, no database is read and the native library path is configured from a
		// property instead.
		int rc = ChainBuilder.verifyConfig(cfg, cfg.length, flags);
		if (rc != 0) {
			throw new SslInitException(3, "SSL configuration file invalid. errno=" + rc);
		}
		
		// read certificates
		if ((flags[0] & 1) == 0) {
			try {
				certDb = loadSslFile(certDir, sslName+".cdb", settings, useGlobalConfig);
			} catch (Exception e) {
				throw new SslInitException(4, "Unable to find certificate database", e);
			}
			
			if (certDb == null) {
				throw new SslInitException(4, "Unable to find certificate database");
			}
		} else {
			try {
				// Failures in this block are only logged, so loading continues without the library
				// path.
				jniPath = settings.getProperty("hob.sec.jnissl", false);
				settings.getProperty("hob.sec.mscapics", false);
				settings.getProperty("hob.sec.mscapiap", false);
				
				if (jniPath != null) {
					LibLoader.setLibraryPath(new File(jniPath).getParent());
				}
			} catch (Exception e) {
				settings.logError("unable to load HOBLink Secure extensions", e);
			}
		}
		
		// read pwd
		if (password == null) {
			// With no caller password, the key password is read from <name>.pwd. Resources are
			// only consulted for it in global config mode.
			try {
				keyPwd = loadSslFile(certDir, sslName+".pwd", settings, useGlobalConfig);
			} catch (Exception e) {
				throw new SslInitException(5, "Unable to find password file", e);
			}
			
			if (keyPwd == null) {
				throw new SslInitException(5, "Unable to find password file");
			}
			
			passwordRequired = 1;
		} else {
			// Converts the caller's password with the platform default charset.
			keyPwd = password.getBytes();
			passwordRequired = 0;
		}
		
		// The fields are only assigned after every check has passed, so a failed call leaves the
		// earlier settings in place.
		config = cfg;
		this.password = keyPwd;
		certDatabase = certDb;
	}
	
	
	/**
	 * Requires a successful loadSettings, since config and password are dereferenced here. Context
	 * creation errors -410 and -411 become code 6; any other non-zero error becomes code 7. Every
	 * failure while opening or verifying the socket becomes code 8.
	 */
	public Socket createSocket(String server, int port, Socket parent, String[] trustedPartners, Settings settings,FrameProvider dialogHandler, EventHandler certViewer, boolean useHnssl) throws SslInitException {
		
		// create ssl context
		SslParams params = new SslParams();
		
		params.config = config;
		params.configLength = config.length;
		params.password = password;
		params.passwordLength = password.length;
		params.passwordMode = passwordRequired;
		
		params.certDatabase = certDatabase;
		// A missing certificate database is passed as length 0.
		params.certDatabaseLength = (certDatabase != null) ? certDatabase.length : 0;
		
		// The same password bytes serve as both the configuration password and the key password.
		params.keyPassword = password;
		params.keyPasswordLength = password.length;
		
		params.option = -1;
		params.flags = 1;
		
		// The method is named as a string, so renaming askUserShowDialog would break the callback.
		params.callbackObject = this;
		params.callbackMethod = "askUserShowDialog";
		
		if (settings.getFlag("COMPRESSION")) {
			params.flags |= 2;
		}
		
		// These are stored for verifyCertificate, which reads settings, dialogHandler and
		// certViewer from the fields.
		this.settings = settings;
		this.dialogHandler = dialogHandler;
		this.certViewer = certViewer;
		
		// create context
		SslContext ctx = (!useHnssl) ? (new SslContext(params)) : (new CallbackSslContext(this, params));
		// throw exception on error
		if (params.errorCode != 0) {
			if ((params.errorCode == -410) || (params.errorCode == -411)) {
				throw new SslInitException(6, "Unable to init SSL. Reason: " + params.errorCode, params.errorCode);
			}
			throw new SslInitException(7, "Unable to init SSL. Reason: " + params.errorCode, params.errorCode);
		}
		
		// create sockets
		try {
			// Cleared before the socket exists, so only a callback raised during this connection
			// marks a problem; otherwise a result left over from an earlier socket would be used.
			problemId = -1;
			
			SecureSocket ssocket;
			// Without a parent, the socket connects to server:port; otherwise SSL runs over the
			// existing parent socket.
			if (parent == null) {
				ssocket = new SecureSocket(ctx, server, port);
			} else {
				ssocket = new SecureSocket(ctx, parent);
			}
			
			// A refusal closes the socket. The resulting IOException is caught below and rethrown
			// as code 8.
			if (!verifyCertificate(problemId, certHash, certInfo, dialogText, validFrom, validTo, ssocket, trustedPartners)) {
				ssocket.close();
				throw new IOException("HSSL-RETCODE:-224");
			}
			
			return ssocket;
		} catch (Exception e) {
			throw new SslInitException(8, "Unable to create SSL socket ", e);
		}
	}
	
	/**
	 * The key is errorId, fingerprint and the hex form of the hash, joined by commas; for errorId 5 it
	 * starts with "5,".
	 */
	private static String buildCertKey(int errorId, String fingerprint, byte[] sha1Hash) {
		String[] parts = {String.valueOf(errorId), fingerprint, CommonUtil.toHex(sha1Hash)};
		return CommonUtil.join(parts, ',');
	}
	
	// Host names are kept in lower case, as verifyCertificate looks them up.
	private static String buildHostKey(String hostname, byte[] sha1Hash) {
		String[] parts = {hostname.toLowerCase(), CommonUtil.toHex(sha1Hash)};
		return CommonUtil.join(parts, ',');
	}
	
	/**
	 * A match in the session value is tried first. Otherwise the SHA1Hash stored under
	 * TrustedHosts/<hostname> must equal sha1Hash. Stored names are lower case and
	 * verifyCertificate passes lower-case names. A missing key yields false silently; other errors
	 * are logged and also yield false.
	 */
	private static boolean isTrustedHost(Settings settings, String hostname, byte[] sha1Hash) {
		// check if host has already been trusted in this session
		String trusted = settings.getSessionValue("_ssl_trusted_partner");
		if (trusted != null && trusted.equals(buildHostKey(hostname, sha1Hash))) {
			return true;
		}
		
		// read from configuration
		ConfigStore cfg = null;
		
		try {
			cfg = settings.openConfig(true);
			
			String path = "Secure/Certificates/TrustedHosts";
			ConfigKey file = cfg.openKey(cfg.getRootKey(6), ConfigStore.joinPath(path, hostname));
			byte[] sha1HashIni = cfg.readBytes(file, "SHA1Hash");
			cfg.closeKey(file);
			
			return CommonUtil.bytesEqual(sha1Hash, sha1HashIni);
		} catch (KeyNotFoundException non_existent) {
			/* nothing to do, expected */
		} catch (Exception e) {
			settings.logError("failed to read trusted root certificates", e);
		} finally {
			if (cfg != null) {
				// Runs on every path, including the early return inside the try.
				cfg.release();
			}
		}
		
		return false;
	}
	
	/**
	 * An entry matches when its ErrorId is equal and each non-null argument equals the stored
	 * value, so a null fingerprint or hash matches any stored value. If both are null the result is
	 * false.
	 */
	private static boolean isTrustedCert(Settings settings, int errorId, String fingerprint, byte[] sha1Hash) {
		// check if certificate has already been trusted in this session
		if (fingerprint == null && sha1Hash == null) {
			return false;
		}
		
		// The session holds only the most recently accepted certificate key, written by
		// verifyCertificate.
		String trusted = settings.getSessionValue("_ssl_trusted_cert");
		if (trusted != null && trusted.equals(buildCertKey(errorId, fingerprint, sha1Hash))) {
			return true;
		}
		
		// read from configuration
		ConfigStore cfg = null;
		
		try {
			cfg = settings.openConfig(true);
			
			String path = "Secure/Certificates/TrustedRoots";
			ConfigKey dir = cfg.openKey(cfg.getRootKey(6), path);
			String[] files = cfg.listKeys(dir);
			
			// Scans every entry under TrustedRoots. An entry without an ErrorId reads as -1 and so
			// never matches a non-negative errorId.
			for (int i = 0; i < files.length; i += 1) {
				String name = files[i];
				int errorIdIni = cfg.getInt(dir, name, "ErrorId", -1);
				
				if (errorIdIni != errorId) {
					continue;
				}
				
				if (fingerprint != null) {
					String fingerprintIni = cfg.getString(dir, name, "Fingerprint", null);
					
					if (fingerprintIni == null || !fingerprintIni.equals(fingerprint)) {
						continue;
					}
				}
				
				if (sha1Hash != null) {
					byte[] sha1HashIni = cfg.getBinary(dir, name, "SHA1Hash", null);
					
					if (sha1HashIni == null || !CommonUtil.bytesEqual(sha1Hash, sha1HashIni)) {
						continue;
					}
				}
				
				// found
				cfg.closeKey(dir);
				
				return true;
			}
			
			cfg.closeKey(dir);
		} catch (KeyNotFoundException non_existent) {
			/* nothing to do, expected */
		} catch (Exception e) {
			settings.logError("failed to read trusted root certificates", e);
		} finally {
			if (cfg != null) {
				cfg.release();
			}
		}
		
		return false;
	}
	
	/**
	 * Overwrites any earlier hash for the same host and saves the store immediately.
	 */
	private static void saveTrustedHost(Settings settings, String hostname, byte[] sha1Hash) {
		ConfigStore cfg = null;
		
		try {
			cfg = settings.openConfig(false);
			
			String path = "Secure/Certificates/TrustedHosts";
			ConfigKey dir = cfg.openKey(cfg.getRootKey(6), ConfigStore.joinPath(path, hostname.toLowerCase()));
			
			// store certificate
			cfg.setBinary(dir, "SHA1Hash", sha1Hash, 0, sha1Hash.length);
			
			// finish
			cfg.closeKey(dir);
			cfg.save();
		} catch (KeyNotFoundException non_existent) {
			/* nothing to do, expected */
		} catch (Exception e) {
			settings.logError("failed to save trusted host", e);
		} finally {
			if (cfg != null) {
				cfg.release();
			}
		}
	}
	
	/**
	 * The fingerprint argument is stored as "Fingerprint" and subject as "Subject". Nothing is
	 * written when both fingerprint and sha1Hash are null.
	 */
	private static void saveTrustedCert(Settings settings, int errorId, String fingerprint, byte[] sha1Hash, String issuer, String subject, String serialNo, long validFrom, long validTo) {
		if (fingerprint == null && sha1Hash == null) {
			return;
		}
		
		ConfigStore cfg = null;
		
		try {
			cfg = settings.openConfig(false);
			
			String path = "Secure/Certificates/TrustedRoots";
			ConfigKey dir = cfg.openKey(cfg.getRootKey(6), path);
			String[] files = cfg.listKeys(dir);
			
			// get new file
			int id = 0;
			// Picks the lowest unused CertN name. For example, existing keys Cert0 and Cert2 give
			// id 1. With n keys present, at most n of Cert0..Certn can be taken, so the bound
			// always ends the loop.
			while (id <= files.length
					&& CommonUtil.indexOf(files, "Cert" + id) >= 0) {
				id += 1;
			}
			
			ConfigKey file = cfg.openKey(dir, "Cert" + id);
			
			// store info
			cfg.setInt(file, "ErrorId", errorId);
			
			if (issuer != null) {
				cfg.setString(file, "Issuer", issuer);
			}
			
			if (subject != null) {
				cfg.setString(file, "Subject", subject);
			}
			
			if (serialNo != null) {
				cfg.setString(file, "SerialNumber", serialNo);
			}
			
			// The validity values are the epoch milliseconds produced by describeCert.
			cfg.setLong(file, "ValidFrom", validFrom);
			cfg.setLong(file, "ValidTo", validTo);
			
			// store certificate
			if (fingerprint != null) {
				cfg.setString(file, "Fingerprint", fingerprint);
			}
			
			if (sha1Hash != null) {
				cfg.setBinary(file, "SHA1Hash", sha1Hash, 0, sha1Hash.length);
			}
			
			// finish
			cfg.closeKey(file);
			cfg.closeKey(dir);
			cfg.save();
		} catch (KeyNotFoundException non_existent) {
			/* nothing to do, expected */
		} catch (Exception e) {
			settings.logError("failed to write trusted root certificates", e);
		} finally {
			if (cfg != null) {
				cfg.release();
			}
		}
	}
	
	/**
	 * The first receive with a null buffer reports the needed length, and the second fills the
	 * buffer. The first 192 bytes are skipped. Next come a 2-byte subject length, the subject at
	 * two bytes per character, and a 2-byte certificate length followed by the certificate data.
	 * For example, subject length 10 gives n = 192 + 2 + 20 = 214, so the certificate starts at
	 * 216.
	 */
	private static KeyBlockSet[] fetchServerCerts(SecureSocket sock, byte[] sha1Hash) throws SslInitException, IOException {
		int[] lengthPtr = new int[1];
		
		// get length of subject data
		int rc = sock.receive(null, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "Unable to querying connection information. Reason: " + rc, rc);
		} else if (lengthPtr[0] <= 1) {
			throw new SslInitException(7, "Too less data when querying connection information");
		}
		
		// get subject
		byte[] buffer = new byte[lengthPtr[0]];
		
		rc = sock.receive(buffer, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "Unable to get connection information. Reason: " + rc, rc);
		} else if (lengthPtr[0] < 192 + 2) {
			throw new SslInitException(7, "Too less data when returning connection information");
		}
		
		int n = 192;
		
		// skip the subject name
		int subjectLength = BinaryData.readShort(buffer, n, buffer.length);
		BinaryData.readChars(buffer, n + 2, buffer.length, subjectLength);
		n += 2 + (subjectLength << 1);
		
		// get certificates
		Block[] blocks = new Block[1];
		
		int certLength = BinaryData.readShort(buffer, n, buffer.length);
		n += 2;
		
		rc = Asn1Codec.decode(buffer, n, certLength, 0, 7, null, 0, blocks);
		
		if (rc != 0) {
			throw new SslInitException(7, "Data processing (step 1) of server certificate failed. Reason: " + rc, rc);
		}
		
		// process certificates
		KeyBlockSet[][] certs = new KeyBlockSet[1][];
		
		// Also fills the caller's 20-byte sha1Hash. verifyCertificate treats element 0 of the
		// result as the server certificate.
		rc = Asn1Codec.extractCertificates(blocks, 1, certs, sha1Hash);
		
		if (rc != 0) {
			throw new SslInitException(7, "Data processing (step 2) of server certificate failed. Reason: " + rc, rc);
		}
		
		return certs[0];
	}
	
	/**
	 * Fills certInfo with issuer, subject, formatted validFrom, formatted validTo, serial number
	 * and fingerprint, in that order. The validity arrays hold year, month, day, hour, minute and
	 * second. Months are 1-based, hence the -1 for Calendar. The two times are returned in
	 * milliseconds through validFromToPtr.
	 */
	private static String[] describeCert(KeyBlockSet cert, long[] validFromToPtr) {
		String[] certInfo = new String[6];
		
		// create cert info
		certInfo[0] = readLengthPrefixedString(cert.issuer);
		certInfo[1] = readLengthPrefixedString(cert.subject);
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(cert.validFrom[0], cert.validFrom[1] - 1, cert.validFrom[2], cert.validFrom[3], cert.validFrom[4], cert.validFrom[5]);
		
		// Uses short date and time in the default locale, with the calendar's default time zone.
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Date validFromDate = calendar.getTime();
		formatter.setCalendar(calendar);
		certInfo[2] = formatter.format(validFromDate);
		
		calendar.set(cert.validTo[0], cert.validTo[1] - 1, cert.validTo[2], cert.validTo[3], cert.validTo[4], cert.validTo[5]);
		
		Date validToDate = calendar.getTime();
		formatter.setCalendar(calendar);
		certInfo[3] = formatter.format(validToDate);
		
		certInfo[4] = readLengthPrefixedString(cert.serialNumber);
		certInfo[5] = readLengthPrefixedString(cert.fingerprint);
		
		validFromToPtr[0] = validFromDate.getTime();
		validFromToPtr[1] = validToDate.getTime();
		
		return certInfo;
	}
	
	/**
	 * The arguments are copies of the dialog fields. With no recorded dialog (problemId < 0), the
	 * certificate data is read from the socket instead.
	 */
	private boolean verifyCertificate(int problemId, byte[] certHash, String[] certInfo, String dialogText, long validFrom, long validTo,SecureSocket ssocket, String[] trustedHosts)
			throws IOException, SslInitException {
		
		// no dialog result recorded - read the server certificate from the socket
		if (problemId < 0) {
			// Filled by fetchServerCerts and used as the certificate hash for all trust lookups
			// below.
			byte[] sha1Hash = new byte[20];
			KeyBlockSet[] certs = fetchServerCerts(ssocket, sha1Hash);
			long[] validFromTo = new long[2];
			certInfo = describeCert(certs[0], validFromTo);
			certHash = sha1Hash;
			validFrom = validFromTo[0];
			validTo = validFromTo[1];
		}
		
		// get host info
		String invalidHostName = null;
		
		// Host names are only checked when trustedHosts is non-null. An empty array means the
		// peer's resolved host name is the only accepted name.
		if (ssocket != null && trustedHosts != null) {
			if (trustedHosts.length == 0) {
				trustedHosts = new String[] {ssocket.getInetAddress().getHostName()};
			}
			
			String localDomain = CommonUtil.getDomain(IoUtil.getHostName(ssocket.getLocalAddress()));
			// The name compared here is the certificate subject string, read again from the
			// socket.
			String hostName = getServerCertificateSubject(ssocket);
			
			if (hostName != null) {
				boolean valid = false;
				
				for (int i = 0; i < trustedHosts.length; i += 1) {
					String validHostName = trustedHosts[i].toLowerCase();
					hostName = hostName.toLowerCase();
					String fqhname = CommonUtil.getDomain(validHostName);
					
					// A trusted name without a domain also matches when qualified with the local
					// domain. For example, "srv" on local domain "lan" also accepts "srv.lan".
					// Otherwise only the exact name or a stored trusted host can match.
					if (fqhname != null && fqhname.length() == 0 && localDomain != null && localDomain.length() > 0) {
						fqhname = validHostName + "." + localDomain.toLowerCase();
					} else {
						fqhname = null;
					}
					
					if ((hostName.equals(validHostName)) || (hostName.equals(fqhname)) || isTrustedHost(settings, validHostName, certHash)) {
						valid = true;
						break;
					}
				}
				
				if (!valid) {
					// The message names the first trusted host and the certificate subject.
					invalidHostName = CommonUtil.replaceArgs(Globals.hostMismatchText, trustedHosts[0], hostName);
				}
			}
		}
		
		// check certificates
		Settings settings = this.settings;
		// When no problem was recorded, the certificate counts as valid. When one was, the
		// certificate is only valid if a trust entry matches the problem id, fingerprint and hash.
		boolean valid = (problemId < 0) || (isTrustedCert(settings, problemId, certInfo[5], certHash));
		
		if (invalidHostName != null || !valid) {
			if (certViewer != null) {
				certViewer.handleEvent(certInfo, "ShowCert");
			}
			
			// The problem text is shown only for an untrusted certificate, and the host text only
			// for a mismatch; either entry may be null.
			String[] messages = new String[] {(valid) ? null : dialogText, invalidHostName};
			
			// 0: accept for this session, 1: accept permanently
			int rc = CertificateDialog.show(AwtContext.findFrame(dialogHandler), messages, certInfo);
			switch (rc) {
			case 0:
				break;
			case 1:
				if (invalidHostName != null) {
					// Host trust is saved under the first trusted name, which is also the name
					// written to the session below.
					saveTrustedHost(settings, trustedHosts[0], certHash);
				}
				
				if (!valid) {
					saveTrustedCert(settings, problemId, certInfo[5], certHash, certInfo[0], certInfo[1], certInfo[4], validFrom, validTo);
				}
				break;
			default:
				return false;
			}
		}
		
		// Reached only after acceptance. Each session value holds a single entry, so a later
		// acceptance replaces an earlier one.
		if (invalidHostName != null) {
			settings.setSessionValue("_ssl_trusted_partner", buildHostKey(trustedHosts[0], certHash));
		}
		
		if (!valid) {
			settings.setSessionValue("_ssl_trusted_cert", buildCertKey(problemId, certInfo[5], certHash));
		}
		
		return true;
	}
	
	/**
	 * The SSL layer calls this during the handshake. It returns -3 for missing arguments or when
	 * bit 1 of dialgType is clear, and 1 otherwise. Bits are tested in a fixed order: 2, 4, 0x40
	 * and 0x80 map to problems 1 to 4 on the first certificate. 0x10 maps to problem 5 on the last
	 * certificate, and 0x20 to problem 7. When several bits are set, the first match in that order
	 * wins.
	 */
	public int askUserShowDialog(int dialgType, Object publicCerts, int certListSize, byte[] originatorCert) {
		KeyBlockSet[] certLevels;
		
		// check for bad parameters
		if (certListSize <= 0 || publicCerts == null) {
			return -3;
		}
		
		if (!(publicCerts instanceof KeyBlockSet[])) {
			return -3;
		}
		
		certLevels = (KeyBlockSet[]) publicCerts;
		
		int certLevel = -1;
		int problemId = 0;
		
		if ((dialgType & 1) == 0) {
			return -3;
		}
		
		if ((dialgType & 2) != 0) {
			certLevel = 0;
			problemId = 1;
		} else if ((dialgType & 4) != 0) {
			certLevel = 0;
			problemId = 2;
		} else if ((dialgType & 0x40) != 0) {
			certLevel = 0;
			problemId = 3;
		} else if ((dialgType & 0x80) != 0) {
			certLevel = 0;
			problemId = 4;
		} else if ((dialgType & 0x10) != 0) {
			certLevel = certListSize - 1;
			problemId = 5;
		} else if ((dialgType & 0x20) != 0) {
			certLevel = -1;
			problemId = 7;
		}
		
		// Problem 7 picks the first certificate whose key type low byte is not 1. If none
		// qualifies, certLevel stays -1 and the generic case below applies.
		if (problemId == 7) {
			for (int i = 0; i < certListSize; i += 1) {
				// pick the first certificate whose key type is not 1
				if ((certLevels[i].keyType & 0xFF) != 1) {
					certLevel = i;
					break;
				}
			}
		}
		
		if (certLevel < 0) {
			// no certificate selected, use the generic text and describe the server certificate
			problemId = 0;
			certLevel = 0;
		}
		
		// A key type of 2 moves problem 5 to 6 and problem 7 to 8. For example, dialgType 0x11
		// with a last certificate of key type 2 gives problem 6.
		if ((problemId == 5 || problemId == 7)) {
			if ((certLevels[certLevel].keyType & 0xFF) == 2) {
				problemId += 1;
			}
		}
		
		long[] validFromTo = new long[2];
		String[] certInfo = describeCert(certLevels[certLevel], validFromTo);
		
		// Ids beyond the text table fall back to the generic text 0.
		if (problemId >= Globals.certDialogTexts.length) {
			problemId = 0;
		}
		
		String dialogText = Globals.certDialogTexts[problemId];
		
		if (problemId == 0) {
			// The generic text shows the raw dialgType as "0x" followed by eight hex digits.
			dialogText = CommonUtil.replaceArg(dialogText, "0x" + CommonUtil.hexPad(dialgType, 8));
		}
		
		// Stored for createSocket, which passes these values to verifyCertificate once the socket
		// exists.
		this.problemId = problemId;
		this.certHash = originatorCert;
		this.certInfo = certInfo;
		this.dialogText = dialogText;
		validFrom = validFromTo[0];
		validTo = validFromTo[1];
		
		return 1;
	}
	
	/**
	 * Queries the length first, then reads the module info and splits it on commas. If either call
	 * fails, a single fixed name is returned instead.
	 */
	static String[] getSslModuleInfo() {
		int[] size = new int[] {-1};
		int[] length = new int[] {-1};
		byte[] info = null;
		
		if (ChainBuilder.getModuleInfo(null, null, length) == 0) {
			info = new byte[length[0]+1];
		}
		
		int rc = ChainBuilder.getModuleInfo(size, info, length);
		
		if (rc == 0) {
			return CommonUtil.split(new String(info, 0, length[0]), ',');
		} else {
			return new String[] {"HOBLink Secure SSL Module"};
		}
	}
	
	public String[] getProviderNames() {
		return getSslModuleInfo();
	}
	
	/**
	 * Returns null for sockets that are not SecureSocket. It reads the same buffer layout as
	 * fetchServerCerts and returns a copy of the first data chunk of the parsed certificate.
	 */
	static byte[] getServerCertificate(Socket parent) throws IOException, SslInitException {
		if (!(parent instanceof SecureSocket)) {
			return null;
		}
		
		SecureSocket ssocket = (SecureSocket) parent;
		
		int[] lengthPtr = new int[1];
		
		// get length of subject data
		int rc = ssocket.receive(null, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "unable to retrieve server certificate", rc);
		}
		
		byte[] buffer = new byte[lengthPtr[0]];
		
		rc = ssocket.receive(buffer, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "unable to retrieve server certificate", rc);
		}
		
		// process data: skip the subject name
		int length = lengthPtr[0];
		// The subject takes two bytes per character after its 2-byte length. For example, length
		// 10 gives n = 194 + 20 = 214, where the certificate length sits.
		int n = 194 + BinaryData.readShort(buffer, 192, length) * 2;
		int certLength = BinaryData.readShort(buffer, n, length);
		
		// extract certificates
		Block[] parsed = new Block[1];
		
		rc = Asn1Codec.parseCertificate(buffer, n + 2, certLength, 0, 1, null, 0, parsed);
		
		if (rc != 0) {
			throw new SslInitException(7, "unable to parse server certificate", rc);
		}
		
		DataChunk certChunk = parsed[0].chunkSet.chunks[0];
		byte[] cert = CommonUtil.copyOfRange(certChunk.data, certChunk.offset, certChunk.length);
		
		// release memory
		Asn1Codec.freeParams(parsed[0]);
		
		return cert;
	}
	
	/**
	 * Each call performs its own two-step receive and returns the subject string stored at offset
	 * 194, with its character count at offset 192.
	 */
	static String getServerCertificateSubject(Socket parent) throws IOException, SslInitException {
		if (!(parent instanceof SecureSocket)) {
			return null;
		}
		
		SecureSocket ssocket = (SecureSocket) parent;
		
		int[] lengthPtr = new int[1];
		
		// get length of subject data
		int rc = ssocket.receive(null, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "unable to retrieve server certificate", rc);
		}
		
		byte[] buffer = new byte[lengthPtr[0]];
		
		rc = ssocket.receive(buffer, lengthPtr);
		
		if (rc != 0) {
			throw new SslInitException(7, "unable to retrieve server certificate", rc);
		}
		
		// retrieve certificate subject
		return BinaryData.readChars(buffer, 192 + 2, lengthPtr[0], BinaryData.readShort(buffer, 192, lengthPtr[0]));
	}
	
	public byte[] getPeerCertificate(Socket parent) throws IOException, SslInitException {
		return getServerCertificate(parent);
	}
}
