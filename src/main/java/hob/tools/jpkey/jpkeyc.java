/*
 * Registers a product key from the command line. main parses the arguments into the para fields,
 * then writeProductKey finds the release file under the application path, wraps it in a JTrelC,
 * and either records a tryout key or checks and writes the given serial number and key.
 * ReadParameter must run first, and writeProductKey sets the file separator and resource bundle
 * that getRelFile and the messages rely on. Results and errors go to standard output as localized
 * texts with %PRODUCT% replaced by the product name.
 */
package hob.tools.jpkey;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;

public class jpkeyc
{
   public String paraAppPath = "";
   public String paraProductName = "";
   public String paraFnRel = "";
   public String paraRelease = "";
   /**
    * Has no initializer, so it stays null unless -r is given, and null is then handed to
    * WriteRelease.
    */
   public String paraRevision;
   public String paraSerial= "";
   public String paraCDKey= "";
   /**
    * Defaults to 0; set by -t and passed to BuildTryoutCDKey.
    */
   public int paraTryoutComponents;
   /**
    * Index 0 holds the serial number and index 1 the key; a tryout key uses serial "0".
    */
   private String [] sCurrentPK;
   private String sFileSeparator;
   private char cFileSeparator;
   private ResourceBundle res;
   private String sRes;
   private boolean bViewParameter = false;
   private JTrelC pJTrel;
   /**
    * Fixed to US rules so serial numbers parse the same under any default locale, e.g. "1,234"
    * reads as 1234.
    */
   NumberFormat nf = NumberFormat.getInstance(Locale.US);
   
   /**
    * Selectors for the para field that receives the following argument values; INSTPATH is in
    * effect before any flag.
    */
   static final int    INSTPATH    = 0;
   static final int    PNAME       = 1;
   static final int    RELFILE     = 2;
   static final int    RELEASE     = 3;
   static final int    SERIALNO     = 4;
   static final int    CDKEY     = 5;
   static final int    REVISION    = 6;
   static final int    TRYOUT_COMPONENT = 7;
   
