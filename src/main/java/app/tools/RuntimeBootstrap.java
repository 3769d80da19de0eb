/*
 * Holds the process-wide runtime state and helpers that a launcher or applet shares: initPlatform
 * fills the public static fields (Java version, architecture, OS, vendor, Web Start mode, home
 * directory) that the other methods then read, so it should run first. Resources are read through
 * the class loader, then the application URL, and in Web Start mode through a local .jwscache copy
 * under homeDir; native-library descriptors build on that to extract files under homeDir. Sockets
 * are opened directly, through a tracing wrapper, an SSL helper or HTTP proxies, with the helper
 * classes loaded by name through reflection. It also caches resource bundles and sorts strings by
 * locale.
 */
package app.tools;

import hob.hlc.HlcHelper;
import hob.tools.HobContext;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RuntimeBootstrap {

	/**
	 * Created on first use in getLocalizedBundle and keyed by base name plus "_" and the language
	 * code, with no country part.
	 */
	protected static Hashtable  mResourceBundles = null;
	/**
	 * Created together with sslConnectMethod on the first connectSslWithMode call and reused
	 * afterwards, so the parent component and trust flag of that first call stay in effect for
	 * every later connection.
	 */
	static Object sslHelper = null;
	static Method sslConnectMethod = null;
	static Method loadMethod = null;

	public static String osName = "";
	public static String javaVendor = "";

	/**
	 * Each stays -1 until initPlatform matches a system property substring; the codes it assigns
	 * are read by loadNativeLibrary, extractNativeFiles and the home-directory logic.
	 */
	public static int vendorId = -1;
	public static int osType = -1;
	public static int osVersion = -1;
	public static int javaVersion = -1;
	public static int javaMinorVersion = -1;
	public static int archType = -1;

	/**
	 * True only when initPlatform sees osVersion 9, 11 or 12 and the temp directory path contains
	 * "Low"; the home directory then defaults to the temp directory.
	 */
	public static boolean lowIntegrity = false;

	/* WebStart */
	public static boolean webStartMode = false;
	/**
	 * Holds relative directory paths as values; loadResourceBytes tests values with contains(), so
	 * the keys only keep the entries distinct.
	 */
	public static Hashtable webStartDirectories = null;
	/**
	 * After initPlatform this never ends with a separator, because the separator is stripped
	 * there; callers append File.separatorChar themselves.
	 */
	public static String homeDir = "C:\\";

	/**
	 * Both paths end with a separator, whether from the default or from the -p/-j arguments in
	 * initPlatform.
	 */
	public static String programPath = "."+File.separatorChar;
	public static String javaPath = "."+File.separatorChar;
	public static String startupFileName = "startup.xml";
	public static String serverUrlArg = "";
	public static String bootArg = "";
	public static String groupArg = "";

	public static HlcHelper hlcHelper = null;
	public static Method callbackMethod = null;

	/**
	 * Two elements when set: the code-base host as a String, then the port as an Integer. It is
	 * set only for an applet whose rd_vpn parameter is Y.
	 */
	public static Vector vpnHostPort = null;

	public static String appName = "";
	public static String appPath = "";

	public static boolean strictMode = false;

	/**
	 * Builds the constructor signature from the runtime class of each argument, and getConstructor
	 * needs an exact match, so an Integer argument finds only an Integer parameter and never int.
	 * Every element must be non-null for getClass to work.
	 */
	public static Object instantiate(String aClassName, Object[] anArgs) throws ClassNotFoundException,IllegalAccessException, InvocationTargetException,NoSuchMethodException,InstantiationException, SecurityException,IllegalArgumentException {

		Class[] myArgTypes = null;
		if (anArgs != null) {
			myArgTypes = new Class[anArgs.length];
			for (int i=0; i<anArgs.length; i++)  myArgTypes[i] = anArgs[i].getClass();
		}
		return instantiateWithArgTypes(aClassName, myArgTypes,anArgs);
	}


	/**
	 * A null or empty argument array always uses the no-argument constructor and ignores
	 * someArgTypes; otherwise both arrays must have the same length or an IllegalArgumentException
	 * is thrown before any lookup.
	 */
	public static Object instantiateWithArgTypes(String aClassName,Class[] someArgTypes, Object[] anArgs) throws ClassNotFoundException,IllegalAccessException, InvocationTargetException,NoSuchMethodException,InstantiationException, SecurityException,IllegalArgumentException {

		Class myClass = Class.forName(aClassName);
		if (anArgs == null || anArgs.length == 0) return(myClass.newInstance());

		if (someArgTypes == null || someArgTypes.length != anArgs.length) {
			throw new IllegalArgumentException("Mismatch between argument types and arguments");
		}

		Constructor myConstructor = myClass.getConstructor(someArgTypes);
		return(myConstructor.newInstance(anArgs));

	}


	/**
	 * Prefers the code base of an applet registered as the "applet" feature; otherwise it uses the
	 * application URL system property, adding a trailing slash. Returns null when neither exists
	 * or the URL is malformed, and only logs the error.
	 */
	public static URL getApplicationUrl(String aFilePath) {

		URL myUrl = null;

		Applet myApplet =  (Applet)HobContext.getFeature("applet");
		if (myApplet != null) {
			try {
				myUrl = new URL(myApplet.getCodeBase() + aFilePath);
			} catch (Exception ex) {
				System.out.println("mal URL " + ex);
			}
		} else {
			String myURLBase = System.getProperty("HOB_ApplicationURL");
			if (myURLBase != null) {
				if (!myURLBase.endsWith("/")) myURLBase = myURLBase+"/";
				try {
					myUrl = new URL(myURLBase + aFilePath);
				} catch (Exception ex) {
					System.out.println("mal URL " + myURLBase + " " + ex);
				}
			}
		}
		return(myUrl);
	}


	/**
	 * Strips one leading slash because ClassLoader.getResource expects names without it, so aName
	 * must be non-empty. A class from the bootstrap loader has no loader, so the system loader is
	 * used instead. Returns null when neither the loader nor the application URL yields an open
	 * stream.
	 */
	public static InputStream openResourceStream(Class aClass, String aName) {

		InputStream myStream = null;

		if (aName.charAt(0) == '/') aName = aName.substring(1);

		try {
			ClassLoader myLoader =  aClass.getClassLoader();
			if (myLoader == null) {
				logError(0, new Exception("no classloader"), 0, "Class: " + aClass);
				myLoader = ClassLoader.getSystemClassLoader();
			}

			final URL myURL =  myLoader.getResource(aName);
			if (myURL != null)  myStream = myURL.openStream();

		} catch (Exception e) {
			System.out.println("cannot openStream: " + aName);
		}

		// The application URL is tried only after the class loader finds nothing or fails to open
		// the resource.
		if (myStream == null) {
			final URL myURL = getApplicationUrl(aName);
			if (myURL != null) {
				try {
					myStream = myURL.openStream();
				} catch (IOException ex) {
					System.err.println("Warning: Could not open URL: " + myURL);
				} catch (Throwable aThrowable) {
					System.err.println("Warning: Could not open URL: " + myURL);
					aThrowable.printStackTrace();
				}
			} else {
				System.err.println("Could not get URL from getResourcePlus - " + aClass +": " + aName);
			}
		}

		return(myStream);
	}


	/**
	 * In Web Start mode .jwscache under homeDir mirrors resources: a missing resource is read back
	 * from the cache, and a found one is written there unless its directory is one of the
	 * webStartDirectories values. For example "/img/a.png" has directory "img", which is not
	 * listed, so it is saved as homeDir/.jwscache/img/a.png.
	 */
	public static byte[] loadResourceBytes(Class aClass, String aName) {

		byte[] myData =	readResourceBytes(aClass, aName);
		if (webStartMode) {
			if (aName.startsWith("/")) aName = aName.substring(1);
			String myCacheFile = aName.replace('/', File.separatorChar);

			if (myData == null) {
				myData = readFileBytes(homeDir+File.separatorChar+".jwscache"+File.separatorChar+myCacheFile, 0, -1);
				if (myData == null) System.out.println("JWSCache get failed: "+myCacheFile);
			} else {
				String myCachePath = "";
				if (myCacheFile.lastIndexOf(File.separatorChar) != -1) {
					myCachePath = myCacheFile.substring(0, myCacheFile.lastIndexOf(File.separatorChar));
				}
				if (!webStartDirectories.contains(myCachePath)) {
					saveFile(myData, homeDir+File.separatorChar+".jwscache"+File.separatorChar+myCacheFile, 0, -1);
				}
			}
		}
		return(myData);
	}


	/**
	 * Returns the length left after dropping zero bytes from the end of the first aLength bytes;
	 * {65,66,0,0} with length 4 gives 2, and an all-zero buffer gives 0.
	 */
	private static int trimTrailingZeros(byte[] someBytes,int aLength) {

		int i = aLength -1;
		try {
			while (i >=0 && someBytes[i] == 0) i--;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return(i+1);

	}


	/**
	 * Reads in 2024-byte chunks until read returns -1. For names ending in "xml", each chunk is
	 * trimmed of trailing zero bytes, so zeros at the end of any chunk are dropped, not only at
	 * the end of the file. Returns null when the resource is missing, when the stream is empty
	 * (the output buffer is never created), or when a read error discards what was gathered.
	 */
	private static byte[] readResourceBytes(Class aClass, String aName) {

		byte[] myData =	null;

		final InputStream myIS = openResourceStream(aClass, aName);
		if (myIS != null) {
			ByteArrayOutputStream myBS = null;
			byte[] myBuffer = new byte[2024];
			int len = 0;
			do {
				try {

					len = myIS.read(myBuffer);
					if (len >= 0) {
						if (aName.endsWith("xml")) len = trimTrailingZeros(myBuffer, len);

						// The first chunk sizes the buffer from available() plus its own length,
						// so a stream that reports its full size needs no regrowth.
						if (myBS == null) myBS = new ByteArrayOutputStream(myIS.available() + len);
						myBS.write(myBuffer, 0, len);
					}
				} catch (EOFException ex1) {
					break;
				} catch (Exception ex2) {
					System.out.println("reading resources " + ex2);
					myBS = null;
					break;
				}

			} while (len >= 0);

			try {
				myIS.close();
			} catch (IOException e) {
			}

			if (myBS != null) myData = myBS.toByteArray();
		}
		return(myData);
	}


	/**
	 * Returns null when no bytes are found; otherwise the toolkit decodes the image from the
	 * bytes, whatever the file name suggests.
	 */
	public static Image loadImage(Class aClass, String aName) {

		byte[] myData = loadResourceBytes(aClass, aName);
		Image myImage = null;

		if (myData != null) {
			myImage = Toolkit.getDefaultToolkit().createImage(myData);
		}
		return(myImage);

	}


	/**
	 * Uses the context locale, because getLocalizedBundle replaces a null locale with it.
	 */
	public static ResourceBundle getBundle(String aBaseName) throws MissingResourceException {

		return(getLocalizedBundle(aBaseName,null));

	}


	/**
	 * Looks up a class named base + "_" + language. If that class is missing: English throws
	 * MissingResourceException, the default locale's language falls back to English, and any other
	 * language falls back to the default locale. With base R, locale fr and default de, a missing
	 * R_fr tries R_de, then R_en, then throws. The bundle found is cached under the requested key,
	 * so later R_fr lookups skip the search. The recursion ends because English never recurses.
	 */
	public static ResourceBundle getLocalizedBundle(String aBaseName,Locale aLocale) throws MissingResourceException {

		if (mResourceBundles == null)  mResourceBundles = new Hashtable();
		if (aLocale == null) aLocale = HobContext.getLocale();

		ResourceBundle myBundle = null;
		String myLang = "_" + aLocale.getLanguage();
		myBundle = (ResourceBundle)mResourceBundles.get(aBaseName+myLang);
		if (myBundle == null) {

			Class myBundleClass = null;
			try {
				myBundleClass = Class.forName(aBaseName+myLang);
			} catch (ClassNotFoundException ex) {

				if (aLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
					throw new MissingResourceException("Resources not found", aBaseName, "");
				}

				if (aLocale.getLanguage().equals(Locale.getDefault().getLanguage())) {
					myBundle = getLocalizedBundle(aBaseName, Locale.ENGLISH);
					System.out.println("Substituting " + aBaseName + "_" + Locale.ENGLISH.getLanguage() + " for " + aBaseName+myLang);
				} else {
					myBundle = getLocalizedBundle(aBaseName, Locale.getDefault());
					System.out.println("Substituting " + aBaseName + "_" + Locale.getDefault().getLanguage() + " for " + aBaseName+myLang);
				}
			}
			// Reached only when the class was found; any failure to instantiate or cast it is
			// reported as corrupted resources, not as missing ones.
			if (myBundle == null) {
				try {
					myBundle = (ResourceBundle)myBundleClass.newInstance();
				} catch (Throwable ex) {
					throw new MissingResourceException(
							"Corrupted resources", aBaseName, "");
				}
			}
			mResourceBundles.put(aBaseName+myLang, myBundle);
			System.out.println("Loaded resources " + aBaseName+myLang + " (" + aLocale.getDisplayLanguage()+")");
		}
		return(myBundle);
	}


	/**
	 * A missing key, a non-String value or any other failure yields "", so callers cannot tell an
	 * empty value from a missing one.
	 */
	public static final String getBundleString(ResourceBundle aBundle,String aKey) {

		String myValue;
		try {
			myValue = aBundle.getString(aKey);
		} catch (Exception ex) {
			myValue = "";
		}
		return(myValue);

	}


	/**
	 * Falls back to 320x240 when the key is missing or its object is not a Dimension.
	 */
	public static final Dimension getBundleDimension(ResourceBundle aBundle,String aKey) {

		Dimension myDimension;
		try {
			myDimension = (Dimension)aBundle.getObject(aKey);
		} catch (Exception ex) {
			myDimension = new Dimension(320, 240);
		}
		return(myDimension);

	}		

	
	/**
	 * For FileInputStream, available() is the remaining file size. A length of -1, or a range that
	 * runs past the end, reads the whole file from offset 0: a 100-byte file asked for offset 90,
	 * length 20 returns all 100 bytes. It makes one read call, and any exception gives null.
	 */
	public static byte[] readFileBytes(String aFile, int anOffset, int aLength) {

		byte[] myData;
		try {
			final FileInputStream fis = new FileInputStream(aFile);
			int myAvailable = fis.available();
			if (aLength == -1 ||anOffset + aLength > myAvailable) {
				aLength = myAvailable;
				anOffset = 0;
			}


			myData = new byte[aLength];
			fis.skip(anOffset);
			fis.read(myData, 0, aLength);
			fis.close();
		} catch (Exception ex) {
			myData = null;		
		}
		return(myData);

	}


	/**
	 * Creates the parent folders up to the last File.separatorChar, so aFile must contain one;
	 * otherwise substring throws and false is returned. An existing file is truncated. The range
	 * is clamped to the whole array just as readFileBytes clamps, and the stream is closed even
	 * when the write fails.
	 */
	public static boolean saveFile(byte[] someBytes, String aFile, int anOffset, int aLength) {

		boolean myOK;
		try {
			FileOutputStream myFOS;

			String myFolder = aFile.substring(0,aFile.lastIndexOf(File.separatorChar));
			File myFileObject = new File(myFolder);
			if (!myFileObject.exists())  myFileObject.mkdirs();

			myFOS = new FileOutputStream(aFile, false);
			if (aLength == -1 || (anOffset + aLength) > someBytes.length) {
				aLength = someBytes.length;
				anOffset = 0;
			}
			try {
				myFOS.write(someBytes, anOffset,aLength);
			} finally {
				myFOS.close();	
			}
			myOK = true;
		} catch (Exception ex) {
			System.err.println("saveLFile failed: " + ex);
			myOK = false;		
		}
		return(myOK);

	}


	/**
	 * The same as saveFile except that anAppend chooses between appending to an existing file and
	 * replacing it.
	 */
	public static boolean saveFileWithMode(byte[] someBytes, String aFile, int anOffset, int aLength,boolean anAppend) {

		boolean myOK;
		try {
			FileOutputStream myFOS;

			String myFolder = aFile.substring(0,aFile.lastIndexOf(File.separatorChar));
			File myFileObject = new File(myFolder);
			if (!myFileObject.exists())  myFileObject.mkdirs();

			myFOS = new FileOutputStream(aFile, anAppend);
			if (aLength == -1 || (anOffset + aLength) > someBytes.length) {
				aLength = someBytes.length;
				anOffset = 0;
			}
			try {
				myFOS.write(someBytes, anOffset,aLength);
			} finally {
				myFOS.close();	
			}
			myOK = true;
		} catch (Exception ex) {
			System.err.println("saveLFile failed: " + ex);
			myOK = false;		
		}
		return(myOK);

	}


	public static String getSystemProperty(String aKey) {

		return(System.getProperty(aKey));
	}


	/**
	 * Uses the non-trust-all mode.
	 */
	public static Socket connectSsl(Object aHelper,int aPort,Component aParent) throws Throwable {

		return(connectSslWithMode(aHelper, aPort, aParent, false));

	}


	/**
	 * Needs bit 16 of the "components" feature; an absent feature enables everything. The helper
	 * is built reflectively with a (Component, Boolean) constructor and its SSLConnect(Object,
	 * int) is invoked with the boxed port. A null aHelper still creates the helper but returns
	 * null. A ClassNotFoundException or NoClassDefFoundError inside the call becomes an
	 * IOException with a fixed code string, and any other target exception is rethrown unwrapped.
	 */
	public static Socket connectSslWithMode(Object aHelper,int aPort,Component aParent, boolean aTrustAll) throws Throwable {

		Socket mySocket =null;
		if (!isComponentEnabled(16))  throw new IOException("HSSL-RETCODE:-2");

		try {

			if (sslHelper == null) {
				Class[] myArgTypes = {
						Component.class,
						Boolean.class
				};		    		
				Object[] myArgs = {aParent, new Boolean(aTrustAll)};
				sslHelper = instantiateWithArgTypes("hob.comm.sec", myArgTypes, myArgs);
				Class[] mySslConnArgs = {Object.class, int.class};
				sslConnectMethod = sslHelper.getClass().getMethod("SSLConnect", mySslConnArgs);
			}

			if (aHelper != null) mySocket = (Socket) sslConnectMethod.invoke(sslHelper, aHelper, new Integer(aPort));

		} catch (InvocationTargetException ex) {
			System.out.println(ex.getTargetException());
			Throwable myTarget = ex.getTargetException();
			if (myTarget instanceof ClassNotFoundException || myTarget instanceof NoClassDefFoundError ) {
				throw new IOException("HSSL-RETCODE:-4");
			} else throw ex.getTargetException();
		}
		return(mySocket);
	}


	/**
	 * The detector singleton fills aProxyList with alternating host String and Integer port
	 * entries. Any Exception is logged with code 6006 and gives -1; callers treat a result of zero
	 * or less as no proxy.
	 */
	public static int detectHttpProxy(String aHost, int aPort, Vector aProxyList) throws Throwable {

		try {
			return(ProxyDetector.getInstance().detect(aHost, aPort, aProxyList));
		} catch (Exception e) {
			logError(6006, null, 1, "no HTTP Proxy detected: " +e.toString());
		}
		return(-1);
	}
	

	/**
	 * A null proxy connects straight to the target (with tracing if set). A proxy starting with
	 * "*" asks the detector and falls back to a direct connection when it finds none; otherwise
	 * the one given proxy pair fills the list. The detector's own connect is tried first, and only
	 * a null result leads to the reflective HTTP authentication below.
	 */
	public static Socket connectThroughProxy(String aProxy,int aProxyPort, String aHost,int aPort, String aProxyUser, Component aComponent) throws Throwable  {

		if (aProxy == null)  return(RuntimeBootstrap.connectTraced(null, aHost, aPort));

		Vector myProxyAddresses = new Vector();

		if (aProxy.startsWith("*")) {
			if (detectHttpProxy(aHost, aPort, myProxyAddresses) <= 0)  return(RuntimeBootstrap.connectTraced(null, aHost, aPort));
			aProxy = (String) myProxyAddresses.elementAt(0);
			aProxyPort = ((Integer)(myProxyAddresses.elementAt(1))).intValue();
		} else {
			myProxyAddresses.addElement(aProxy);
			myProxyAddresses.addElement(new Integer(aProxyPort));
		}


		final Socket myDirectSocket = ProxyDetector.getInstance().connect(aProxy, aProxyPort, aHost, aPort, null);
		if (myDirectSocket != null) return(myDirectSocket);

		// Computer name (CN) and domain (DN) are optional parameters: any failure while loading
		// the native helper leaves them out. The domain is the text before the first backslash of
		// the user-name response, so a response without a backslash throws and DN is skipped.
		Hashtable myParams = new Hashtable();
		try {
			Class[] myJniArgTypes = { String.class };
			Object myHobJniHelper = instantiateWithArgTypes("hob.comm.Hobjni", myJniArgTypes, new Object[] {homeDir});

			Class myHobJniClass  = Class.forName("hob.comm.Hobjni");
			Method myMethod = myHobJniClass.getMethod("getComputerName", null);
			myParams.put("CN", (String)myMethod.invoke(myHobJniHelper, null));

			String myDomain = null;
			Method myWhoAmIMethod = myHobJniClass.getMethod("getUsernameEx", new Class[] {int.class});
			String myResponse = (String)myWhoAmIMethod.invoke(myHobJniHelper, new Object[] {new Integer (2)});
			int myBackSlash = myResponse.indexOf('\\');
			myDomain = myResponse.substring(0, myBackSlash);
			myParams.put("DN", myDomain);					
		} catch (Exception ex) {
			System.out.println("no hobjni");
		}

		// For example host " srv " and port 443 give "srv:443".
		final String myHostParam = new StringBuffer(aHost.trim())
		.append(':')
		.append(aPort)
		.toString();

		myParams.put("HOST", myHostParam);
		if (aProxyUser != null) myParams.put("UP", aProxyUser);

		// Uses the component constructor when a parent is given so the proxy helper can attach its
		// UI to it; a load or lookup failure is logged and raised as AppException 6000.
		Object myHTTPProxy = null;
		Method myHTTPAuthMethod = null;
		try {
			System.out.println("Parent: " + aComponent);
			if (aComponent != null) {
				Class[] myProxyArgTypes = { Component.class };
				myHTTPProxy = instantiateWithArgTypes("hob.comm.HTTPProxy", myProxyArgTypes, new Object[] {aComponent});
			} else {
				myHTTPProxy = instantiate("hob.comm.HTTPProxy", null);
			}

			Class[] myArgTypes = { 
					DataInputStream.class,
					DataOutputStream.class,
					Hashtable.class
			};
			myHTTPAuthMethod = myHTTPProxy.getClass().getMethod("HTTPAuth", myArgTypes);
		} catch (Exception ex) {
			logError(6000, ex, 6000, " Loading HTTPProxy ");
			throw new AppException(6000, "HTTP Proxy");
		}

		// Each proxy gets up to three attempts. Result 0 returns the socket; result 2 undoes the
		// count, so that proxy is retried without limit; any other result closes the socket and
		// counts. After an exception, the next host/port pair from the list is used, starting at
		// index 2: with [p1, 8080, p2, 3128], a failure on p1 moves to p2:3128, and a later
		// failure with index 4 >= size 4 throws AppException 6005.
		Socket mySocket = null;
		DataInputStream myIS = null;
		DataOutputStream myOS = null;
		int i = 0;
		int myRetryCount = 2;
		for(;;) {	
			try {
				for (i=0;i<3;i++) {
					System.out.println("HTTP Proxy connect to '" + aProxy + ":" + aProxyPort  +"'");
					mySocket = RuntimeBootstrap.connectTraced(null, aProxy,  aProxyPort);
					myIS = new DataInputStream(mySocket.getInputStream());
					myOS = new DataOutputStream(mySocket.getOutputStream());

					Integer myResult = null;
					try {
						myResult = (Integer)myHTTPAuthMethod.invoke(myHTTPProxy, new Object[] {myIS, myOS, myParams});
					} catch (InvocationTargetException e) {
						System.out.println("HTTP Proxy Exception: " + e.getTargetException());
						throw e.getTargetException();							
					}


					if (myResult.intValue() == 0) { // Connection o.k.
						// A timeout of 0 makes later reads block without a time limit.
						mySocket.setSoTimeout(0);
						return(mySocket);	
					} else if (myResult.intValue() == 2) { // Try again
						i--;
					} else {
						mySocket.close();
					}
				}

				if (i == 3) {
					throw new AppException(6003, "HTTP Proxy");
				}
				return(null);
			} catch (Exception ex) {
				logError(0, ex, 0, "HTTP Proxy Exception-2");
			}

			if (myRetryCount >= myProxyAddresses.size()) throw new AppException(6005, myHostParam);

			aProxy = (String) myProxyAddresses.elementAt(myRetryCount++);
			aProxyPort = ((Integer)(myProxyAddresses.elementAt(myRetryCount++))).intValue();
		}
	}


	/**
	 * Without the "tcptrace" feature, a given socket is returned as is, or a direct connection is
	 * made. The feature is a space-separated list of key=value tokens. A missing host or port
	 * matches the target, so a feature without them traces every connection, while "host=srv
	 * port=23" traces only srv:23. A port value that is not numeric throws NumberFormatException.
	 */
	public static Socket connectTraced(Socket aSocket, String aHost, int aPort) throws Exception {

		String myTCPTrace 	= 	(String)HobContext.getFeature("tcptrace");
		if (myTCPTrace == null) {
			if (aSocket != null) 
				return(aSocket);
			return(RuntimeBootstrap.connectDirect(aHost, aPort));
		}

		/*
		 * Existing Socket handed over
		 */
		if (aSocket != null) {
			// For a handed-over socket, its own peer host replaces aHost, and its port is used
			// only when the caller passed -1.
			aHost = aSocket.getInetAddress().getHostName();
			if (aPort == -1) {
				aPort = aSocket.getPort();
			}
		}

		/*
		 * No Socket existing or Host and Port does not match trace settings.
		 */
		int myPort;
		String[] myTCPTraceParts = tokenize(myTCPTrace, " ");
		String myPortStr = findParamValue("port", myTCPTraceParts);
		String myHost2Trace = findParamValue("host", myTCPTraceParts);
		if (myPortStr != null) {
			myPort = Integer.parseInt(myPortStr);
		} else {
			myPort = aPort;
		}
		if (myHost2Trace == null) {
			myHost2Trace = aHost;
		}

		// A matching target gets the tracer socket, built either for host and port or around the
		// existing socket. A non-matching target gets a direct connection or the unchanged socket.
		if (aHost.equals(myHost2Trace) && aPort == myPort) {				
			if (aSocket == null) {
				final Class[] myParamTypes = { String.class, int.class };				
				Object[] myParams = new Object[] { aHost, new Integer(aPort) };					
				return((Socket)instantiateWithArgTypes("hob.tools.tracer.trace_tcp_socket", myParamTypes, myParams));
			} else {
				final Class[] myParamTypes = { Socket.class };				 
				Object[] myParams = new Object[] { aSocket };	
				return((Socket)instantiateWithArgTypes("hob.tools.tracer.trace_tcp_socket", myParamTypes, myParams));
			}				
		} else  if (aSocket == null)  
			return(RuntimeBootstrap.connectDirect(aHost, aPort));
		return(aSocket);
	}


	/* Connects to the first reachable address of the host;
	 * throws the last connection error if none can be reached.
	 */
	static Socket connectDirect(String aHost, int aPort) throws Exception  {

		InetAddress[] myAddresses = InetAddress.getAllByName(aHost);
		Socket mySocket = null;
		Exception myLastException = null;
		for (int i = 0; i < myAddresses.length; i++) {
			try {
				mySocket = new Socket(myAddresses[i], aPort);
				// Clearing the last error on success keeps an earlier address's failure from being
				// thrown after a later address connected.
				myLastException = null;
			} catch (Exception ex) {
				System.err.println("Connection to "+myAddresses[i]+",  Exception: "+ex);
				myLastException = ex;
				continue;
			}
			break;
		}
		if (myLastException != null) throw myLastException;
		return(mySocket); 
	}


	/**
	 * The first token that starts with name + "=" wins, and the rest of that token is the value:
	 * "port=8080" gives "8080". Returns null when no token matches.
	 */
	public static String findParamValue(String aParam, String[] someTCPTraceParts) {

		String myParamValue = null;
		String myParamEqual = aParam+"=";
		int myParamEqualLen = myParamEqual.length();

		for (int i = 0; i < someTCPTraceParts.length; i++) {
			if (someTCPTraceParts[i].startsWith(myParamEqual)) {
				myParamValue = someTCPTraceParts[i].substring(myParamEqualLen);
				break;
			}
		}
		return(myParamValue);
	}
	
	
	/**
	 * archType chooses the descriptor folder (1 em64t, 2 ipf, 3 arm, 4 ppc; any other value uses
	 * the root). The local copy under homeDir records "version" and a "loadtype" bitmask. If the
	 * versions match and a bit of aType is already set, it returns 1 without extracting. A version
	 * change clears the old bits. Otherwise it extracts files and saves the descriptor with
	 * loadtype = aType | previous, returning 2, or -1 on any failure. For example, equal versions,
	 * loadtype 1 and aType 4 extract and then save loadtype 5.
	 */
	public static final int loadNativeLibrary(Class aClass, String aDllName, int aType) {

		String myResourceName = "hob/dlls/"+aDllName+".hxml";
		switch (archType) { 
		case 1: myResourceName = "hob/dlls/em64t/"+aDllName+".hxml"; break;
		case 2: myResourceName = "hob/dlls/ipf/"+aDllName+".hxml"; break;
		case 3: myResourceName = "hob/dlls/arm/"+aDllName+".hxml"; break;
		case 4: myResourceName = "hob/dlls/ppc/"+aDllName+".hxml"; break;
		}
		byte[] myResourceData = RuntimeBootstrap.loadResourceBytes(aClass,myResourceName);
		if (myResourceData == null) {
			reportLoadFailure(myResourceName);
			return(-1);
		}

		String myLocalDllPath = homeDir+File.separatorChar;
		switch (archType) {
		case 1: myLocalDllPath = myLocalDllPath + "em64t"+File.separatorChar; break;
		case 2: myLocalDllPath = myLocalDllPath + "ipf"+File.separatorChar; break;
		case 3: myLocalDllPath = myLocalDllPath + "arm"+File.separatorChar; break;
		case 4: myLocalDllPath = myLocalDllPath + "ppc"+File.separatorChar; break;
		}
		final String myLocalDllName = myLocalDllPath + aDllName+".hxml";

		if (myLocalDllPath == null) return(-1);
		byte[] myLocalData = RuntimeBootstrap.readFileBytes(myLocalDllName, 0, -1);

		// A missing local file is parsed as an empty descriptor, so its version reads as 0. Bytes
		// are decoded with the platform default charset.
		PropertyNode myResource = new PropertyNode(new String(myResourceData));
		PropertyNode myDllNode = myResource;
		PropertyNode myLocal 	= new PropertyNode(myLocalData == null?"" : new String(myLocalData));

		int myLoadType = myLocal.getInt("loadtype", 0);
		if (myLocal.getInt("version", 0) == myResource.getInt("version", 0)) {
			if ((myLoadType&aType) != 0) return(1);
		} else {
			myLoadType = 0;
		}

		// When osType is 0, the root node's children are the file list; any other type needs a
		// child named "OS" plus the type code, or the load fails.
		if (RuntimeBootstrap.osType != 0) {
			final String myOSNode = "OS"+RuntimeBootstrap.osType;
			boolean myOSFound = false;
			for (Enumeration e = myResource.childNames(); e.hasMoreElements();) {
				PropertyNode myNode = myResource.getChildByPath((String) e.nextElement());
				if (myNode.getName().equals(myOSNode)) {
					myDllNode = myNode;
					myOSFound = true;
					break;
				}
			}		
			if (!myOSFound) {
				reportLoadFailure(myResourceName+"-"+myOSNode);
				return(-1);
			}
		}
		if (extractNativeFiles(aClass, myDllNode,aType) == -1) return(-1);

		myResource.setIntAttribute("loadtype", aType | myLoadType, 0);
		if (!RuntimeBootstrap.saveFile(myResource.serialize().getBytes(),myLocalDllName, 0, -1)) return(-1);

		return(2);
	}


	protected final static void reportLoadFailure(String aName) {

		System.out.println("LoadNative - File \""+aName+"\" cannot be accessed");
	}



	/**
	 * Each child names a resource ("from", made absolute with a leading slash), a "type" and an
	 * optional "chmod". Type 0 is handled only when vendorId is 1 and aType has bit 1; it copies
	 * the file into the class-path entry ending in java/classes/. Type 2 needs bit 4 and unzips
	 * the resource into the architecture folder under homeDir. Other types are skipped. The first
	 * failure returns -1, and files already written stay on disk.
	 */
	protected final static int extractNativeFiles(Class aClass, PropertyNode aNode,int aType) {
		String myLocalDllPath = homeDir+File.separatorChar;

		switch (archType) { 
		case 1: myLocalDllPath = myLocalDllPath + "em64t"+File.separatorChar; break;
		case 2: myLocalDllPath = myLocalDllPath + "ipf"+File.separatorChar; break;
		case 3: myLocalDllPath = myLocalDllPath + "arm"+File.separatorChar; break;
		case 4: myLocalDllPath = myLocalDllPath + "ppc"+File.separatorChar; break;
		}


		for (Enumeration e = aNode.childNames(); e.hasMoreElements();) {
			final PropertyNode myFileNode = aNode.getChildByPath((String) e.nextElement());


			byte[] myData = null;
			final String myResource = "/"+myFileNode.getAttribute("from", "");
			String myLocalPath = null;
			final String myChmod = myFileNode.getAttribute("chmod", "-1");

			switch (myFileNode.getInt("type", -1)) {
			case 0:
				if (vendorId == 1 && (aType&1) != 0) {
					String myJavaClassesDir = RuntimeBootstrap.findClassPathEntry("java"+File.separatorChar+"classes"+File.separatorChar);
					if (myJavaClassesDir == null) return(-1);

					myData = RuntimeBootstrap.loadResourceBytes(aClass, myResource);
					if (myData == null) {
						reportLoadFailure(myResource);
						return(-1);
					}

					// For example "/a/b/C.class" becomes "a/b/C.class" with platform separators,
					// appended to the classes directory, which already ends with a separator.
					final String myClassFilePath = myResource.replace('/', File.separatorChar).substring(1);
					if (!RuntimeBootstrap.saveFile(myData, myJavaClassesDir+myClassFilePath, 0, myData.length)) return(-1);
				}
				break;

			case 2:
				if ((aType & 4) != 0) {						
					myData = RuntimeBootstrap.loadResourceBytes(aClass, myResource);
					if (myData == null) {
						reportLoadFailure(myResource);
						return(-1);
					}

					if (!unzipToDirectory(myData, myLocalPath, myLocalDllPath, myChmod)) return(-1);
				}
				break;

			default:
			}
		}	
		return(1);
	}


	/**
	 * Every entry name is checked against aTargetBase by canonical path before anything is
	 * written; an empty name or a path outside the base ends the whole extraction with false, and
	 * entries already written stay. Directories are created; each file is written in full and
	 * then, unless aChmod is "-1", passed to the external chmod command.
	 */
	protected final static boolean unzipToDirectory(byte[] someCompressedData,String aTargetPath,String aTargetBase,String aChmod) {

		boolean myOK = false;

		ZipInputStream myIS = null;

		try {
			myIS = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(someCompressedData)));
			ZipEntry myEntry = null;

			while ((myEntry = myIS.getNextEntry()) != null) {
				String myFileName = myEntry.getName();
				if (myFileName == null || myFileName.length() == 0) 
					return(false);
				if (!isInsideDirectory(aTargetBase, aTargetBase+myFileName)) {
					System.err.println("Entry outside target directory: " + myFileName);
					return(false);
				}

				if (myEntry.isDirectory()) {
					File myFolder = new File(aTargetBase+myFileName);
					if (!myFolder.exists()) {
						if (!myFolder.mkdirs()){
							System.out.println("Could not create directory: " + aTargetBase+myFileName);
						}
					}
				} else {
					// Each file is read to its end, as zips written by Java record no size (-1) before it.
					byte[] myDecompressedData = myIS.readAllBytes();
					// myOK is still false at this point, so a failed write reports failure.
					if (!saveFile(myDecompressedData, aTargetBase+myFileName, 0, myDecompressedData.length)) return(myOK);

					if (!aChmod.equals("-1")) {
						try {
							// The chmod process is started but not waited for, and its failures
							// are only printed.
							Runtime.getRuntime().exec(new String[] {"chmod", aChmod, aTargetBase+myFileName});
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}

				}
			}
			myOK = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (myIS != null) {
					myIS.closeEntry();
					myIS.close();
				}
			} catch (IOException e) {}
		}
		return(myOK);

	}


	/**
	 * Canonical paths resolve ".." and symbolic links, so base "/h/arm" with path "/h/arm/../x"
	 * resolves to "/h/x" and is rejected. Appending the separator keeps "/h/arm2/x" from passing
	 * as inside "/h/arm".
	 */
	private static boolean isInsideDirectory(String aBase, String aPath) throws IOException {

		String myBase = new File(aBase).getCanonicalPath();
		String myPath = new File(aPath).getCanonicalPath();
		if (myPath.equals(myBase)) return(true);
		if (!myBase.endsWith(File.separator)) myBase = myBase + File.separator;
		return(myPath.startsWith(myBase));
	}


	/**
	 * A separator is appended to each class-path entry before the suffix test, so an entry
	 * ".../java/classes" matches "java/classes/". The returned entry always ends with the
	 * separator; null is returned when nothing matches.
	 */
	public final static String findClassPathEntry(String aClassPath) {

		String myCP = RuntimeBootstrap.getSystemProperty("java.class.path");
		String myPS = RuntimeBootstrap.getSystemProperty("path.separator");
		String myFS = RuntimeBootstrap.getSystemProperty("file.separator");

		String[] myEntryList = tokenize(myCP, myPS);
		for (int i = 0;i < myEntryList.length; i++) {
			if (!myEntryList[i].endsWith(myFS)) myEntryList[i] +=myFS;
			if (myEntryList[i].endsWith(aClassPath)) return(myEntryList[i]);
		}
		return(null);
	}


	/**
	 * A null separator uses StringTokenizer's whitespace default. Consecutive separators produce
	 * no empty tokens, so "a,,b" gives two tokens.
	 */
	public static String[] tokenize(String aLine,String aSeparator) {

		Vector myTokenList = new Vector();
		StringTokenizer myTokens;
		if (aSeparator == null) myTokens = new StringTokenizer(aLine);
		else  			myTokens = new StringTokenizer(aLine, aSeparator);

		while (myTokens.hasMoreTokens()) myTokenList.addElement(myTokens.nextToken());
		String myTokenArray[] = new String[myTokenList.size() ];
		myTokenList.copyInto(myTokenArray);
		return(myTokenArray);

	}


	/**
	 * Without a "components" feature every component counts as enabled; otherwise any bit shared
	 * with aMask is enough.
	 */
	public static final boolean isComponentEnabled(int aMask) {

		Integer myComponents = (Integer)HobContext.getFeature("components");
		if (myComponents == null) return(true);
		return((myComponents.intValue()&aMask) != 0);
	}


	public static void sortStrings(String[] someStrings,Locale aLocale) {

		sortStringsWithStrength(someStrings, aLocale, Collator.TERTIARY);
	}


	/**
	 * Computes one collation key per string and then sorts the keys, so each comparison avoids
	 * repeating the locale-sensitive conversion; the array is reordered in place. A null locale
	 * means the context locale.
	 */
	public static void sortStringsWithStrength(String[] someStrings,Locale aLocale, int aStrength) {

		if (aLocale == null)  aLocale = HobContext.getLocale();

		final Collator myCollator = Collator.getInstance(aLocale);
		myCollator.setStrength(aStrength);

		CollationKey[] mySourceKeys = new CollationKey[someStrings.length];
		for (int i=0; i<someStrings.length; i++) mySourceKeys[i] = myCollator.getCollationKey(someStrings[i]);
		bubbleSortKeys(mySourceKeys);
		for (int i=0; i<someStrings.length; i++) someStrings[i] = mySourceKeys[i].getSourceString();

	}


	/**
	 * A bubble sort that stops after a pass with no swaps. Each pass leaves the largest remaining
	 * key at the end, so the inner bound shrinks with i. It keeps equal keys in their order, and
	 * an empty array runs no pass.
	 */
	protected final static void bubbleSortKeys(CollationKey[] someKeys) {

		boolean mySwapped;
		int mySLow = 0, mySHigh = someKeys.length - 1;
		for (int i = mySLow; i <= mySHigh; i++) {
			mySwapped = false;
			for (int j = mySLow; j < mySHigh - i; j++) {
				if (someKeys[j].compareTo(someKeys[j + 1]) > 0) {  //If is bigger change positions
					CollationKey mySwapKey = someKeys[j];
					someKeys[j] = someKeys[j + 1];
					someKeys[j + 1] = mySwapKey;
					mySwapped = true;
				}
			}
			if (!mySwapped)  break;
		}
	}


	public final static void initPlatform(String[] aMainArguments,Applet anApplet, String aSubdirectory) {

		// Versions are found by substring: a version containing "1.1" is coded 10100; every other
		// version is 10200, and javaMinorVersion is set only for the listed releases.
		String myJavaVersion = System.getProperty("java.version");
		if (myJavaVersion != null) {
			if (myJavaVersion.indexOf("1.1") != -1) {
				javaVersion = 10100;
			} else {
				javaVersion = 10200;
				if (myJavaVersion.indexOf("1.3.0") != -1)  javaMinorVersion = 10300;
				if (myJavaVersion.indexOf("1.3.1") != -1)  javaMinorVersion = 10301;
				if (myJavaVersion.indexOf("1.4.1") != -1)  javaMinorVersion = 10401;
				if (myJavaVersion.indexOf("1.4.2") != -1)  javaMinorVersion = 10402;
				if (myJavaVersion.indexOf("1.5.0") != -1)  javaMinorVersion = 10500;
				if (myJavaVersion.indexOf("1.6.0") != -1)  javaMinorVersion = 10600;
			}			
		}

		// Later checks override earlier ones, so "amd64" ends as 1 and "aarch64" as 3; an
		// architecture matching nothing keeps -1.
		String myOsArchType = System.getProperty("os.arch");
		if (myOsArchType != null) {
			if (myOsArchType.indexOf("x86") != -1)  archType = 0;
			if (myOsArchType.indexOf("i386") != -1)  archType = 0;
			if (myOsArchType.indexOf("ia64") != -1)  archType = 2;
			if (myOsArchType.indexOf("amd") != -1)  archType = 1;
			if (myOsArchType.indexOf("arm") != -1 || myOsArchType.equals("aarch64"))  archType = 3;
			if (myOsArchType.indexOf("ppc") != -1)  archType = 4;
		}

		String myHomeArg = null;
		// Arguments are parsed only without an applet, with a minimum total length per flag (-s 5,
		// -h 4, the others 3); a repeated flag keeps its last value, and the eclipse_path feature
		// overrides -p.
		if (anApplet == null) {
			if (aMainArguments != null && aMainArguments.length > 0) {
				for (int i=0;i<aMainArguments.length;i++) {
					if (aMainArguments[i].startsWith("-s") && aMainArguments[i].length() >= 5) startupFileName = aMainArguments[i].substring(2);
					if (aMainArguments[i].startsWith("-p") && aMainArguments[i].length() >= 3) {
						programPath = aMainArguments[i].substring(2);
						if (!programPath.endsWith(File.separator)) programPath = programPath + File.separator;
					}
					if (aMainArguments[i].startsWith("-j") && aMainArguments[i].length() >= 3) {
						javaPath = aMainArguments[i].substring(2);
						if (!javaPath.endsWith(File.separator)) javaPath = javaPath + File.separator;
					}
					if (aMainArguments[i].startsWith("-h") && aMainArguments[i].length() >= 4) myHomeArg = aMainArguments[i].substring(2);
					if (aMainArguments[i].startsWith("-u") && aMainArguments[i].length() >= 3) serverUrlArg = aMainArguments[i].substring(2);
					if (aMainArguments[i].startsWith("-b") && aMainArguments[i].length() >= 3) bootArg = aMainArguments[i].substring(2);
					if (aMainArguments[i].startsWith("-g") && aMainArguments[i].length() >= 3) groupArg = aMainArguments[i].substring(2);
				}
			}

			final String myProgPath = (String)HobContext.getFeature("eclipse_path");
			if (myProgPath != null) programPath = myProgPath;

		}

		try {
			javaVendor = System.getProperty("java.vendor");
			if (javaVendor != null) {
				if (javaVendor.indexOf("Microsoft",0) != -1)  vendorId = 0;
				else if (javaVendor.indexOf("Netscape",0) != -1) vendorId = 1;
			}


			osName = System.getProperty("os.name").toUpperCase();
			String myVersion = System.getProperty("os.version").toUpperCase();
			if (osName != null) {
				// For names containing "NT", the number comes from os.version; for other Windows
				// names it comes from words in the name itself.
				if (osName.indexOf("WINDOWS") != -1) {
					osType = 0;
					if (osName.indexOf("95") != -1) osVersion = 0;
					else if (osName.indexOf("98") != -1) osVersion = 1;
					else if (osName.indexOf("NT") != -1) {
						if (myVersion.equals("4.0")) osVersion = 2;
						else if (myVersion.equals("5.0")) osVersion = 7;
						else if (myVersion.equals("5.1")) osVersion = 5;
						else if (myVersion.equals("5.2")) osVersion = 6;
						else if (myVersion.equals("6.0")) osVersion = 9;
						else if (myVersion.equals("6.1")) osVersion = 12;
					}
					else if (osName.indexOf("WINDOWS 7") != -1) osVersion = 12;
					else if (osName.indexOf("VISTA") != -1) osVersion = 9;
					else if (osName.indexOf("2008") != -1) osVersion = 11;					
					else if (osName.indexOf("XP") != -1) osVersion = 5;
					else if (osName.indexOf("2003") != -1) osVersion = 6;
					else if (osName.indexOf("2000") != -1) osVersion = 7;
					else if (osName.indexOf("ME") != -1) osVersion = 8;
					else if (osName.indexOf("CE") != -1) osVersion = 10;

					// Only these version codes check the temp directory for the low-integrity
					// marker, which later moves the home directory there.
					if (osVersion == 9 || osVersion == 11 || osVersion == 12) {
						lowIntegrity = System.getProperty("java.io.tmpdir").indexOf("Low") != -1;
					}
				}
				else if (osName.indexOf("LINUX") != -1) osType = 1;
				else if (osName.indexOf("OS/2") != -1)  osType = 2;
				else if (osName.indexOf("MAC OS") != -1)  {
					osType = 3;
					if (osName.indexOf("X") != -1)  osVersion = 4;
					else osVersion = 3;
				}
				else if (osName.indexOf("SUN") != -1)  osType = 4;
				else if (osName.indexOf("SUNOS") != -1)  osType = 4;
				else if (osName.indexOf("SOLARIS") != -1)  osType = 5;
				else if (osName.indexOf("AIX") != -1)  osType = 6;
				else if (osName.indexOf("HP-UX") != -1)  osType = 7;
				else if (osName.indexOf("FREEBSD") != -1)  osType = 8;

			}

			String myWebStartVersion = System.getProperty("javawebstart.version");
			String myJnlpxHome = System.getProperty("jnlpx.home");
			// Web Start mode needs both properties; the directory table it fills tells
			// loadResourceBytes which folders not to cache.
			if (myWebStartVersion != null && myJnlpxHome != null) {
				webStartMode = true;
				
				webStartDirectories = new Hashtable();
				webStartDirectories.put("1", "hob"+File.separatorChar+"images");
				webStartDirectories.put("2", "hob"+File.separatorChar+"fonts");
				webStartDirectories.put("3", "hob"+File.separatorChar+"fonts"+File.separatorChar+"HOB_APL");
				webStartDirectories.put("4", "hob"+File.separatorChar+"fonts"+File.separatorChar+"HOB_Classic");
				webStartDirectories.put("5", "hob"+File.separatorChar+"fonts"+File.separatorChar+"HOB_Legacy");
				webStartDirectories.put("6", "hob"+File.separatorChar+"fonts"+File.separatorChar+"HOB_Terminal");
				webStartDirectories.put("7", "hob"+File.separatorChar+"tab");
				webStartDirectories.put("8", "hob"+File.separatorChar+"dlls");
			}
		} catch (SecurityException ex1) {
			ex1.printStackTrace();
		}

		// Home order for an applet: the userhome parameter, then (for vendorId 0 with a multihome
		// parameter) user.dir minus a trailing separator plus "Desktop" (8 characters), then
		// user.home or the low-integrity temp directory. Without an applet, the -h argument
		// replaces the default. Any exception falls back to "C:\".
		String myDefaultHome;
		try {
			myDefaultHome = System.getProperty("user.home");
			if (lowIntegrity) {
				myDefaultHome = System.getProperty("java.io.tmpdir");
			}
			if (anApplet != null) {				  
				final String myVPNParam = anApplet.getParameter("rd_vpn");
				if (myVPNParam != null && (myVPNParam.equalsIgnoreCase("Y"))) {
					vpnHostPort = new Vector();
					final URL myHostURL = anApplet.getCodeBase();
					vpnHostPort.addElement(myHostURL.getHost());						
					int myPort = myHostURL.getPort();
					if (myPort == -1) {
						if ("http".equals(myHostURL.getProtocol())) myPort = 80; else myPort = 443;
					}
					vpnHostPort.addElement(new Integer(myPort));
				}

				String myUserHome = anApplet.getParameter("userhome");
				if (myUserHome == null) {  // Support multi home environments (Windows)
					if (vendorId == 0 && anApplet.getParameter("multihome") != null) {
						String myUserDir = System.getProperty("user.dir");
						if (myUserDir.endsWith("Desktop")) {
							myUserDir = myUserDir.substring(0,myUserDir.length() - 8);
						}
						myDefaultHome = myUserDir;
					}
				} else {
					myDefaultHome = myUserHome;
				}
			} else if (myHomeArg != null) {
				myDefaultHome = myHomeArg;
			}

		} catch (Exception ex2) { 
			myDefaultHome = "C:\\";
		}

		// Adds a separator, appends the subdirectory and strips one trailing separator: home
		// "/u/a" with subdirectory "app/" gives "/u/a/app/" and then "/u/a/app".
		String myHomeDir = myDefaultHome;
		if (!myHomeDir.endsWith(File.separator)) myHomeDir = myHomeDir + File.separator;

		if (aSubdirectory != null)  myHomeDir = myHomeDir + aSubdirectory;
		if (myHomeDir.endsWith(File.separator)) myHomeDir = myHomeDir.substring(0,myHomeDir.length()-File.separator.length());
		homeDir = myHomeDir;

		File myHomeFile = new File(homeDir);
		if (!myHomeFile.exists()) {
			if (!myHomeFile.mkdirs()) System.out.println("JTERM: Home couldn't be created: "+homeDir);
		}
		System.out.println("User Home Directory = "+homeDir);			
	}


	/**
	 * Prints the message, then both codes in hex (6000 prints as "0x1770"), then any exception
	 * with its stack trace, and also the wrapped target of an InvocationTargetException. Returns
	 * anError so callers can pass it on directly.
	 */
	public static int logError(int anError, Exception anException, int anExtendedReturnCode, String aMessage) {

		String myErrorCode = "APP-EA: 0x"+Integer.toHexString(anError)+" - 0x"+Integer.toHexString(anExtendedReturnCode);
		if (aMessage != null) System.out.println(aMessage);
		System.out.println(myErrorCode);

		if (anException != null) {
			System.out.println("APP-EA: "+anException.toString() );
			anException.printStackTrace();
			if (anException instanceof InvocationTargetException) {
				Throwable myRealException = ((InvocationTargetException) anException).getTargetException();
				System.out.println("TargetException: "+myRealException.toString() );
				myRealException.printStackTrace();					
			}
		}
		return(anError);
	}


	/**
	 * Passes every argument unchanged to the helper's verify and returns its result.
	 */
	public static boolean verifyData(byte[] aByteArray,int aLength,byte[][] someByteArrays, int[] someLengthArray, int anOption) {

		return(HlcHelper.verify(aByteArray, aLength, someByteArrays, someLengthArray, anOption));
	}
}
