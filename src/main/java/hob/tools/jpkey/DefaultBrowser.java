/*
 * Opens a URL or local file in an external browser, choosing the method once per JVM. A static
 * initializer reads os.name and sets jvm to a platform code. On Mac OS it also checks mrj.version
 * and loads MRJ classes by reflection, and any failure clears loadedWithoutErrors, so every later
 * openURL call throws an IOException. openURL then runs start through cmd.exe or command.com on
 * Windows, calls MRJFileUtils.openURL on Mac, or starts mozilla elsewhere, and keeps any started
 * process in m_BrowserProcess. The constructors wrap openURL and report failure by printing it or
 * through an int array.
 */
package hob.tools.jpkey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultBrowser 
{
	/**
	 * Last process started by openURL. It is overwritten on each launch and not set on the MRJ
	 * paths.
	 */
	public static Process m_BrowserProcess=null;
    /**
     * Platform code: -1 for other systems, 2 for Windows through cmd.exe, 3 for Windows through
     * command.com, or an MRJ_ constant.
     */
    public static int jvm;
    /**
     * Cached by locateBrowser. It is used as the program to run only for codes -1, 2 and 3.
     */
    private static Object browser;  // the default browser's name. 
    private static boolean loadedWithoutErrors = true;
    /**
     * Reason for a setup failure, put into the IOException that openURL throws.
     */
    private static String errorMessage;
    private static String osName;
    
    private static Object linkage;

    private static Class mrjFileUtilsClass;
    private static final int MRJ_2_2 = 1;
    private static final int MRJ_3_0 = 5;
    private static final int MRJ_3_1 = 6;
	
	private static Method MethodOpenURL;
	static 
	{
        osName = System.getProperty("os.name");
        if (osName.startsWith("Mac OS")) 
        {
	    	String versionStr = System.getProperty("mrj.version");
	    	// The first three characters of mrj.version are parsed, e.g. "3.1.2" gives 3.1. Only
	    	// 3.1 or higher is accepted; without mrj.version the version is invalid.
	    	String javaVersion = versionStr == null ? "" : versionStr.substring(0,3);
	    	try 
	    	{
        	    double version;
	            version = Double.valueOf(javaVersion).doubleValue();
		        if (version >= 3.1) 
                {
		            jvm = MRJ_3_1;
		        } 
                else 
                {
		            loadedWithoutErrors = false;
		            errorMessage = "Unsupported MRJ version: "+version;
		        }
		    } 
            catch (NumberFormatException nfe) 
            {
		        loadedWithoutErrors = false;
		        errorMessage = "Invalid MRJ version: "+versionStr;
		    }

       	} 
        else if (osName.startsWith("Windows")) 
        {
		    // Names containing a 9, such as Windows 95 or Windows 98, and Windows Me get 3.
		    // Windows XP has no 9 and gets 2.
		    if (osName.indexOf("9") != -1) 
            {
                jvm = 3;
	        } 
            else 
            {
		        jvm = 2;
            }
    		if (osName.indexOf("Windows Me") != -1) 
            {
                jvm = 3;
            }
        } 
        else 
        {
	        jvm = -1;
        }

	    // Runs only when the version check passed. Its result replaces the flag, so a reflection
	    // failure also makes openURL throw.
	    if (loadedWithoutErrors) 
        {
	        loadedWithoutErrors = loadClasses();
		}
	} 

	public DefaultBrowser(String url) 
    {
		try
		{
			openURL(url);
		}
		catch(Exception e)
		{
			System.out.println("DefaultBrowser-Exception: " + e);
		}
    }

	// return 0 if url file was not found or other errors occur
	public DefaultBrowser(String url, int [] iRet) 
    {
		// iRet must have at least one element: 0 means nothing was opened, 1 means openURL
		// returned without an exception.
		if((url==null)||(url.length()==0))
		{
			iRet[0]=0;
			return;
		}		
		iRet[0]=1;
		// A URL whose first four characters are http, in any case, is passed on unchecked.
		// Anything else must be an existing file, and a relative path is resolved against the
		// working directory.
		if((url.regionMatches(true,0,"http",0,4)==false)&&
		   (new File(url).exists()==false))
		{
			iRet[0]=0;				
			System.out.println("Url not found: " + url);	
			return;
		}
		try
		{
			openURL(url);
		}
		catch(Exception e)
		{
			iRet[0]=0;				
			System.out.println("DefaultBrowser-Exception: " + e);
		}
    }

	/**
	 * Returns false with errorMessage set if the MRJ class, method or constructor cannot be
	 * obtained; other codes need nothing and return true.
	 */
	private static boolean loadClasses() {

	    switch (jvm) {
		case MRJ_2_2:
		case MRJ_3_1:
		try {
		    mrjFileUtilsClass = Class.forName("com.apple.mrj.MRJFileUtils");
            MethodOpenURL = mrjFileUtilsClass.getDeclaredMethod("openURL",new Class[] { String.class });
		} catch (ClassNotFoundException cnfe) {
		    errorMessage = cnfe.getMessage();
		    return false;
		} catch (NoSuchMethodException nsme) {
		    errorMessage = nsme.getMessage();
		    return false;
		} catch (Throwable t) {
		    errorMessage = t.getMessage();
		    return false;
		}
		break;
	    case MRJ_3_0:
		try {
		    // Creates a Linker for this class by reflection and keeps the instance in linkage.
		    linkage = Class.forName("com.apple.mrj.jdirect.Linker").getConstructor(new Class[] { Class.class }).newInstance(new Object[] { DefaultBrowser.class });
		} catch (ClassNotFoundException cnfe) {
                    errorMessage = cnfe.getMessage();
		    return false;
		} catch (NoSuchMethodException nsme) {
		    errorMessage = nsme.getMessage();		    
		    return false;
		} catch (InvocationTargetException ite) {
		    errorMessage = ite.getMessage();		    
		    return false;
		} catch (InstantiationException ie) {
		    errorMessage = ie.getMessage();		    
		    return false;
		} catch (IllegalAccessException iae) {
		    errorMessage = iae.getMessage();		    
		    return false;
		} catch (Throwable t) {
		    errorMessage = t.getMessage();		    
		    return false;
		}
		break;
	    default:
		break;
	    }

	    return true;
	}
    
    private static Object locateBrowser() 
    {
        // The value is computed once and then reused, since the switch gives every code a value.
        if (browser != null)
        {
            return browser;
        }
        switch (jvm) 
        {
            case MRJ_2_2:
            case MRJ_3_1:
                browser = "MRJFileUtils.openURL()";
                break;
            case 2:
                browser = "cmd.exe";
                break;
            case 3:
                browser = "command.com";
                break;
            case MRJ_3_0:
                browser = "JDirect Invocation";
                break;
            default:
                browser = "mozilla";
        }
        return browser;
    }
    
    
    public static void openURL(String url) throws IOException 
    {

	if (!loadedWithoutErrors) 
	{
	    throw new IOException("Exception in finding browser: "+errorMessage);
	}

	Object browser = locateBrowser();
	if (browser == null) 
	{
	    throw new IOException("Exception in finding browser: "+errorMessage);
	}

	switch (jvm) {
	    case -1:
		// Code to call netscape or other browser goes in here   
		try
		{
			System.out.println("Browser: " + browser + " url: " + url);
			// Starts mozilla with the URL as its argument. If exec throws, netscape is tried
			// instead, and a failure there propagates as an IOException.
			m_BrowserProcess =  Runtime.getRuntime().exec(new String[] {(String) browser,url});
				
		}
		catch(Exception e)
		{
			System.out.println("netscape-Call:" + url);
			m_BrowserProcess = Runtime.getRuntime().exec(new String[] {"netscape",url});
		}
	    break;
	    case MRJ_3_0:
		int[] refNum = new int[1];
		// ICStart fills refNum[0] and returns 0 on success. The whole URL byte range, 0 to its
		// length, goes to ICLaunchURL, and ICStop is reached only when the launch returns 0.
		int result = ICStart(refNum, 0);
		if (result == 0) 
		{
		    byte[] urlBytes = url.getBytes();
		    int[] start = new int[] { 0 } ;
		    int[] ending = new int[] { urlBytes.length };
		    result = ICLaunchURL(refNum[0], new byte[1], urlBytes, urlBytes.length, start, ending);
		    if (result == 0) 
		    {
			ICStop(refNum);
		    } 
		    else 
		    {
//throw an exception if we can't launch the URL
			throw new IOException("Unable to launch URL: "+result);
		    }
		} 
		else 
		{
		    throw new IOException("Unable to create an Internet Config instance: "+result);
		}
	    break;
	    case 2:
		// The URL is quoted so spaces survive, and "dummy" fills the window-title argument of
		// start, which would otherwise take the quoted URL as the title. For example, C:\docs\a
		// b.html gives cmd.exe /c start "dummy" "C:\docs\a b.html".
		if (!url.startsWith("\"")) url = "\"" +url;
		if (!url.endsWith("\"")) url = url + "\"";
		m_BrowserProcess = Runtime.getRuntime().exec(new String[] {(String) browser, "/c", "start", "\"dummy\"", url});
		break;
	    case 3:
		if (!url.startsWith("\"")) url="\""+url;
		if (!url.endsWith("\"")) url=url+"\"";
		// Same quoting as above, but command.com's start gets no title argument.
		m_BrowserProcess= Runtime.getRuntime().exec(new String[] {(String) browser, "/c","start" , url});
		break;

	    case MRJ_2_2:
	    case MRJ_3_1:
		// Use MRJFileUtils.openURL() via reflection
		try {
		    // openURL is static, so the receiver is null. A failure is printed and thrown on.
		    MethodOpenURL.invoke(null,new Object[] { url });
		} catch (Exception e) {
		    System.out.println("Exception while calling MRJFileUtils.openURL: " +e);
		    throw new IOException("Unable to launch URL: "+e);
		}
	break;
	default:
		{
			// Codes without their own case start mozilla directly, with no fallback.
			System.out.println("mozilla-Call:" + url);
			m_BrowserProcess = Runtime.getRuntime().exec(new String[] {"mozilla",url});
		}
	}
    }
	// -------------------------------------------
    private static native int ICStart(int[] refNum, int pid);
    private static native int ICStop(int[] refNum);
    private static native int ICLaunchURL(int refNum,
					  byte[] hint,
					  byte[] url,
					  int urlLength,
					  int[] start,
					  int[] ending);
}