   /**
    * Scans the arguments left to right. A flag switches the field that this argument and later
    * ones append to, so a value the shell split, like -a/opt/My then App, joins back to "/opt/My
    * App". Flags are tested in a fixed order and matched anywhere in the argument, and the first
    * match wins.
    */
   void ReadParameter(String []args)
   {
      int nPara = INSTPATH;
      
      try
      {
         for ( int i=0; i<args.length; i++ )
         {
            String arg = args[i];
            int n = nPara;
            int nIndex = arg.indexOf( "-a" );
            if ( nIndex >= 0 )
            {
               nPara = INSTPATH;
            }
            else
            {
               nIndex = arg.indexOf( "-b" );
               if ( nIndex >= 0 )
               {
                  nPara = PNAME;
               }
               else
               {
                  nIndex = arg.indexOf( "-c" );
                  if ( nIndex >= 0 )
                  {
                     nPara = RELFILE;
                  }
                  else
                  {
                     nIndex = arg.indexOf( "-d" );
                     if ( nIndex >= 0 )
                     {
                        nPara = RELEASE;
                     }
                     else
                     {
                        nIndex = arg.indexOf( "-r" );
                        if ( nIndex >= 0 )
                        {
                           nPara = REVISION;
                        }
                        else
                        {
                           nIndex = arg.indexOf( "-s" );
                           if ( nIndex >= 0 )
                           {
                              nPara = SERIALNO;
                           }
                           else
                           {
                              nIndex = arg.indexOf( "-k" );
                              if ( nIndex >= 0 )
                              {
                                 nPara = CDKEY;
                              }
                              else
                              {
                                 nIndex = arg.indexOf( "-v" );
                                 if ( nIndex >= 0 )
                                 {
                                    bViewParameter = true;
                                 }
                                 else
                                 {
                                    nIndex = arg.indexOf( "-t" );
                                    if ( nIndex >= 0 )
                                    {
                                       nPara = TRYOUT_COMPONENT;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
            // A flag inside an argument counts only after a blank, e.g. "my-setup" stays a plain
            // value for the current field instead of switching to the serial number.
            if ( nIndex > 0 )
            {
               char c = arg.charAt( nIndex-1 );
               if ( c != ' ' )
               {
                  nIndex = -1;         // argument does not start with a separator, so don't interpret the value
                  nPara = n;
               }
            }
            
            // With a flag, the value is the rest of the argument after its two characters, which
            // may be empty.
            String val = nIndex<0 ? arg : arg.substring( nIndex+2 );
            switch ( nPara )
            {
               case INSTPATH :
                  // Appended pieces are separated by a blank once the field holds more than one
                  // character; a field of one character gets none.
                  if ( paraAppPath.length() > 1 )
                     paraAppPath += " ";
                  paraAppPath += val;
                  break;
               case PNAME :
                  if ( paraProductName.length() > 1 )
                     paraProductName += " ";
                  paraProductName += val;
                  break;
               case RELFILE :
                  if ( paraFnRel.length() > 1 )
                     paraFnRel += " ";
                  paraFnRel += val;
                  break;
               case RELEASE :
                  if ( paraRelease.length() > 1 )
                     paraRelease += " ";
                  paraRelease += val;
                  break;
               case SERIALNO :
                  if ( paraSerial.length() > 1 )
                     paraSerial += " ";
                  paraSerial += val;
                  break;
               case CDKEY :
                  if ( paraCDKey.length() > 1 )
                     paraCDKey += " ";
                  paraCDKey += val;
                  break;
               case REVISION :
                  // The revision is replaced, not appended, so the last value wins.
                  paraRevision = val;
                  break;
               case TRYOUT_COMPONENT :
                  // A non-numeric value throws NumberFormatException, which the catch below
                  // handles; parsing then ends and the remaining arguments are left unread.
                  paraTryoutComponents = Integer.parseInt(val);
                  break;
               default :
                  break;
            }
         }
      }
      catch  (ArrayIndexOutOfBoundsException e)
      {
         System.out.println("Commandline : "+e);
      }
      catch  (RuntimeException e)
      {
         System.out.println("Commandline : "+e);
      }
      catch (Exception e)
      {
         System.out.println("Commandline : "+e);
      }

      // A serial given as "12345-ABCD" is split at its last dash into serial "12345" and key
      // "ABCD", overriding any -k value; a dash at position 0 is left alone.
      int p = paraSerial.lastIndexOf( "-" );
      if ( p > 0 )
      {
         paraCDKey = paraSerial.substring( p+1 );
         paraCDKey = paraCDKey.trim();
         paraSerial = paraSerial.substring( 0, p );
         paraSerial = paraSerial.trim();
      }

      if ( bViewParameter )
      {
         System.out.println("paraAppPath : "+paraAppPath);
         System.out.println("paraFnRel : "+paraFnRel);
         System.out.println("paraSerial : "+paraSerial);
         System.out.println("paraCDKey : "+paraCDKey);
         System.out.println("paraRelease : "+paraRelease);
         System.out.println("paraComponent : "+paraTryoutComponents);
      }
   }
   
   /**
    * Replaces each %PRODUCT% with paraProductName, rescanning from the start after every
    * replacement; text without the placeholder comes back unchanged. Example: "%PRODUCT%
    * freischalten." with the name Software becomes "Software freischalten."
    */
   String SubstituteKeyword(String s)
   {
      String sLeft = "";
      String sRight = "";
      String sKeyW = "";
      boolean bSearch = true;
      int nPos;
      
      String s1 = s;
      while (bSearch)
      {
         sKeyW = paraProductName;
         String sPattern = "%PRODUCT%";
         nPos = s1.indexOf (sPattern);
         
         if (nPos < 0)
            sKeyW = "";
         if (nPos > -1)
         {
            bSearch = true;
            sLeft = s1.substring (0, nPos);
            sRight = s1.substring (nPos+sPattern.length(), s1.length());
            s1 = sLeft+sKeyW+sRight;
         }
         else
            bSearch = false;
      }
            
      return s1;
   }
   /**
    * Joins the application path and the release file name, adding the separator only to a
    * non-empty path that lacks one, e.g. /opt/app and jtrel.dat give /opt/app/jtrel.dat. Returns
    * null when that file does not exist. Needs sFileSeparator to be set first.
    */
   String getRelFile()
   {
      File da;
      String sAppPath;
          
      sAppPath = paraAppPath;
      int n = sAppPath.length();
      if ( n > 0 )
      {
         if ( sAppPath.charAt( n-1 ) != sFileSeparator.charAt(0) )
            sAppPath += sFileSeparator;
      }
      
      
      String sFPath = sAppPath + paraFnRel;
      da = new File( sFPath );
      if ( !da.exists() )
         sFPath = null;
      
      if (sFPath != null)
      {
         int p = sFPath.indexOf( paraFnRel, 0 );
         if ( p < 0 )
            sFPath = null;
      }
      
      return sFPath;
   }
   public static void main(String[] args)
   {
      jpkeyc jBox = new jpkeyc();
      
      jBox.ReadParameter( args );
      jBox.writeProductKey();
   }

   private void writeProductKey()
   {
      String sRelFile = "";
      String szPName = "";
      String sKey = "";
      String sPKey = "";
      String sSerialNo = "";
      
      
      // A fresh two-slot array for the registration path; the tryout path replaces it with the
      // stored one.
      sCurrentPK = new String[2];
      
      // The base name is resolved with the default locale, picking e.g. the _de or _zh_CN bundle.
      res = ResourceBundle.getBundle( "hob.tools.jpkey.JProductKeyResource" );
      sFileSeparator = System.getProperty("file.separator");
      cFileSeparator = sFileSeparator.charAt(0);
      // A name shorter than three characters counts as missing, including an empty value.
      if (paraFnRel.length() < 3)         // if there is no release file name
         paraFnRel = "jtrel.dat";         //  then use "jtrel.dat"
      if (paraProductName.length() < 3)   // if there is no product name
         paraProductName = "Software";    //  then use "Software"
      // Must follow the separator setup above; a missing file ends the run after the JTREL_DIR
      // text is printed.
      sRelFile = getRelFile();
      if (sRelFile == null)
      {
         sRes = res.getString( "JTREL_DIR" );
         sRes = SubstituteKeyword(sRes);
         System.out.println(sRes+" : "+paraAppPath+"/"+paraFnRel);
         return;
      }
      byte [] b_Rel = sRelFile.getBytes();
      pJTrel = new JTrelC(b_Rel);
      sSerialNo = paraSerial;
      sKey = this.paraCDKey;
      sKey = sKey.trim();
      sKey = sKey.toUpperCase();
      // From here on, sRelFile is reused to hold the release string given with -d.
      sRelFile = this.paraRelease;
      if ( sRelFile != null )
         sRelFile = sRelFile.trim();
      else
         sRelFile = "";
      int nRet;
      boolean bStore = false;
      
      // An empty or non-numeric serial fails to parse and counts as 0; a numeric prefix such as
      // "12x" parses as 12.
      double nSerial = 0;
      try
      {
            nSerial = nf.parse( sSerialNo ).doubleValue();
      }
      catch ( ParseException e )
      {
            nSerial = 0;
      }
      // No serial and no key selects the tryout path; anything else is treated as a registration
      // attempt.
      if ((nSerial == 0) && (sKey.length() == 0))
      {
         // Here only a release string longer than five characters is written, whereas the
         // registration path writes any non-empty one.
         if (sRelFile.length() > 5)
            pJTrel.WriteRelease (sRelFile, this.paraRevision);
         // Tryout Version
         int nPID = pJTrel.getProductID();
         sCurrentPK = pJTrel.getStoredProductKey( nPID );
         // An empty stored serial means no key was kept for this product, so a new tryout key with
         // serial "0" is built; otherwise the stored pair is written back.
         if (sCurrentPK[0].length() == 0)
         {
            sPKey = pJTrel.BuildTryoutCDKey (1, paraTryoutComponents);
            sCurrentPK[0] = "0";
            sCurrentPK[1] = sPKey;
            System.out.println("Tryout Version");
         }
         else
         {
            pJTrel.writeProductKey (sCurrentPK[0], sCurrentPK[1]);
            System.out.println("previous Tryout Version");
         }
         pJTrel.putProductKeyToStore(nPID, sCurrentPK);
         pJTrel.putAppPathToStore(nPID, paraAppPath);
      }
      else
      {
         int nPID = 0;
         // New Product Key registration
         nPID = pJTrel.getProductID();
         // A positive result is a product ID; zero or less means the serial and key were rejected.
         nRet = pJTrel.checkProductKey (sSerialNo, sKey);
         if (nRet > 0)                          // some product Id
            if (pJTrel.isValidProductId(nRet))  // fits this product
            {
               if  (sRelFile.length() > 0)
                  pJTrel.WriteRelease (sRelFile, this.paraRevision);
               // Returns whether the key was written; false is reported with the JTREL_DIR text.
               bStore = pJTrel.writeProductKey (sSerialNo, sKey);
               if (bStore)
               {
                  // Product key programmed successfully
                  sRes = res.getString ("PRODUCTKEY_OK");
                  // if Tryout-Key entered its again the tryout Version
                  if (sSerialNo.compareTo ("0") == 0)
                  {
                     // A serial of exactly "0" is a tryout key, so it is also stored with the
                     // application path under the checked ID, and the message is replaced.
                     sCurrentPK[0] = sSerialNo;
                     sCurrentPK[1] = sKey;
                     pJTrel.putProductKeyToStore(nRet, sCurrentPK);
                     pJTrel.putAppPathToStore(nRet, paraAppPath);
                     sRes = "Tryout Version activated";
                  }
               }
               else
                  sRes = res.getString ("JTREL_DIR");
               sRes = SubstituteKeyword(sRes);
               System.out.println(sRes);
            } // if (pJTrel.isValidProductId(nRet))
            else
            {
               sRes = res.getString ("ID_DOESNOTFIT");
               sRes = SubstituteKeyword(sRes);
               System.out.println(sRes+" PID="+nRet);
            }
         else   // if (nRet > 0)       --> inserted Product key invalid
         {  
            sRes = res.getString ("PRODUCTKEY_WRONG");
            sRes = SubstituteKeyword(sRes);
            System.out.println(sRes);
         }
      } // else ((nSerial == 0) && (sKey.length() == 0))
         
      
      if ( bStore )
      {
         int nID = pJTrel.getProductID();
         String nSNr = pJTrel.getSerialNumber();
         String sCKey = pJTrel.getCDKey();
      }
   }
   
}
