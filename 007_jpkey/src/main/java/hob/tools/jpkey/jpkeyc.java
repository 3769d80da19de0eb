package hob.tools.jpkey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/** 
 * Kommandozeilenparameter:
 * -a          Installationspfad
 * -b          Produktname
 * -c          Name der Release-Datei
 * -d          Release
 * -r          Revision
 * -s          Installationsnummer
 * -k          CD-Key
 * -t          Tryout-Komponenten
 * -v          Parameter anzeigen
 */
public class jpkeyc
{
 /**
  * Defaults of "" keep the length checks below free of null; paraRevision stays null unless -r is
  * given.
  */
 public String paraAppPath = "";
 public String paraProductName = "";
 public String paraFnRel = "";
 public String paraRelease = "";
 public String paraRevision;
 public String paraSerial = "";
 public String paraCDKey = ""; 
 /**
  * Stays 0 when -t is absent.
  */
 public int paraTryoutComponents;

 private String[] sCurrentPK;
 private String sFileSeparator;
 private char cFileSeparator;
 private ResourceBundle res;
 private String sRes;
 private boolean bViewParameter = false;

 private JTrelC pJTrel;
 
  /**
   * US locale, so "." is always the decimal separator when the serial is parsed.
   */
  NumberFormat nf = NumberFormat.getInstance(Locale.US);

 static final int INSTPATH  = 0;
 static final int PNAME     = 1;
 static final int RELFILE   = 2;
 static final int RELEASE   = 3;
 static final int SERIALNO  = 4;
 static final int CDKEY     = 5; 
 static final int REVISION  = 6; 
 static final int TRYOUT_COMPONENT = 7;

