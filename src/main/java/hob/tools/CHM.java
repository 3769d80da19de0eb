package hob.tools;

import app.tools.PropertyNode;
import app.tools.RuntimeBootstrap;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import hob.comm.dyn.DlgUserPwd;
import hob.headm.K;
import hob.hlc.HlSet;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.security.PrivilegeManager;

public class CHM {
	public static final boolean DEBUG=false;
	protected static Hashtable resTable=null;
	static Object SSLobj=null;
	static Method sslConnect=null;
	static Method sshConnect = null;
	public static int vendor=K.VENDOR_UNKOWN;
	public static int osType=K.OS_UNKNOWN;
	public static int osSubType=-1;
	public static int javaVers=K.VERSION_UNKNOWN;
	public static int javaSubVers=K.VERSION_UNKNOWN;
	public static boolean bJWS=false;
	public static Hashtable JwsList=null;
	public static String m_OurHome="C:\\";
	public static String m_InstallDir = "."+File.separatorChar;
	public static String m_StartupFile = "startup.hxml";
	public static String m_CmdLineUsername = "";
	public static String m_CmdLineContext = "";
	public static String m_CmdLinePassword = "";
	public static String m_ProxyUser=null;
	public static HlSet m_hlSet=null;
	public static Method mGetKeyLocation=null;

	/**
	 * This returns the length without trailing zero bytes. For example, {7, 9, 0, 0} with length 4
	 * gives 2, and an all-zero buffer gives 0.
	 */
	private static int RemoveZeros(byte arrSource[], int length) {
		int i = length-1;
		
		try{
			while (i >= 0 && arrSource[i] ==0) i--;
									
		}catch(Exception e){
			e.printStackTrace();
		}
		return i+1;
	}

	public static void addHash(Properties props) {
		String key, value;
		for (Enumeration e = props.keys() ; e.hasMoreElements() ;) {
			key = (String)e.nextElement();
			value = props.getProperty(key);
			props.put(key, '#' + value);
		}
	}
		
	public final static boolean arraycompare(byte[] arr1, int o1, byte[] arr2, 
									int o2, int len) {
		int i;
									
		// Two nulls compare equal, and one null does not. A range running past either array gives
		// false.
		if (arr1 == null || arr2 == null) return (arr1 == arr2);
		if (arr1.length - o1 < len) return false;
		if (arr2.length - o2 < len) return false;
		
		for (i =0; i < len; i++)
			if (arr1[o1+i] != arr2[o2 + i]) return false;
			
		return true;
	}
	
    public static Object deepClone(Object o, boolean recursive)
                                        throws CloneNotSupportedException {
        if (o == null)
            return null;
        // Only arrays of reference type pass the cast below.
        if (o.getClass().isArray()) {
            Object os[] = (Object[]) o;
            int len = os.length;
            Object clone[] = (Object[]) Array.newInstance(
                                     os.getClass().getComponentType(), len);

            for (int i = 0; i < len; i++)
                clone[i] = recursive ? deepClone(os[i], true) : shallowClone(os[i]);
            return clone;
        }
        else if (o instanceof Hashtable) {
            Hashtable h = (Hashtable)o;
            Hashtable clone;
            if (h.size() > 0)
                clone = new Hashtable(h.size());
            else
                clone = new Hashtable();
            return deepClone((Dictionary) o, clone, recursive);
        }
        else
            return shallowClone(o);
    }

    public static Object deepClone(Dictionary from, Dictionary to,
                                            boolean recursive)
                                        throws CloneNotSupportedException {
        if (from == null)
            return null;
        Enumeration e = from.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = from.get(key);
            to.put(key, recursive ? deepClone(value, true) : shallowClone(value));
        }
        return to;
    }

	public static boolean delEmptyDir(File f) {
		boolean rc = false;
		String[] files;

		if (f.exists()) {
			if (f.isDirectory()) {
				files = f.list();
				// Only an existing, empty directory is deleted. Anything else returns false.
				if (files == null || files.length == 0) {
					return f.delete();
				}
			}
		}
		return rc;
	}


	// delete file
	public static boolean delFile(File f) {
		String[] files;
		boolean res = true;

		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		try {
			// Children are deleted before their directory. A failed child makes the result false,
			// but the rest are still tried.
			if (f.isDirectory()) {
				files = f.list();
				if (files != null) {
					for (int i = 0; i < files.length; i++)
						if (!delFile(new File(f, files[i])))
							res = false;
				}
			}
			if (!f.delete()) res = false;
		} catch (Exception e) {
			System.out.println (e);
			res = false;
		}
		return res;
	}

	public static Object deserFld(PropertyNode pn, String fname, Class fclass) throws ClassNotFoundException,IllegalAccessException,InstantiationException,InvocationTargetException {
        Object cval;
        
       	if (String.class.equals(fclass)) {
            cval = pn.readString(fname, null);
        }
        // is the field an int or Integer?
        else if (int.class.equals(fclass)
        		|| Integer.class.equals(fclass)) {
            cval = new Integer(pn.readInt(fname, 0));
        }
        // could be a boolean
        else if (boolean.class.equals(fclass) 
        				||Boolean.class.equals(fclass)) {
            cval = new Boolean(pn.readBool(fname, false));
        }
        // any other primitive is not supported
        else if (fclass.isPrimitive()) {
            throw new RuntimeException("Failed to deserialize primitive field: " + fclass.getName());
        }
        // otherwise nested element assumed
        else {
            cval = deserObj(pn.getNode(fname), null, fclass);
        }
        return cval;
    }

    // Reads an object instance, creating it if necessary.  Uses the default serialization methods.
    public static Object deserObj(PropertyNode pn, Object cval, Class fclass) 
    		throws ClassNotFoundException,InstantiationException,IllegalAccessException,InvocationTargetException {
    		String className;
    		
        // derive class from description if it is null
        if (fclass == null) {
            className = pn.readString(".", null);
            // This stored class name is read as a different class.
            if (className.equals("hob.jwt.SchSess")) className = "hob.lau.SchSessJWT";
            fclass = Class.forName(className);
        }
        // The class must have an accessible no-argument constructor. A public load(PNode) method
        // takes precedence over field-by-field reading; without one, deserObjFlds is used.
        if (cval == null) cval = fclass.newInstance();
      
        try{
        	Method m = fclass.getMethod("load", 
        					PropertyNode.class);
        	m.invoke(cval, pn);
        }catch(NoSuchMethodException e){
        	deserObjFlds(pn, cval, fclass);	
        }
        return cval;
    }
    
    // used on object with no load method defined
	public static void deserObjFlds(PropertyNode pn, Object cval, Class fclass)
		throws ClassNotFoundException,IllegalAccessException,InstantiationException,InvocationTargetException {
		Enumeration e, en;
		String fname, className, elemClass;
		int i,len;
		Vector val;
		Object fval;
		Field fld;

		if (fclass == null) fclass = cval.getClass();
		// Vector gets special casing
		if (Vector.class.equals(fclass)) {
			val = (Vector) cval;
			// The Vector encoding uses "#" for the length, a "-i" attribute for a null at index i,
			// and ".i" for the element class name. The length defaults to the current size. The
			// vector is trimmed or padded with nulls to that length before reading.
			len = pn.readInt("#", val.size()); // length of vector (defaults to current)
			// remove extra elements from end
			while (val.size() > len) val.removeElementAt(val.size()-1);
			
			if (len > 0) {
				// make sure we have enough entries...
				while (val.size() < len) val.addElement(null);
				// and then read them out
				className = String.class.getName();
				
				// The class default starts as String and becomes the class of element 0 once it is
				// read. serObjFlds updates its default at the same point, and both sides must keep
				// doing so or ".i" overrides are misread.
				for (i = 0; i < len; i++) {
					fname = String.valueOf(i);
					
					// see if this is a null value
					if (pn.attrExists("-"+fname)) {
						// yes, so set null as the property or element
						val.setElementAt(null, i);
					} else {
						// see if there is an override on the class name...
						elemClass = pn.readString("."+fname, className);
						// first one sets "standard"
						if (i==0) className = elemClass;
						// read the element
						val.setElementAt(deserFld(pn, fname, Class.forName(elemClass)), i);
					}
				}
			}
		} else {
			// not a vector - normal fields 
			// first do atomic fields
			for (e = pn.enumAttrs(); e.hasMoreElements();) {
				fname = (String) e.nextElement();
	
				// Attribute names starting with "-" null the named field, and names starting with
				// "." are class names. Names that match no serializable field are skipped
				// silently.
				try {
					// null out class fields
					if (fname.startsWith("-")) {
						// actually substring the attribute name...
						fld = getSerField(fclass, fname.substring("-".length()));
						fld.set(cval, null);
					} else if (fname.startsWith(".")) {
						// do nothing, it is a class name...
					} else {
	                    fld = getSerField(fclass, fname);
	                    fld.set(cval, deserFld(pn, fname, fld.getType()));
					}
	            } catch (NoSuchFieldException exc) {
	                // if it is not implemented, just ignore it
	            }
	        }
	        // now do nested fields
	        for (en = pn.enumNodes(); en.hasMoreElements();) {
	        	fname = (String) en.nextElement();
	        	try {
	                fld = getSerField(fclass, fname);
	                fval = fld.get(cval);
	                // A nested node replaces a field that is still null with a new object of the
	                // field's declared type. An existing object is filled in place, so references
	                // to it stay valid.
	                if (fval == null)
	                	// it will allocate a default class
	                    fld.set(cval, deserFld(pn, fname, fld.getType()));
	                else
	                	// for existing objects we must manually do the load
	                	deserObjFlds(pn.getNode(fname), fval, fld.getType());
	            } catch (NoSuchFieldException exc) {
	                // if it is not implemented, just ignore it.
	            }
	        }
		}
	}	
    // used to read a  Vector of structures.
    public static Vector deserStrucVec(PropertyNode pn, Class[] fclass, String [] fname) 
    					throws ClassNotFoundException,IllegalAccessException,InstantiationException,InvocationTargetException {
    	int i, len, fNcnt, row;
    	Vector retval;
    	PropertyNode pnElem = null;
    	
    	fNcnt = fclass.length;
    	// start with a new record
    	i = fNcnt; row = -1;
    	// The reader always reads whole rows of fclass.length fields. A count of 3 with 3 classes
    	// yields 9 elements, so a vector written with 7 values comes back with 9.
    	len = pn.readInt("#", 0) * fNcnt;
        retval = new Vector(len);
        // Values fill a row one field at a time, fname[i] read as fclass[i], and a new child node
        // starts every fclass.length values.
        for (int l = 0; l < len; l++) {
        	// time to get the next class/attribute to read?
        	if (i == fNcnt) {
        		// yes, so increment next record (will be -1 on start)
        		i = 0;
				pnElem = pn.getNode(Integer.toString(++row));
        	}
        	// read the field
        	retval.addElement(deserFld(pnElem, fname[i], fclass[i]));
        	++i;
		}
        return retval;
	}  
    // reads a serialized object from a node
    public static Object deserial(PropertyNode pn) throws ClassNotFoundException,InstantiationException,
    			IllegalAccessException, InvocationTargetException{
    		return deserObj(pn, null, null);
    }
	// used to dynamically create objects
	public static Object dynamicNewInstance(String clName, Class[] parms, Object[] args) 
			throws ClassNotFoundException,IllegalAccessException,InvocationTargetException,
							NoSuchMethodException,InstantiationException,SecurityException,
							IllegalArgumentException {
		Class cl;

		// load the class
		cl = Class.forName(clName);

		// With no arguments the no-argument constructor is used, whatever parms holds.
		if (args==null || args.length==0)
			return cl.newInstance();
		if (parms!=null && parms.length==args.length) 
			return cl.getConstructor(parms).newInstance(args);
		throw new IllegalArgumentException("Mismatch between argument types and arguments");
		
	}

	// this variant simplifies instantiation for common cases
	public static Object dynamicNewInstance (String clName, Object[] args) 
	throws ClassNotFoundException,IllegalAccessException,InvocationTargetException,NoSuchMethodException ,
					InstantiationException,SecurityException,IllegalArgumentException { 
		Class cl [] = null;
		
		if (args != null) {
			// Constructor types come from the runtime classes of the arguments, and getConstructor
			// matches types exactly. A constructor declared with int or with a supertype is not
			// found, and a null argument throws NullPointerException here.
			cl = new Class [args.length];
			for (int i =0; i < args.length; i++)
				cl[i] = args[i].getClass();
		}
		return dynamicNewInstance(clName, cl, args);
	}

	/**
	* Returns true iff o1 and o2 are equal, false otherwise.
	*/
	public final static boolean equals(Object o1, Object o2) {
		// a little special-casing is needed here just
		// in case both objects are null
		if (o1 == null) return (o2 == null);

		return o1.equals(o2);
	}
	
	
	// get an HTTP file
	public static byte[] getHTTPFile(String urlSpec) {
		Applet applet;
		URL url;
		InputStream is;
		byte buf[], buf2[], ret[];
		int chunk, len, size;

		if (javaVers != K.JDK2_1_x_x) {
			// The privilege calls exist only on some older JVMs. Any Throwable, including a
			// missing class, is ignored and the access goes ahead without them.
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		try {
			// get codebase
			applet  = (Applet) HobContext.getFeature("applet");

			// get input stream from url
			if (applet == null) url = new URL(urlSpec);
			else url = new URL(applet.getDocumentBase(), urlSpec);

			// open url for input
			is = url.openStream();
			
			// read stream completely into a byte array and return it
			chunk = 1024 * 16;
			len = 1;
			size = 0;
			// The buffer always keeps room for one more chunk past size. After reading 100 bytes
			// it grows to 100 + 16384 bytes, and the next read goes to offset 100.
			buf = new byte[chunk];
			while (len > 0) {
				len = is.read(buf, size, chunk);
				if (len > 0) {
					size += len;
					// grow the buffer to keep room for the next chunk
					buf2 = new byte[size + chunk];
					System.arraycopy(buf, 0, buf2, 0, size);
					buf = buf2;
				}
			}
			ret = new byte[size];
			System.arraycopy(buf, 0, ret, 0, size);
			is.close();
			return ret;
		} catch(Exception e){
			System.err.println(e);
			return null;
		}
	}
	
	public static Socket getHTTPsock(String p_szProxyHost, int p_iProxyPort,
	                                 String p_szHostConnect, int p_iPortConnect,
	                                 String p_szUserPwd, Component p_sparent) throws Throwable {
		byte[][] b_ConBase64 = new byte[1][];
		Socket sktResult;
		int i_BC_len[] = new int[1];
		String szUserPwd_New;
		String sz_Temp1;
		int i_Temp1;
		String saPwdParams[];
		
		if (p_sparent == null)
			p_sparent = AHM.getNearestFrame(p_sparent);
		if (javaVers != K.JDK2_1_x_x) {
			try {
				PrivilegeManager.enablePrivilege("Netcaster");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			} catch (Throwable e) {
			}
		}

		// With no proxy given, the proxy is looked up in httpproxy.properties under the target
		// host name. If the file or the entry is missing, a direct socket to the target is
		// returned instead.
		if(p_szProxyHost == null){
			// Do we have a proxyfile?
			byte zBuffer[] = getLFile(m_OurHome + File.separator + "httpproxy.properties",0, -1);
			Properties prop;
			String szProxyLine = null;

			if (zBuffer != null) {
				prop = new Properties();
				prop.load(new ByteArrayInputStream(zBuffer));
				removeHash(prop);
				szProxyLine = prop.getProperty(p_szHostConnect);
				prop = null;
			}

			if (szProxyLine == null) {
				// fallback
				sktResult = new Socket(p_szHostConnect, p_iPortConnect);
				return sktResult;
			}
			int i;
			// An entry is either "host" or "host:port", and port 8080 is assumed when none is
			// given. For example, "px:3128" gives host "px" and port 3128. A non-numeric port
			// throws NumberFormatException out of the method.
			if ((i = szProxyLine.indexOf(":")) == -1) {
				p_szProxyHost = szProxyLine;
				p_iProxyPort = 8080;
			} else {
				p_szProxyHost = szProxyLine.substring(0, i);
				p_iProxyPort = Integer.parseInt(szProxyLine.substring(i + 1));
			}
		 }

 		if (m_ProxyUser != null) {
			szUserPwd_New = m_ProxyUser;
		} else {
			// User/Pwd cloned -> proxy pwd
			szUserPwd_New = p_szUserPwd;
		}

		String szHost;
		Integer intPort = new Integer(p_iPortConnect);
		int iLenEQ;
		int cnt;

		saPwdParams = new String[3];
		cnt = 0;
		// Each pass opens a fresh socket to the proxy and sends one CONNECT. A 407 reply asks the
		// user for new credentials and goes round again, at most three passes in all. Cancelling
		// the dialog, any other status, or a third 407 ends the method with an exception.
		do {
			szHost = p_szHostConnect.trim();
			sz_Temp1 = "CONNECT " + szHost + ':'
					+ intPort.toString() + " HTTP/1.0" + '\r'  + '\n';

			if (szUserPwd_New != null) {
				b_ConBase64[0] = null;
				i_BC_len[0] = 0;
				byte[] b_UserPwd = szUserPwd_New.getBytes();
				HlSet.ConHTBa(b_UserPwd, b_UserPwd.length, b_ConBase64, i_BC_len);
				String szHttpUserPwd = new String(b_ConBase64[0], 0, i_BC_len[0]);
				sz_Temp1 += "Proxy-Authorization: Basic " + szHttpUserPwd + '\r' + '\n';
			}
			sz_Temp1 +=	"Proxy-Connection: Keep-alive" + '\r'
					+ '\n' + "User-Agent: HOB Enterprise Access"
					+ '\r' + '\n' + '\r' + '\n';
		
			byte zInputBuffer[] = new byte [2048];
			sktResult = new Socket (p_szProxyHost, p_iProxyPort);
			DataInputStream sInDataInput = new DataInputStream(sktResult.getInputStream()); 
			DataOutputStream sOutDataOutput = new DataOutputStream(sktResult.getOutputStream());
			sOutDataOutput.write(sz_Temp1.getBytes());
			i_Temp1 = sInDataInput.read(zInputBuffer);
			sz_Temp1 = new String(zInputBuffer,0,i_Temp1);
			System.out.println("HTTPS Proxy Response: " + sz_Temp1);
			// we may have to read exactly that or more...
			// we will do a read with timeout
			sktResult.setSoTimeout(400);
			// The first read may stop partway through the proxy's header block, so the remaining
			// bytes are read one at a time until the blank line that ends the headers. The 400 ms
			// timeout set just before bounds each wait. A timeout or end of stream ends the loop
			// with whatever has arrived so far.
			while(!sz_Temp1.endsWith("\r\n\r\n")) {
				try{
					i_Temp1 = sInDataInput.read();
					if(i_Temp1 == -1) {
						System.out.println("HTTP PROXY end of stream");
						break;
					}
					else
						sz_Temp1 += (char)i_Temp1;
				}catch(InterruptedIOException ie) {
					System.out.println("HTTP PROXY Timeout" );
					break;
				}
			}

			// Test Text for return value 200
			sz_Temp1 = sz_Temp1.substring(8, 16);
			// Only characters 8 to 15 of the reply are searched. For a status line such as
			// "HTTP/1.0 200 Connection established" that window is " 200 Con". The space after the
			// code means "200 " cannot match part of a longer number.
			if (sz_Temp1.indexOf("200 ") != -1) {
				// Credentials are remembered in m_ProxyUser only after a 200 reply. From then on
				// they win over p_szUserPwd in every later call. The read timeout is cleared so
				// later reads on the tunnel block normally.
				m_ProxyUser = szUserPwd_New; // only store if correct
				// socket oK.
				sktResult.setSoTimeout(0);
				return sktResult; // ALL OK, socket OK.
			} else if (sz_Temp1.indexOf("407 ") != -1) { // 407 - Authentication Required
				// get new user/pwd string and try again...
				if (szUserPwd_New != null) {
					iLenEQ = szUserPwd_New.indexOf(":");
					if(iLenEQ != -1){
						saPwdParams[0] = szUserPwd_New.substring(0, iLenEQ);
						saPwdParams[1] = szUserPwd_New.substring(iLenEQ + 1);
					}
				}
				saPwdParams[2] = "HOB - HTTPS-Proxy Tunneling";

				new DlgUserPwd(
					AHM.getNearestFrame(p_sparent),saPwdParams
					);
				// Slots 0 and 1 carry user and password, split at the first ':' of the previous
				// credentials. If slot 0 is null after the dialog, that counts as a cancel.
				if(saPwdParams[0] == null)
					throw new Exception("HTTP Tunneling: Canceled");

				// reformat into "user:pwd"
				szUserPwd_New = saPwdParams[0]
						+ ':' + saPwdParams[1];
				// cleanup and go again
				sktResult.close();
				} else { // unexpected...
					throw new Exception("HSSL-RETCODE:-5");
				}
		} while (++cnt < 3);
				
		if(cnt == 3) // unspecified "unknown" error...
			throw new Exception("HSSL-RETCODE:-6");
		return null; // Never happen
	}
	/*************************************************************************
	 * get a key location via reflection...
	 * 
	 * @param kev the keyevent  
	 * @return 0 if the method is not available
	 */
	public static int getKeyLocation(KeyEvent kev) {
		int iRet = 0;
		
		try {
			// The Method is looked up once and cached. When it cannot be found or invoked, 0 is
			// returned.
			if (mGetKeyLocation == null)
				mGetKeyLocation = kev.getClass().getMethod("getKeyLocation", null);
			iRet = ((Integer)mGetKeyLocation.invoke(kev, null)).intValue();
		} catch (Exception e) {
		} 
		return iRet;
	}

	public static byte[] getLFile(String path, int frm, int sz) {
		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		return RuntimeBootstrap.readFileBytes(path, frm, sz);
	}
	
	// get a resource file as byte array
	/**
	 * Get a resource as a byte array.  If we are in webstart and the resource cannot
	 * 	be loaded, it is read from the local .jwscache directory; a loaded resource
	 * 	is copied there unless its directory is listed in JwsList.
	 * 
	 * @param c
	 * @param pname path to load - case sensitive
	 * @return byte[] containing resource
	 */
	public static byte[] getResourceAsByte(Class c, String pname) {
		byte buf[] = getResourceAsByteOriginal(c,pname);
		String cachePath = null;
		
		if (bJWS==true) {
			if (pname.startsWith("/"))
				pname = pname.substring(1);
			pname = pname.replace('/', File.separatorChar);
			// Under Web Start, a resource that cannot be loaded is read from the .jwscache copy
			// under m_OurHome, and one that loads is written there.
			if (buf==null) {
				cachePath = m_OurHome + File.separatorChar + ".jwscache" + File.separatorChar + pname;
				buf = getLFile(cachePath, 0, -1);
				if (buf==null)
					System.out.println("JWSCache get failed: "+pname);
			} else {
				// Put new file to jwscache (JavaWebstart)
				String szDirHob = "";
				if (pname.lastIndexOf(File.separatorChar)!=-1) 
					szDirHob = pname.substring(0, pname.lastIndexOf(File.separatorChar));
				
				// Hashtable.contains tests the values, so JwsList values are the directories that
				// are not copied. Both sides use File.separatorChar. For example,
				// "hob/images/a.gif" gives the directory "hob" + separator + "images".
				if (!JwsList.contains(szDirHob)) {
					cachePath = m_OurHome + File.separatorChar + ".jwscache" + File.separatorChar + pname;
					CHM.saveLFile(buf, cachePath, 0, -1);
				}
			}	
		}
		return buf;
	}
	
	
	private static byte[] getResourceAsByteOriginal(Class c, String pname) {
		InputStream is;
		ByteArrayOutputStream baos;
		byte arrResult[];
		byte[] buf = new byte[1024];
		int len;

		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		arrResult = null;
		is = getResourceAsStream(c, pname);
		
		if(is != null) // Open resource file
		{
			baos = null;
			do
			{
				len = 0;
				try {
					if ((len = is.read(buf)) < 0)
						break;
					
					//remove trailing zeroes when it's xml file
					if (pname.endsWith("xml")) len = RemoveZeros(buf, len);
					
					if (baos == null) baos = new ByteArrayOutputStream(is.available() + len);
					baos.write(buf, 0, len);
				} catch (EOFException e) {
					break;
				} catch (Exception e) {
					baos = null;
					break;
				}
			}while(len >= 0);

			try{
				is.close();
			}catch(IOException e){}
			if(baos != null)
				arrResult = baos.toByteArray();
		}
		return arrResult;
	}

	// get a resource file as stream
	/**
	 * Get a resource as a stream.  If not found by the class, try to get it
	 * 	relative to the applet code base.
	 * 
	 * @param c class to locate resource in
	 * @param pname path relative to locate resource (same directory if relative)
	 * @return stream containing the resource
	 */
	public static InputStream getResourceAsStream(Class c, String pname) {
		InputStream is;
		
		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		is = c.getResourceAsStream(pname);
		
		// try to resolve the resource using the code base
		if (is == null) {
			URL resource = getResourcePlus(c, pname);
			
			if (resource!=null) {
				try {
					is = resource.openStream();
				} catch(IOException e) {
				}
	      }
	   }
		return is;
	}

	/**
	 * @param resName name of resource to fetch
	 * @return load resource bundle
	 * @throws MissingResourceException
	 */
	public static ResourceBundle getResourceBundle(String resName) 
			throws MissingResourceException 
	{
		return getResourceBundle(resName, null);
	}
	/**
	 * tries to get a resource bundle by name with a suffix of the locale's language
	 * 	if not found, then tries to substitute the system default language, 
	 * 	should that fail substitute English.  If not found, then throw exception
	 * 
	 * @param resName FQN to resource bundle
	 * @return ResourceBundle (or throws exception)
	 * @throws MissingResourceException
	 */
	public static ResourceBundle getResourceBundle(String resName
			, Locale locale) 
	throws MissingResourceException 
	{
	    ResourceBundle resRc;
	    Class resClass;
	    String langSuffix;
	    
	    // has the table been allocated?
		if (resTable == null)
			resTable = new Hashtable();
		// see if we've already loaded the resources by this name
		if (locale==null)
			locale = HobContext.getLocale();
		langSuffix = new String(new StringBuffer("_").append(locale.getLanguage()));
		
		// Bundles are cached under the name plus "_" plus the language, for example "Res_de". A
		// substituted bundle is also stored under the requested key, so the fallback runs only
		// once per language.
		resRc = (ResourceBundle) resTable.get(resName+langSuffix);
		// we don't have so we'll try to fetch them
		if (resRc == null) {
			resClass = null;
			try {
				// The fallback goes from the requested language to the system default language,
				// then to English. Asking for English directly throws at once, which ends the
				// recursion.
				resClass = Class.forName(resName+langSuffix);
			} catch (ClassNotFoundException e) {
				// English is the last fallback, so throw exception
				if (locale.getLanguage().
						equals(Locale.ENGLISH.getLanguage())) {
					throw new MissingResourceException("Resources not found", resName, "");
				} else if (locale.getLanguage().equals(
					Locale.getDefault().getLanguage())) {
					resRc = getResourceBundle(resName, Locale.ENGLISH);
					System.out.println("Substituting "+resName+'_'+
						Locale.ENGLISH.getLanguage()+" for "+resName+langSuffix);
				} else {
					resRc = getResourceBundle(resName, 
							Locale.getDefault());
					System.out.println("Substituting "+resName+'_'+
							Locale.getDefault().getLanguage()+" for "+resName+langSuffix);
				}
			}
			if (resRc == null) {
				// try to instantiate the class (will generate the exception as well)
				try {
					resRc = (ResourceBundle) resClass.newInstance();
				} catch (Throwable ex) {
					throw new MissingResourceException("Corrupted resources", resName, "");
				}
			}
			// put the class into the table
			resTable.put(resName+langSuffix, resRc);
			System.out.println("Loaded resources "+resName+langSuffix+
					" ("+locale.getDisplayLanguage()+")");
		}
		return resRc;
	}

	// get dimension
	public final static Dimension getResourceDim(ResourceBundle rcRc, String id) {
		Dimension dim;

		try {
			dim = (Dimension) rcRc.getObject(id);
		} catch (Exception e) {
			dim = new Dimension(320, 240);
		}
		return dim;
	}

	// get a resource file as image
	public static Image getResourceImg(Class c, String pname) {
		byte[] ba;
		
		ba = getResourceAsByte(c, pname);
		if (ba != null) return Toolkit.getDefaultToolkit().createImage(ba);
		else return null;
	}
	public static URL getResourcePlus(Class cls, String rName) {
		// first try to resolve the resource using the class path
		URL resource = cls.getResource(rName);

		if (resource==null) {
			Applet a = ((Applet) HobContext.getFeature("applet"));
        	
			resource = getResourcePlus(cls,rName, 
        			((a==null)?null:a.getCodeBase()));
		}        			
		return resource;
	}	
	public static URL getResourcePlus(Class cls, String rName, URL cB) {
        // first try to resolve the resource using the class path
		URL resource = cls.getResource(rName);
		String s;
		
		// try to resolve the resource using codebase and path
        if (resource==null) {
            // relative vs. fully qualified resource name
            if (!rName.startsWith("/")) {
                // we must prepend the package name to the resource name; find the base
            	Class clazz;
            	
				// first find the base component type
				for (clazz = cls; clazz.isArray(); clazz = clazz.getComponentType())
					/*do nothing*/;

                // now get the class name
                s = clazz.getName();
                // see if we can get a package
                int i = s.lastIndexOf('.');
                // A relative name is prefixed with the package path of the class, after unwrapping
                // array types. For example, class a.b.C with "x.gif" gives "a/b/x.gif". A leading
                // "/" is simply dropped. The result is resolved against cB; with cB null, the
                // catch below returns null.
                if (i != -1) {
                    // prepend with package name
                    rName = s.substring(0,i).replace('.','/')+'/'+rName;
                }
            } else rName = rName.substring(1);
            // now attempt to resolve the resource using the code base
            try {
                resource = new URL(cB,rName);
            } catch (MalformedURLException e) {
            	resource = null;
            }
        }
        return resource;
	}

	/**
	 * get a resource string - if not available return an empty string
	 * 
	 * @param rsBd
	 * @param strId
	 * @return the string, or "" if not available
	 */
	public final static String getResourceString(ResourceBundle rsBd, String strId) {
		String result;

		// Any failure, including a null bundle or a missing key, gives "". The callers here rely
		// on this when the bundle could not be loaded.
		try {
			result = rsBd.getString(strId);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	* get a network socket
	*/
	// get a SSH socket
	public static Socket getSSHsock(Hashtable connectInfo) throws Throwable {
		Socket sock;

		// check if we have SSH enabled
		if (isCompAvail(512)) {
			// instantiate class if needed
			try{
				// Unlike the SSL path, a new SSH object is created on every call.
				Object sshObject = dynamicNewInstance("hob.ssh.Init",
						new Class[] { Component.class},
						new Object[] { connectInfo.get("comp") });
				sshConnect = sshObject.getClass().getMethod("connect",
						new Class [] { Hashtable.class});

				sock = (Socket) sshConnect.invoke(sshObject, new Object[] {connectInfo});
			} catch(InvocationTargetException ie) {
				System.out.println(ie.getTargetException());
				throw ie.getTargetException();
			} catch(ClassNotFoundException nc){
				throw new IOException("HSSH-RETCODE:-8071");
			}
		} else {
			throw new IOException("HSSL-RETCODE:-8070");
		}
		return sock;
	}
	/**
	* get a socket - result is an SSL connection
	*/
	public static Socket getSSLsock (Object chan, int port, Component comp) throws Throwable {
		Socket sock = null;

		// check if we have SSL enabled
		if (isCompAvail(16)) {
			// instantiate class if needed
			try {
				if (comp==null) comp = AHM.getNearestFrame(comp);

				// The SSL object and its method are created once and reused. The component passed
				// on the first call is the one it keeps. A null chan still sets them up but
				// returns null.
				if (SSLobj == null) {
					SSLobj = dynamicNewInstance("hob.comm.sec",
							new Class[]{Component.class},
						new Object[] { comp });
					sslConnect = SSLobj.getClass().getMethod("SSLConnect",	
							new Class [] { Object.class,
							int.class});
				}

				if (chan != null)
					sock = (Socket) sslConnect.invoke(SSLobj, new Object[] {chan, new Integer(port)});
			} catch(InvocationTargetException ie) {
				System.out.println(ie.getTargetException());
				Throwable te = ie.getTargetException();
				// A missing class inside the SSL code is reported as "HSSL-RETCODE:-4". Any other
				// target exception is rethrown unchanged.
				if ((te instanceof ClassNotFoundException) 
						||(te instanceof NoClassDefFoundError)) {
					throw new IOException("HSSL-RETCODE:-4");
				}
				throw ie.getTargetException();
			}
		} else {
			throw new IOException("HSSL-RETCODE:-2");
		}
		return sock;
	}
	/**
	 * These are only public fields that are not static, transient or final. serObjFlds applies the
	 * same filter when writing, so both directions see the same set of fields.
	 */
	private static Field getSerField(Class clazz, String name) throws NoSuchFieldException {
		Field fld = clazz.getField(name);
		int modifiers = fld.getModifiers();
		
		if (Modifier.isStatic(modifiers) ||Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers))
			throw new NoSuchFieldException("Not serializable "+ Modifier.toString(modifiers)+' '+name);
		return fld;
	}
    // read a system property with the needed privileges
	public static String getSysProp(String propname) {
		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		return System.getProperty(propname);
	}	
	public final static boolean isCompAvail(int mask) {
		Integer fctSet = (Integer)HobContext.getFeature("components");
		
		// if no component set is defined, then all are available
		if (fctSet == null) return true;
		return (fctSet.intValue() & mask) != 0;
	}	
	/**
	 * checks if the ctrl key is pressed (Windows only)
	 * 
	 * @param leftCtrl true to check the left, false to check the right ctrl key
	 * @return true if the key is pressed
	 */
	public static boolean isCtrlPressed(Class cl, boolean leftCtrl) {
		int vkey = leftCtrl ? 162 : 163; // Windows VK_LCONTROL / VK_RCONTROL
		boolean rval = false;
		
		// Currently we only support it under Windows
		if (osType == K.OS_WINDOWS) {
			try {
				Object hobjni = dynamicNewInstance("hob.comm.Hobjni", 
						new Class[] {String.class },
					new Object[] {m_OurHome});
				Method m = Class.forName("hob.comm.Hobjni").getMethod("getAsyncKeyState",
						new Class[] {int.class});
				Integer i = (Integer)m.invoke(hobjni, new Object [] { new Integer(vkey)});
				// A negative result counts as pressed. A null result or any failure counts as not
				// pressed.
				if (i == null || i.intValue() >= 0) {
					rval = false;
				}
				else
					rval = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return rval;
	}
	/**
	* little-endian read char
	*/
	public static char lendReadChar(char c) {
		// The char cast drops the bits shifted past 16, so 0x1234 becomes 0x3412.
		return (char)((c << 8) | ((c>>8) & 0xff));
	}
	/**
	* little-endian read int
	*/
	public static int lendReadInt(int i) {
		// Swaps the byte order. For example, 0x12345678 becomes 0x78563412. Applying it twice
		// returns the input.
		return ((i << 24)&0xff000000) |
				((i << 8) & 0xff0000) |
				((i >>> 8)& 0xff00) |
				((i >>> 24)&0xff);
	}
	/**
	* little-endian read long
	*/
	public static long lendReadLong(long l) {
		// The masks keep each shifted byte in its mirrored slot. For example, 0x0102030405060708L
		// becomes 0x0807060504030201L.
		return (l << 56) |
				(( l << 40) & 0xff000000000000L) |
				(( l << 24) & 0xff0000000000L) |
				(( l << 8) & 0xff00000000L) |
				(( l >>> 8) & 0xff000000L) |
				(( l >>> 24) & 0xff0000L) |
				(( l >>> 40) & 0xff00L) |
				(l >>> 56);
	}

	/**
	* little-endian write char
	*/
	public static int lendWriteChar(int c) {
		return ((c&0xff)<<8) | ((c>>>8) & 0xff);
	}
	/**
	* little-endian write int
	*/
	public static int lendWriteInt(int i) {
		return (i << 24) |
				((i << 8) & 0xff0000) |
				((i >>> 8)& 0xff00) |
				(i >>> 24);
	}
	/**
	* little-endian write long
	*/
	public static long lendWriteLong(long l) {
		return (l << 56) |
				(( l << 40) & 0xff000000000000L) |
				(( l << 24) & 0xff0000000000L) |
				(( l << 8) & 0xff00000000L) |
				(( l >>> 8) & 0xff000000L) |
				(( l >>> 24) & 0xff0000L) |
				(( l >>> 40) & 0xff00L) |
				(l >>> 56);
	}

	/**
	* load file compressed with pkzip format
	*/
	protected final static boolean loadCompressedFiles(byte[] zipArr, String strDest1, 
			String p_szDestPath, String p_szPermission) {
		ZipInputStream zis = null;
		ZipEntry zeItem;
		byte[] fbuf;
		int size;
		
		try {
			zis = new ZipInputStream(new BufferedInputStream(
					new ByteArrayInputStream(zipArr)));

			zeItem = null;
			while (true) {
				zeItem = zis.getNextEntry();
				if (zeItem == null) break;
				// saveLFile makes the folders of the files
				if (zeItem.isDirectory()) continue;
				
				// The entry is read to its end, as zips written by Java record no size (-1) before it.
				fbuf = zis.readAllBytes();
				size = fbuf.length;
				String filename= zeItem.getName();
				
				if ((filename == null)||(filename.length() == 0)) return(false);
				
				// Both paths are made canonical before comparing, so ".." segments in an entry
				// name cannot place the file outside p_szDestPath. Any such entry stops the whole
				// load with false.
				if (!isInsideDir(p_szDestPath, p_szDestPath + filename)) {
					System.err.println("Entry outside of destination: " + filename);
					return(false);
				}
				
	        	if(saveLFile(fbuf, p_szDestPath + filename, 0, size) == false){
	        		return(false);
	        	}
	        	// "-1" means no chmod. Otherwise the value is split on whitespace and run as chmod
	        	// with those arguments and the file path. For example, "755" runs chmod 755 on the
	        	// file. Failures to run it are only printed and do not fail the load.
	        	if(p_szPermission.equals("-1") == false){
					try{
						String[] perm = tokenize(p_szPermission, null);
						String[] cmd = new String[perm.length + 2];
						cmd[0] = "chmod";
						System.arraycopy(perm, 0, cmd, 1, perm.length);
						cmd[cmd.length - 1] = p_szDestPath + filename;
						Runtime.getRuntime().exec(cmd);
					}catch (Throwable e){
						e.printStackTrace();
					}
	        	}
			}
			return (true);
		} catch (Exception localException) {
			System.err.println(localException);
			return (false);
		} finally {
			try {
				if (zis != null) {
					zis.closeEntry();
					zis.close();
				}
			} catch (IOException localIOException2) {
			}
		}
	}
	
	private static boolean isInsideDir(String base, String path) throws IOException {
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		// The trailing separator keeps a sibling with a longer name from passing the prefix test.
		// For example, base "/a/b" must not accept "/a/bc/x".
		if (!b.endsWith(File.separator)) b += File.separator;
		return p.startsWith(b);
	}

	protected final static int loadFiles(Class cls, PropertyNode pn, int loadType) {
		Enumeration en;
		PropertyNode pn2;
    	String name, srcName, destName, classPath, permission;
		int fType;
		byte[] buf;
		String bSep = File.separatorChar + "";
		String strDest = m_OurHome + bSep;
		
		for (en = pn.enumNodes(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			pn2 = pn.getNode(name);
			srcName = "/" + pn2.readString("from", "");
			destName = null;
			permission = pn2.readString("chmod", "-1");
			// -1 is unknown
			fType = pn2.readInt("type", K.I_D_FILETYPE);
			
			// Type 0 copies a class file into the class path entry ending in java/classes/, but
			// only when vendor is 1 and loadType has bit 1 set. Type 2 unpacks a zip into
			// m_OurHome when bit 4 is set. Any other type is ignored.
			switch (fType) {
				case K.I_V_FILETYPE_CLASS: // Java Class ...
					if (vendor == K.VENDOR_NETSCAPE) {
						if ((loadType & K.I_V_LOAD_CLASS) != 0) {
							classPath = CHM.parseClassPath(
								"java" + bSep + "classes" + bSep);
							if (classPath == null) {
								return -1; // error, could not load base 
							}
							buf = getResourceAsByte(cls, srcName);
							if (buf == null) {
								loadNativeError(srcName);
								return -1; // error, load native classes
							} else {
								srcName = srcName.replace('/',File.separatorChar).substring(1);
								if (saveLFile(buf, classPath+srcName, 0, buf.length) == false) {
									return -1; // error, load native classes
								}
							}
						}
					}
					break;
				case K.I_V_FILETYPE_ZIP: // zipped files ..
					if ((loadType & K.I_V_LOAD_ZIP) != 0) {
						buf = getResourceAsByte(cls, srcName);
						if (buf == null) {
							loadNativeError(srcName);
							return -1;
						}
						if (loadCompressedFiles(buf, destName,strDest,permission) == false) {
							
							return -1;
						}
					}
					break;
			}
		}
		return 1;
	}
	/**
	* load and store native classes
	*/
	public final static int loadNative (Class cls, String productName, int loadType) {
		Enumeration en;
		byte[] oldPropArr;
		byte[] propArr;
		PropertyNode jpropRoot, jpropOS, jpropPt;
		String s, libPath, propFileName, prodnam;
		int oldLoadType;
		boolean bFound;
		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			} catch(Throwable e) {
			}
		}
		propArr = getResourceAsByte(cls, "/hob/props/" + productName + ".hxml");
		if (propArr == null) {
			loadNativeError("/hob/props/" + productName + ".hxml");
			return -1;
		} 
		libPath = m_OurHome + File.separatorChar;
		if (libPath == null) return -1;
		oldPropArr = getLFile( libPath + productName + ".hxml", 0, -1);

		jpropRoot = new PropertyNode(new String(propArr)); // new hxml file
		jpropOS = jpropRoot;
		jpropPt = new PropertyNode(oldPropArr != null ? new String(oldPropArr) : "");

		// get loadtype from property file
		oldLoadType = jpropPt.readInt("loadtype", 0);
		// If the stored props file has the same version and its loadtype holds every bit of the
		// requested one, the files are already in place and nothing is copied. A version change
		// drops the stored bits, so everything requested is loaded again.
		if (jpropPt.readInt("version", 0) == jpropRoot.readInt("version", 0)) {
			if ((oldLoadType & loadType) == loadType) {
				// loadtype is correct, properties are correct, 
				// do not load native files
				return 1;
			}
		} else {
			oldLoadType &= 0;
		}
		// get a pointer to os dependand properties
		if (osType != K.OS_WINDOWS) {
			prodnam = "OS"+osType;
			bFound = false;
			for (en = jpropRoot.enumNodes(); en.hasMoreElements();) {
				s = (String) en.nextElement();
				// Selected Platform
				if (jpropRoot.getNode(s).getName().equals(prodnam)) {
					// Found OS type..
					jpropOS = jpropRoot.getNode(s);
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				loadNativeError("/hob/props/" + productName + ".hxml"+ '-' + prodnam);
				return -1;
			}
		}
		
		if (loadFiles(cls, jpropOS, loadType) == -1) {
			return -1;
		}

		// combine with existing loadtype to reduce # of operations
		jpropRoot.writeInt("loadtype", oldLoadType | loadType, 0);
		propFileName = productName + ".hxml";
		propArr = jpropRoot.encode().getBytes();
		if (saveLFile(propArr, libPath + propFileName, 0, -1) == false) {
			return -1;
		}
		// The return codes are -1 on any failure, 1 when nothing had to be loaded, and 2 when
		// files were written and the props file was saved.
		return 2;
	}
	/**
	* report a load error
	*/
	protected final static void loadNativeError (String fname) {
		System.out.println("LoadNative - File \"" + fname + "\" cannot be accessed");
	}

	/**
	* this function formats a message string; on failure the unformatted
	*  string is returned
	*/	
	public final static String msgFormat(String sTS, Object[] oParams) {
		String msgSz;
		MessageFormat form;
		
		try {
			form = new MessageFormat(sTS);
			msgSz = form.format(oParams);
		} catch (Exception e) {
			// something has gone wrong, print message and return string
			msgSz = sTS;
            System.err.println("Error formatting string: "+e);
		}
		return msgSz;
	}
	public final static String msgFormat(ResourceBundle rcRc, 
			String strId, Object[] oParams) {
		
		return msgFormat(CHM.getResourceString(rcRc, strId), oParams);
	}

	/**
	* parse the classpath
	*/
	public final static String parseClassPath(String substr) {
      	String classpath, pathsep, filesep, paths[];
      	int i;

        classpath = CHM.getSysProp("java.class.path");
		pathsep = CHM.getSysProp("path.separator");
		filesep = CHM.getSysProp("file.separator");
		paths = tokenize(classpath, pathsep);

		for (i = 0; i < paths.length; i++) {
			if (!paths[i].endsWith(filesep)) paths[i] += filesep;
			// Entries are compared with a trailing separator added. For example,
			// "/opt/java/classes" matches "java/classes/" and is returned as "/opt/java/classes/".
			if (paths[i].endsWith(substr))
				return paths[i];
		}
		return null;
	}
	public static void removeHash(Properties props) {
		String key, value;
		
		for (Enumeration e = props.keys() ; e.hasMoreElements() ;) {
			key = (String)e.nextElement();
			value = props.getProperty(key);
			// This is the inverse of addHash. Only a leading '#' is removed, so values written
			// without one are left as they are.
			if (value.startsWith("#"))
				props.put(key, value.substring(1));
		}
	}
	// save file
	public static boolean saveLFile(byte[] arr,  String fname, int frm, int sz) {
		String path;
		File fi;
		FileOutputStream fs;

		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		try {
			// create needed directories...
			path = fname.substring(0, fname.lastIndexOf(File.separatorChar));
			fi = new File(path);
			if (!fi.exists()) fi.mkdirs();

			fs = new FileOutputStream(fname);
			// -1 = use entire file
			if (sz == -1 || frm + sz > arr.length) {
				sz = arr.length;
				frm = 0;
			}
			fs.write(arr, frm, sz);
			fs.close();
			return true;
		} catch (Exception e) {
			System.err.println("saveLFile failed: " + e);
			return (false);
		}
	}	
	public static void serFld(PropertyNode pn, String fname, Object fval, Object dval,
							Class fclass) 
			throws InvocationTargetException,IllegalAccessException {
		
		if (fclass==null && fval!=null) fclass = fval.getClass();
		// is it null?
		if (fval == null && fclass.isPrimitive() == false) {
			if (dval != null)
				pn.writeString("-" + fname, null, "-");
		// is the field a primitive or its wrapper?
		} else if (fclass.isPrimitive() 
			|| Integer.class.equals(fclass)
			|| Boolean.class.equals(fclass)) {
			// is the field an int or Integer?
			if (int.class.equals(fclass) 
				|| Integer.class.equals(fclass)) {
				int i = (dval == null) ? 0 : ((Number) dval).intValue();
				pn.writeInt(fname, ((Number) fval).intValue(), i);
			}
			// could be a boolean
			else if (boolean.class.equals(fclass) 
						|| Boolean.class.equals(fclass)) {
				boolean b = (dval == null) ? false : ((Boolean) dval).booleanValue();
				pn.writeBool(fname, ((Boolean) fval).booleanValue(), b);
			} else {
				throw new RuntimeException("Unsupported primitive type " + fclass.getName());
			}
		}
		// could be a string
		else if (String.class.equals(fclass)) {
			pn.writeString(fname, (String) fval, (String) dval);
		}
		else {
			// nested element assumed
			serObj(pn.getNode(fname), fval, dval, fclass);
		}
	}

    // Writes an object instance.
    private static void serObj(PropertyNode pn, Object cval, Object dval, Class fclass) 
    					throws InvocationTargetException, IllegalAccessException {
    	
        try{
        	Method m = fclass.getMethod("save", 
        					PropertyNode.class);
        	m.invoke(cval, pn);
        }catch(NoSuchMethodException e){
        	serObjFlds(pn, cval, dval, fclass);
        }
    }

    public static void serObjFlds(PropertyNode pn, Object cval, Object dval,
			Class fclass) throws IllegalAccessException, InvocationTargetException {
		String fname, className = null;
		Vector val;
		Object o;
		Field flds[];
		int i;
		Class elemClass;
		
		if (fclass == null) fclass = cval.getClass();
		// bypass Object
		if (Object.class.getName().equals(fclass.getName())) return;
		// The default instance comes from the no-argument constructor and supplies per-field
		// defaults to the PNode writers. If that fails, every field is written against a null
		// default.
		if (dval == null) {
			// try to see if we can create an object
			try {
				dval = fclass.newInstance();
			} catch (Exception e) {
				System.err.println("serObjFlds: Warning: Failed to create default for " + fclass);
			}
		}
		// handle vector as a special case
		if (Vector.class.equals(fclass)) {
			val = (Vector)cval;
			pn.writeInt("#", val.size(),0);
			
			className = String.class.getName();
			for (i = 0; i < val.size(); i++) {
				o = val.elementAt(i);
				fname = String.valueOf(i);
				
				// handle NULLS specially, marked by a "-" attribute
				if (o == null) {
					pn.writeString("-"+fname, null, "-");
				} else {
					elemClass = o.getClass();
					// The class name is written against the running default, which becomes the
					// class of element 0 after the first non-null element. deserObjFlds mirrors
					// this exactly.
					pn.writeString("."+fname, elemClass.getName(), className);
					// first element will be "default" on len!
					className = (i==0 ? elemClass.getName() : className);
					serFld(pn, fname, o, null, elemClass);
				}
			}
		} else {
			// not vector
			flds = fclass.getFields();
			for (i = 0; i < flds.length; ++i) {
				// only write out serializable fields...
				if (Modifier.isStatic(flds[i].getModifiers()) 
						|| Modifier.isTransient(flds[i].getModifiers()) 
						|| Modifier.isFinal(flds[i].getModifiers()))
					/* do nothing - not serialized */;
				else {
	                // write out the field value
	                serFld(pn, flds[i].getName(), flds[i].get(cval),
	                		(dval==null ? null : flds[i].get(dval)), flds[i].getType());
	            }
	        }
		}
	}

	// A method called serialize a Vector as an rectangular array of structures
	public static void serStrucVec(PropertyNode pn, Vector val, 
			Class[] fclass, String [] fname) 
			throws InvocationTargetException,IllegalAccessException {
		
		int i, row;
		PropertyNode pnElem = null;

		// initialize write column (one too many)
		i = fclass.length;
		// write out length of vector- by # of elements in the group of classes...
		pn.writeInt("#", (val.size()+fclass.length-1)/fclass.length,0);
		
		row = -1;
		// write the field value
		for (int vc = 0; vc < val.size(); ++vc) {
			if (i == fclass.length) {
				i = 0;
				pnElem = pn.getNode(Integer.toString(++row));
			} 

			serFld(pnElem, fname[i], val.elementAt(vc), null, fclass[i]);
			++i;
		}
	}

	/**
	 * serialize an object into a node
	 * 
	 * @param pn
	 * @param ob
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public static final void serial(PropertyNode pn, Object ob)
			throws InvocationTargetException, IllegalAccessException {

		// deserial reads the class name from "."
		pn.writeString(".", ob.getClass().getName(), null);
		serObj(pn, ob, null, ob.getClass());
	}

	// set the system parameters from the command line and the Java properties
	public final static void setSysParam(String args[], Applet applet){
		setSysParam(args, applet, "hob_jportal");
	}
	// set the system parameters from the command line and the Java properties
	public final static void setSysParam(String args[], Applet applet, String spoolName){
		int i;
		String userpath=null, str;
		
		if (javaVers != K.JDK2_1_x_x) {
			try{
				PrivilegeManager.enablePrivilege("TerminalEmulator");
				PrivilegeManager.enablePrivilege("Netcaster");
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
			}catch(Throwable e){}
		}
		
		if (applet==null && args != null && args.length>0) {
			for (i = 0; i < args.length; i++){
				// Each option's value follows its two-character prefix. "-s" needs at least 3
				// characters of value, "-p" and "-h" at least 2, and "-u", "-b" and "-g" at least
				// 1. Options are read only without an applet.
				if (args[i].startsWith("-s") && args[i].length() >= 5) {
					CHM.m_StartupFile = args[i].substring(2);
				}
				if (args[i].startsWith("-p") && args[i].length() >= 4) {
					CHM.m_InstallDir = args[i].substring(2);
					if (CHM.m_InstallDir.endsWith(File.separator) == false) {
						CHM.m_InstallDir += File.separator;
					}
				}
				if (args[i].startsWith("-h") && args[i].length() >= 4) {
					userpath = args[i].substring(2);
				}
				if (args[i].startsWith("-u") && args[i].length() >= 3) {
					CHM.m_CmdLineUsername = args[i].substring(2);
				}
				if (args[i].startsWith("-b") && args[i].length() >= 3) {
					CHM.m_CmdLineContext = args[i].substring(2);
				}
				if (args[i].startsWith("-g") && args[i].length() >= 3) {
					CHM.m_CmdLinePassword = args[i].substring(2);
				}
			}
		}

		try {
			// set the java vendor
			str = System.getProperty("java.vendor");
			if (str != null) {
				if (str.indexOf("Microsoft", 0) != -1)
					vendor = K.VENDOR_MICROSOFT;
				else if (str.indexOf("Netscape", 0) != -1)
					vendor = K.VENDOR_NETSCAPE;
			}
			// set the operating system
			str = System.getProperty("os.name").toUpperCase();
			if (str != null) {
				if (str.indexOf("WINDOWS") != -1) {
					osType = K.OS_WINDOWS; 
					// differentiate between types of windows
					if (str.indexOf("95") != -1)
						osSubType = K.OS_WINDOWS_95;
					else if (str.indexOf("98") != -1)
						osSubType = K.OS_WINDOWS_98;
					else if (str.indexOf("NT") != -1)
						osSubType = K.OS_WINDOWS_NT;
				}
				else if (str.indexOf("LINUX") != -1)
					osType = K.OS_LINUX;
				else if (str.indexOf("OS/2") != -1)
					osType = K.OS_2;
				else if (str.indexOf("MAC OS") != -1) {
					osType = K.OS_MAC;
					if (str.indexOf("X") != -1)
						osSubType = K.OS_MAC_OS_X;
					else
						osSubType = K.OS_MAC_OS_9;
				}
				else if (str.indexOf("SUN") != -1)
					osType = K.OS_SUN;
				else if (str.indexOf("SUNOS") != -1)
					osType = K.OS_SUN;
				else if (str.indexOf("SOLARIS") != -1)
					osType = K.OS_SOLARIS;
				else if (str.indexOf("AIX") != -1)
					osType = K.OS_AIX; // IBM AIX
				else if (str.indexOf("HP-UX") != -1)
					osType = K.OS_HP_UX;
			}
			// set the java version
			str = System.getProperty("java.version");
			if (str != null) {
				// Any version string containing "1.1" gives javaVers 0, and everything else gives
				// 1. Privilege requests across this class run only when javaVers is not 1.
				if (str.indexOf("1.1") != -1) javaVers = K.JDK_1_1_x;
				else {
					javaVers = K.JDK2_1_x_x;
					if (str.indexOf("1.4.1") != -1) javaSubVers = K.JDK2_1_4_1;
				}
			}
			// Java Web Start
			str = System.getProperty("javawebstart.version");
			if (str != null) {
				bJWS = true;
				JwsList = new Hashtable();
				JwsList.put("1", "hob" + File.separatorChar + "images");
				JwsList.put("2", "hob" + File.separatorChar + "fonts");
				JwsList.put("3", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_APL");
				JwsList.put("4", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Classic");
				JwsList.put("5", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Legacy");
				JwsList.put("6", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Terminal");
				JwsList.put("7", "hob" + File.separatorChar + "tab");
				JwsList.put("8", "hob" + File.separatorChar + "dlls");
			}
		}catch(SecurityException e){}

		try {
			// initialize user path from sys properties			
			if (userpath == null) {
				// default
					userpath = System.getProperty("user.home");
			} 

			if (applet != null) {
				// override for the potentially multi homed folks.
				str = applet.getParameter("userhome");
				if (str==null) { 
					if (vendor == K.VENDOR_MICROSOFT && (str = applet.getParameter("multihome"))!=null) {
						userpath = System.getProperty("user.dir");
						
						if (userpath.endsWith("Desktop"))
							userpath = userpath.substring(0, userpath.length() - 8);
					}
				} else {
					userpath = str;
				}
			}
		} catch(Exception e) {
			userpath = "C:\\";
		}

		// fix file separators
		if (!userpath.endsWith(File.separator)) 
			userpath += File.separator;
		
		// append this to the end if the spoolName is not null
		if (spoolName!=null) userpath +=  spoolName;
		
		// strip a trailing separator
		if (userpath.endsWith(File.separator)) 
			userpath = userpath.substring(0, userpath.length() - File.separator.length());
			
		m_OurHome = userpath;
		File spool = new File(m_OurHome);

		if (!spool.exists())
			if (!spool.mkdirs())
				System.out.println("JTERM: Home couldn't be created: "
						+ m_OurHome);
		System.out.println("User Home Directory = "
				+ m_OurHome);
	}
	
	public static Object shallowClone(Object o) throws CloneNotSupportedException {
       if (o == null)
            return null;
       try {
          // getMethod finds only a public clone. A class that inherits the protected Object.clone
          // ends up as CloneNotSupportedException.
          Method m = o.getClass().getMethod("clone", null);
           return m.invoke(o, null);
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getLocalizedMessage());
        }
    }

	/**
	* show a comm. error (enh: resource strings)
	*/
	public static void showCommError (int inc, String exid, Component sparent) {
		int idx;
		String key, msgTx = null;
		ResourceBundle res = null;
		String exTxt;

		if (sparent == null)
			sparent = AHM.getNearestFrame(sparent);

		try {
			res = CHM.getResourceBundle("hob.tools.res.ResTools");
		} catch (MissingResourceException e) {
			System.err.println(e.getLocalizedMessage());
		}
		// set code from exception id if passed
		if (exid!=null) {
			if (!exid.startsWith("HSSL-RET")) {
				key = "\u0270";
				msgTx= CHM.msgFormat(CHM.getResourceString(res, key), new Object[] { 
						exid });
				MessageDialog.messageBox(AHM.getNearestFrame(sparent), msgTx,
							K.ICN_ERROR | K.BTN_OK);
				return;
			}
			// The code is the text after the last '-'. For example, "HSSL-RETCODE:-5" gives 5. Any
			// other exid is shown as text in the message instead of a code.
			idx = exid.lastIndexOf('-');
			inc = Integer.parseInt(exid.substring(idx + 1, exid.length()));
		}
	
		key = "\u0271";
		msgTx = CHM.getResourceString(res, key) + Integer.toString(inc);

		if (sparent == null) System.out.println(msgTx);
		else {
			int btn=MessageDialog.messageBox(AHM.getNearestFrame(sparent),
					msgTx, K.ICN_ERROR | K.BTN_OK | K.BTN_HELP);
			// got help?
			if (btn==K.BTN_HELP) {
				// select doc by code range
				if (inc >= 4000 && inc <= 8000) {
					exTxt = "ErrorComm.html";
				} else {
					exTxt = "ErrorSSL.html";
				}
				key = exTxt;
				CHM.showDoc(CHM.getResourceBundle("hob.hlc.res.RcHlSet"), 
						 key, "HOBHelp", String.valueOf(inc));
			}
		}
	}	
	/**
	* display a help document using common framework
	*/
	public static final void showDoc(ResourceBundle rcRc, String docName) {
		showDoc(rcRc, docName, "HOBHelp", null, false);
	}
	/**
	 * show a tool docunent (page)
	 */
	public static void showDoc(ResourceBundle rcRc, String docName,
			String target, String anchor) {
		showDoc(rcRc, docName, target, anchor, false);
	}
	/**
	 * show a tool docunent (page)
	 * 
	 * @param rcRc - resource bundle of page locations
	 * @param docName - relative htm link of the page
	 */
	public static void showDoc (ResourceBundle rcRc, String docName,
		String target, String anchor, boolean snsDoc) {
		// try to get the document
		Applet applet = (Applet) HobContext.getFeature("applet");
		String resStr = CHM.getResourceString(rcRc, 
				(snsDoc ? "SHRHELPBASE" : "HELPBASE")) + docName;

		// Without an applet, the page is opened from the "www" folder under m_InstallDir, and
		// anchor and target are not used. With an applet, the URL is resolved against the document
		// base.
		if (applet == null) {
			try {
				String exe = "www/" + resStr;
				exe = exe.replace('/', File.separatorChar);		
				dynamicNewInstance(				 
						"hob.tools.jpkey.DefaultBrowser",
						new Class[] {String.class },
						new Object[] {m_InstallDir + exe});
			} catch (Throwable e) {
				System.err.println("Browser launcher exception : " + e);
			}
			return;
		}
		try {
			if (anchor != null) resStr += '#'+anchor;
			
			applet.getAppletContext().showDocument(
					new URL(applet.getDocumentBase(),resStr), target);
			
		} catch (MalformedURLException e) {
		    System.err.println("Error showing document "+e);
		}
		
	}
	public static final void showDoc (ResourceBundle rcRc, String docName, boolean snshlp) {
		showDoc(rcRc, docName, "HOBHelp", null, snshlp);
	}
	public static final void showDocument(ResourceBundle rcRc,
			String resId) {
		showDocument(rcRc, resId, "_blank");
	}

	public static void showDocument(ResourceBundle rcRc,
			String resId, String target) {
		Applet applet = (Applet) HobContext.getFeature("applet");

		if (applet == null) return;

		try {
			String resStr = CHM.getResourceString(rcRc, "HELPBASE")
					+ CHM.getResourceString(rcRc, resId);
			applet.getAppletContext().showDocument(
					new URL(applet.getDocumentBase(), resStr), target);

		} catch (MalformedURLException e) {
		    System.err.println("Error showing document "+e);
		}

	}

	/**
	* front end for exception handler
	*/
	public static int showException (int excID, Exception e, int code, String msg) {
		String showStr = "HOB-EA: 0x"+Integer.toHexString(excID)+" - 0x"+Integer.toHexString(code);

		if (msg != null) System.out.println(msg);
		System.out.println(showStr);

		// full debug dump (get exception details)
		if (e != null) {
			System.out.println("HOB-EA: "+e.toString());
			e.printStackTrace();
			if (e instanceof InvocationTargetException) {
				Throwable e2 =
					((InvocationTargetException)e).getTargetException();
				System.out.println("TargetException: "+e2.toString());
				e2.printStackTrace();
			}
		}
		return excID;
	}

	public static void sort(String[] strings, Locale loc) {
		sort(strings, loc, Collator.TERTIARY);
	}
	public static void sort(String[] strings, Locale loc, int strength) {
		CollationKey cKeys[];
		int i,len;

		if (loc==null)
			loc = HobContext.getLocale();
		Collator col = Collator.getInstance(loc); /* Collator */
		
		col.setStrength(strength);
		cKeys = new CollationKey[len = strings.length];
 
		for (i = 0; i < len; i++) 
			cKeys[i] = col.getCollationKey(strings[i]);
			
		sort(cKeys);

		for (i = 0; i < len; i++)
			strings[i] = cKeys[i].getSourceString();
	}

	protected final static void sort(CollationKey cKeys[]) {
		CollationKey obj;
		boolean flip;
		int x,y,s, i;

		i = 0;
		s = i;
		x = (cKeys.length) -1;  // This is the end of the array
		do {
			flip = false;

			// This is a bubble sort. Each pass moves the largest remaining key to the end, so the
			// inner bound shrinks by one. It stops after a pass with no swap; an empty array makes
			// no pass.
			for (y=s; y<x-i; y++) {
				if (cKeys[y].compareTo(cKeys[y+1])>0) {
					obj = cKeys[y];
					cKeys[y] = cKeys[y+1];
					cKeys[y+1] = obj;
					flip = true;
				}
			}
			i++;
		// speed it up a little bit (if never flipped, then done...
		} while(flip);
	}

	public static String[] tokenize(String st, String delim) {
		Vector vt = new Vector();
		StringTokenizer tk;
		String tks[];

		// A null delimiter splits on whitespace.
		if (delim == null) tk = new StringTokenizer(st);
		else tk = new StringTokenizer(st, delim);
		 
		while (tk.hasMoreTokens()) vt.addElement(tk.nextToken());
		 
		tks = new String[vt.size()];
		vt.copyInto(tks);
		 
		return tks;
	}
}