 /**
  * Kommandozeile übernehmen.
  * Argumente ohne Kennzeichen werden an den vorherigen Parameter angehängt.
  */
   void ReadParameter( String args[] ) {
     // Arguments before any flag are appended to the install path.
     int iPara = INSTPATH;
     int iOldPara;
     int iEqualPos;
     String sNewPara;
   
      try {
        for( int i=0; i<args.length;i++){
          sNewPara = args[i];
          iOldPara = iPara;
          
          // A flag is found anywhere in the argument, and the first match in this order wins. -v
          // sets a switch but keeps the current target.
          iEqualPos = sNewPara.indexOf("-a");
          if (iEqualPos >= 0)
              iPara = INSTPATH;
          else
          {
          	iEqualPos = sNewPara.indexOf("-b");
          	if (iEqualPos >= 0)
              iPara = PNAME;
            else
            {
          		iEqualPos = sNewPara.indexOf("-c");
	          	if (iEqualPos >= 0)
		            iPara = RELFILE;
		        else
		        {
          			iEqualPos = sNewPara.indexOf("-d");
		          	if (iEqualPos >= 0)
			            iPara = RELEASE;
			        else
			        {
          				iEqualPos = sNewPara.indexOf("-r");
			          	if (iEqualPos >= 0)
				            iPara = REVISION;
				        else
				        {
          					iEqualPos = sNewPara.indexOf("-s");
				          	if (iEqualPos >= 0)
					            iPara = SERIALNO;
					        else
					        {
          						iEqualPos = sNewPara.indexOf("-k");
					          	if (iEqualPos >= 0)
						            iPara = CDKEY;
						        else
						        {
          							iEqualPos = sNewPara.indexOf("-v");
					          		if (iEqualPos >= 0)
					          		{
        								bViewParameter = true;
						            }
						            else
						            {
          								iEqualPos = sNewPara.indexOf("-t");
						          		if (iEqualPos >= 0)
							            	iPara = TRYOUT_COMPONENT;
							        }
						        }
					        }
				        }
			        }
		        }
		      }
          }

          // A flag not at the start counts only after a space: in "C:\my-app", "-a" follows 'y',
          // so the whole argument goes to the previous parameter.
          if( ( iEqualPos>0 ) && (sNewPara.charAt(iEqualPos-1)!=' '))
          {
            iEqualPos = -1;	// kein Parameterkennzeichen
            iPara = iOldPara;
          }
          // Drops the flag and everything before it: "-aC:\x" gives "C:\x", and "-a" alone gives
          // "", so the next argument supplies the value.
          if( iEqualPos >= 0 ) sNewPara = sNewPara.substring( iEqualPos + 2);
          
          switch (iPara) {
            case INSTPATH:
            		// A space is inserted only once the field holds more than one char, so
            		// "C:\Program" "Files" rejoins as "C:\Program Files".
            		if(paraAppPath.length()>1) paraAppPath = paraAppPath + " ";
            		paraAppPath = paraAppPath + sNewPara;
                    break;
            case PNAME:
             		if(paraProductName.length()>1) paraProductName += " ";
            		paraProductName += sNewPara;
                    break;
            case RELFILE:
            		if(paraFnRel.length()>1) paraFnRel += " ";
            		paraFnRel += sNewPara;
                    break;
            case RELEASE:
            		if(paraRelease.length()>1) paraRelease +=  " ";
            		paraRelease += sNewPara;
                    break;
            case SERIALNO:
            		if(paraSerial.length()>1) paraSerial +=  " ";
            		paraSerial += sNewPara;
                    break;
            case CDKEY:
            		if(paraCDKey.length()>1) paraCDKey += " ";
            		paraCDKey += sNewPara;
                    break;
            case REVISION:
            		// Revision is replaced, not appended.
            		paraRevision = sNewPara;
                    break;
            case TRYOUT_COMPONENT:
            		// Non-numeric text throws NumberFormatException, which is caught below and
            		// ends parsing.
            		paraTryoutComponents = Integer.parseInt(sNewPara);
                    break;
          }
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
      		// Any exception stops the loop; values parsed so far are kept.
      		System.out.println("Commandline : " + e);
      }
      catch (RuntimeException e) {
      		System.out.println("Commandline : " + e);
      }
      catch (Exception e) {
      		System.out.println("Commandline : " + e);
      }
      
  	  // A serial of the form "serial-key" is split at the last hyphen and overrides -k: "1234 -
  	  // ABCD" gives serial "1234" and key "ABCD". A hyphen at index 0 is not split.
  	  iEqualPos = paraSerial.lastIndexOf("-");
      if (iEqualPos > 0) 
      {
      	paraCDKey = paraSerial.substring(iEqualPos+1);
      	paraCDKey = paraCDKey.trim();
      	paraSerial = paraSerial.substring(0,iEqualPos);
      	paraSerial = paraSerial.trim();
      }   

      if (bViewParameter)
      {
		System.out.println("paraAppPath : " + paraAppPath);
		System.out.println("paraFnRel : " + paraFnRel);
      	System.out.println("paraSerial : " + paraSerial);
      	System.out.println("paraCDKey : " + paraCDKey);
      	System.out.println("paraRelease : " + paraRelease);
      	System.out.println("paraComponent : " + paraTryoutComponents);
      }
   }

   /**
    * Den Keyword %PRODUCT% mit dem eigentlichen Produktnamen ersetzen.
    * @param sText Text, der Keywords enthält
    */
   String SubstituteKeyword( String sText)
   {
   	  String sKeyword;
   	  String sNewText;
   	  String sProduct ;
   	  String sLeft ;
   	  String sRight ;
   	  int iPos = -1;
   	  boolean bSubstitute = true;
   	  
   	  sLeft="";
   	  sRight="";
   	  sNewText="";
   	  
   	  sProduct = paraProductName;
   	  sKeyword = "%PRODUCT%";
   	  sNewText = sText;
   	  
   	  // Each pass replaces the first remaining %PRODUCT%; the loop ends when none is left.
   	  while (bSubstitute)
   	  {
   	  	sProduct = paraProductName;
   	  	iPos = sNewText.indexOf(sKeyword);
   	  	if (iPos < 0)
   	  	{
   	  		sProduct = "";
   	  	}
   	  	
   	  	if (iPos > -1)
   	  	{
   	  		bSubstitute = true;
   	  		sLeft = sNewText.substring(0,iPos);
   	  		sRight = sNewText.substring(iPos+sKeyword.length(),sNewText.length());
   	  		sNewText = sLeft + sProduct + sRight;
   	  	}
   	  	else
   	  		bSubstitute = false;
   	  }
   	  return sNewText;
   }
   
   /**
    * Liefert den eigentlichen Pfad der Release-Datei.
    * @return Vollständiger Pfad mit Dateinamen, null wenn die Datei nicht existiert
    */
   String getRelFile()
   {
   	  File fRel;
   	  String sPath = ""; 
   	  String sAppPath = paraAppPath;

   	  // A separator is added only when missing; an empty path leaves the file name relative to the
   	  // working directory.
   	  if (sAppPath.length() > 0)
   	  {
   	  	// Needs sFileSeparator, which writeProductKey sets before calling.
   	  	if (sAppPath.charAt(sAppPath.length()-1) != sFileSeparator.charAt(0)) 
   	  		sAppPath = sAppPath + sFileSeparator;
   	  }

   	  sPath = sAppPath + paraFnRel;
   	  fRel = new File(sPath);
   	  
   	  // null means the release file does not exist.
   	  if (fRel.exists() == false || sPath.indexOf(paraFnRel,0) < 0)
   	  	sPath = null;
   	  
   	  return sPath;
   }
   
   /**
    * Gewählte Produktschlüssel für eine Produkt-ID aus hobpk.dat lesen
    * @return Seriennummer an Position 0, CDKey an Position 1
    */
   private String[] getStoredProductKey(int ID)
   {
   	  String sCDKey = "";
   	  String[] sRet = new String[2];
   	  sRet[0] = "";
   	  sRet[1] = "";
   	  String sFileSeparator;
   	  
	  Properties pSettings = new Properties();
	  
	  sFileSeparator = System.getProperty("file.separator");
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";

      // A missing or unreadable hobpk.dat yields two empty strings, which the caller reads as "no
      // stored key". Entries are "<ID>_Serial" and "<ID>_Key".
      try 
      {
         pSettings.load(new FileInputStream(sProperty));

		 String sKeyID = String.valueOf(ID);
		 
		 sRet[0] = pSettings.getProperty(sKeyID+"_Serial","");
		 sRet[1] = pSettings.getProperty(sKeyID+"_Key","");

	  } catch(IOException e) {
	  }
	  return sRet;
   }
   
   /**
    * Aufruf
    */
   public static void main( String[] args )
   {
		// Parameters must be read first; writeProductKey works only from the para fields.
		jpkeyc aJProductKey = new jpkeyc();
		aJProductKey.ReadParameter(args);
		
		aJProductKey.writeProductKey();
   }

   /**
    * Save the application path in store
    * home-dir/hobpk.dat
    */
   private void putAppPathToStore(int ID)
   {
      String sFileSeparator;
   	  sFileSeparator = System.getProperty("file.separator");
   	  Properties pSettings = new Properties();
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";
   	  
   	  try 
   	  {
   	     // Loading first keeps the other IDs' entries when the file is rewritten; a missing file
   	     // starts empty.
   	     pSettings.load(new FileInputStream(sProperty));
   	  } catch(IOException e) {
      }

	  String sKeyID = String.valueOf(ID);
   	  
   	  String sAppPath = paraAppPath;
   	  int iPos = sAppPath.indexOf("www");
   	  // "C:\hob\www" has www at 7, so "C:\hob" is stored. www at index 3 or lower is kept.
   	  if (iPos > 3) // keep only the part before the www directory
   	  {
   	  	sAppPath = sAppPath.substring(0,iPos-1);
   	  	
   	  }
	  pSettings.put(sKeyID+"_AppPath",sAppPath);

	  try 
	  {
	     pSettings.save(new FileOutputStream(sProperty), "PK settings");
	  } catch(IOException e) {
        	System.out.println("cannot save properties."+sProperty+" Exception:"+e);
      }
	 }

   /**
    * Save the selected product key to the store
    * home-dir/hobpk.dat
    */
   private void putProductKeyToStore(int ID, String[] sPK)
   {
   	  String sFileSeparator;
   	  sFileSeparator = System.getProperty("file.separator");
   	  Properties pSettings = new Properties();
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";
   	  
   	  try {
   	     pSettings.load(new FileInputStream(sProperty));
   	  } catch(IOException e) {
      }
   	  
	  String sKeyID = String.valueOf(ID);
   	  
	  // Both entries must be non-null, since Properties rejects null values.
	  pSettings.put(sKeyID+"_Serial",sPK[0]);
	  pSettings.put(sKeyID+"_Key",sPK[1]);
      try 
      {
	     pSettings.save(new FileOutputStream(sProperty), "PK settings");
      } catch(IOException e) {
      }
	 }

   /**
    * Lizenzdaten ermitteln und Produktschlüssel in jtrel.dat schreiben. 
    * Je nach Lizenzdaten wird:
    * a) ohne Produktschlüssel der in hobpk.dat gespeicherte Pk neu geschrieben
    *    oder ein neuer Tryoutschlüssel erzeugt
    * b) ungültiger oder nicht passender Pk abgewiesen
    * c) gültiger Pk geschrieben
    */
   private void writeProductKey()
   {
   	  String sProductKey = "";
   	  String seRES = "";
   	  String sCDKey = "";
   	  String sProduct = "";
   	  String sRelease = "";
      
      sCurrentPK = new String[2];

      // Resolved for the default locale, with JProductKeyResource as fallback.
      res = ResourceBundle.getBundle("hob.tools.jpkey.JProductKeyResource");

   	  // Must be set before getRelFile is called.
   	  sFileSeparator = System.getProperty("file.separator");
   	  cFileSeparator = sFileSeparator.charAt(0);

	  // Names shorter than three chars are replaced by defaults.
	  if(paraFnRel.length()<3)
		paraFnRel = "jtrel.dat";
	  if(paraProductName.length()<3)
		paraProductName = "Software";
   	 
	  String sFnRel = getRelFile();
	  
	  // Without the release file nothing is written or stored.
	  if(sFnRel==null) {
		sRes = res.getString("JTREL_DIR");
		sRes = SubstituteKeyword(sRes);
		System.out.println(sRes+" : "+paraAppPath+"/"+paraFnRel);
		return;
	  }
	  
      pJTrel = new JTrelC(sFnRel);

      String sProduktID = paraSerial;
      String sCDR = paraCDKey.toUpperCase();
      sRelease = paraRelease;

      if(sRelease != null) sRelease = sRelease.trim();
      else              sRelease = "";
          
	  boolean bWritten = false;
	  int iSerial = 0;
	  double dSerial;
      try {
      	// An unparsable serial counts as 0, so with an empty key it takes the tryout route. parse
      	// reads a leading number: "123abc" gives 123.
      	dSerial = nf.parse(sProduktID).doubleValue();
      } 
      catch( ParseException e ) {
		  dSerial = 0;
      }
      
      // empty product key is ok for tryout...
      if (dSerial == 0 && sCDR.length() == 0)
      {
      	// The release is written only if longer than five chars.
      	if (sRelease.length() > 5)
      		pJTrel.WriteRelease(sRelease,paraRevision);
		// Stored keys are indexed by the product ID from the release file, not by the serial
		// argument.
		iSerial = pJTrel.getProductID();
      	sCurrentPK = getStoredProductKey(iSerial);
        // An empty stored serial means no entry, so a new tryout key is built; otherwise the
        // stored key is written again.
        if (sCurrentPK[0].length()==0)
        {
	      	// Kein Eintrag gefunden -> Tryout Version
    	  	sCDKey = pJTrel.BuildTryoutCDKey(1,paraTryoutComponents);
	      	// CDKey hier zurückspeichern
			sCurrentPK[0]="0";
			sCurrentPK[1]=sCDKey;
      		System.out.println("Tryout Version");
	    }
	    else
	    {
      		pJTrel.writeProductKey(sCurrentPK[0],sCurrentPK[1]);
      		System.out.println("previous Tryout Version");
      	}
      	// Stored in both cases, so the next run without a key finds this entry.
      	putProductKeyToStore( iSerial, sCurrentPK );
      	putAppPathToStore( iSerial );
      }
      else
      {
      	// Korrekte Version?
      	int iID = pJTrel.getProductID();
		// A result above 0 means the key is valid; it is accepted only if it equals the release
		// file's product ID.
		int iVID = pJTrel.checkProductKey( sProduktID, sCDR );
		
		if (iVID > 0)
		{
			// Versions-ID wurde gefunden
			if (iVID == iID)
			{
				// Nur wenn Produkt-ID dem erwarteten Produkt entspricht, schreiben
				// sonst Anwender darauf hinweisen, daß der Produktschlüssel nicht passt
		      	if (sRelease.length() > 5)
		      	{
		      		pJTrel.WriteRelease(sRelease,paraRevision);
		      	}
	      		bWritten = pJTrel.writeProductKey( sProduktID, sCDR );
      			if (bWritten)
	      		{
      				sRes = res.getString("PRODUCTKEY_OK");
	      			// Wenn ein Tryoutschlüssel angemeldet wird, dann den auch in der store ablegen
	      			if (sProduktID.compareTo("0")==0)
	      			{
  	      				// A tryout serial "0" is also stored, so later runs without a key reuse
  	      				// it.
  	      				sCurrentPK[0]=sProduktID;
						sCurrentPK[1]=sCDR;
						putProductKeyToStore( iVID, sCurrentPK );
		      			putAppPathToStore( iVID );
			  			sRes = "Tryout Version activated";
	      			}
	      		}
	      		else
	      			sRes = res.getString("JTREL_DIR");
	      			// Runs for both outcomes; the else covers only the line above.
	      			sRes = SubstituteKeyword(sRes);

	      		System.out.println(sRes);
 			}
			else
			{
				sRes = res.getString("ID_DOESNOTFIT");
				sRes = SubstituteKeyword(sRes);
				System.out.println(sRes);
			}
		}
		else
		{
			sRes = res.getString("PRODUCTKEY_WRONG");
			sRes = SubstituteKeyword(sRes);
			System.out.println(sRes);
		}
      }
      
      if (bWritten)
      {
		iSerial = pJTrel.getProductID();
	  	sProduktID = pJTrel.getSerialNumber();
		sCDKey = pJTrel.getCDKey();
      }
   }
}
