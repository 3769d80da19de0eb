/*
 * Keeps a small binary release file of typed blocks: a release-information block of type 0
 * followed by a cdkey block of type 1. Each block is laid out as type, length, checksum and
 * payload, and the class also builds and checks cdkeys written in a base-ZRoom digit alphabet.
 * Writers open the file by name with RandomAccessFile, write placeholder header ints and then the
 * fields, and finish with WriteLengthAndChecksum to pad the block and fill in length and checksum.
 * Readers call OpenDataInputStream, which loads up to 500 bytes from a byte image, URL or file,
 * then FindTypePosition, then read fields in the writers' order. Key building and checking share
 * DezToBase35, Base35ToDez and Base35Checksum, so keys from BuildTryoutCDKey are parsed at the
 * same digit positions by checkProductKey, writeProductKey and getExpiringDateLong.
 */
package hob.tools.jpkey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads and writes the release information block and the cdkey block of a release file.
 */
public class JTrelC 
{	
	/**
	 * Charset used for key bytes so that each digit character is exactly one byte.
	 */
	private String			ENCISO8859 	= "ISO-8859-1";
	private String 			m_JTrelFilename;
	/**
	 * Opened and closed inside each writer call; WriteLengthAndChecksum works on whatever file
	 * this currently refers to, so it may only be called between those steps.
	 */
	private RandomAccessFile   	JTrelFile;
	/**
	 * Reader stream over m_byarJTRel; each reader opens it, positions it with FindTypePosition and
	 * closes it again.
	 */
	private DataInputStream m_dinJTRel;
	/**
	 * Holds at most 500 bytes of the source; readers parse from this buffer, not from the file
	 * itself.
	 */
	private byte[]			m_byarJTRel;
	/**
	 * Either a file name or URL as bytes, or, when its first byte is 0, the release data itself
	 * (see LoadJTRel).
	 */
	private byte[]			m_byarFileNameJTRel;	
	private int				m_lenJTRel;				
	/**
	 * Kept only when a constructor receives a title longer than three characters.
	 */
	private String			m_sTitle		= "Tryout-Version";

	//	members for JTRel format
	private static final int XOR            = 0x484F42;	// "HOB"
	private static final int TYPE_RELINFO   = 0;	
	/**
	 * Minimum sizes, in bytes, that blocks are padded to on write.
	 */
	private static final int TYPE_RELINFO_MIN = 96;	
	private static final int TYPE_CDKEY     = 1;	
	private static final int TYPE_CDKEY_MIN = 48;	
	private static final int ZRoom			= 34;	// base of the cdkey digits
	private static final String MSG_Tryout	= 
		"Sie arbeiten mit einer Try Out-Version.\n"+
		"Unterziehen Sie das Programm einer kritischen Pr\u00fcfung und \u00fcberzeugen Sie sich von seinen hervorragenden Eigenschaften.\n\n"+
		"Diese Version ist nicht f\u00fcr die gewerbliche Nutzung zugelassen.\n\n"+
		"Zuwiderhandlungen werden sowohl straf- als auch zivilrechtlich verfolgt und k\u00f6nnen schwere Strafen und Schadenersatz-\n"+
		"forderungen nach sich ziehen.\n\n"+
		"Eine lizenzierte Version dieses Produkts k\u00f6nnen Sie von HOB electronic oder einem autorisierten HOB-Vertriebsh\u00e4ndler beziehen."		
	;

	public JTrelC ( String name ) {
		// The name's bytes in the default charset become the source; m_JTrelFilename stays unset
		// until BuildJTrel, WriteRelease or a read through LoadJTRel derives it, so
		// BuildTryoutCDKey and writeProductKey, which open m_JTrelFilename directly, need one of
		// those first.
		String string = new String ( name );
		m_byarJTRel = new byte[500];				
		m_byarFileNameJTRel = string.getBytes();
	}

	public JTrelC ( byte[] bar  )   {
		m_byarJTRel = new byte[500];				
		m_byarFileNameJTRel = bar;				
		// Only this constructor sets m_JTrelFilename at once; a null array leaves it unset.
		if ( m_byarFileNameJTRel != null ) 
			m_JTrelFilename  = new String( m_byarFileNameJTRel );
	}

	public JTrelC ( byte[] bar, String sTitle )   {
		// A null title or one of three characters or fewer keeps the default.
		if ( sTitle != null && sTitle.length() > 3 ) {
			m_sTitle = sTitle;
		}
		m_byarJTRel = new byte[500];				
		m_byarFileNameJTRel = bar;				
	}

	public JTrelC ( char[] ca  , String sTitle) {
		// Same title rule as the byte-array constructor; the chars are turned into default-charset
		// bytes for the name.
		if ( sTitle != null && sTitle.length() > 3 ) {
			m_sTitle = sTitle;
		}
		String string = new String ( ca );
		m_byarJTRel = new byte[500];				
		m_byarFileNameJTRel = string.getBytes();
	}

/* ------------------	private method	---------------------------------------*/	
	/**
	* map a digit value (base ZRoom) to its ASCII character
	* values are:					  
	* 0..8 = '1'..'9'
	* 9..  = 'A'..
	*/
	private 	byte 	AsciiMap 				( byte b ) {
		// Example: 0 gives '1', 8 gives '9', 9 gives 'A' and 33 gives 'Y'; DezToBase35 repeats
		// this mapping inline.
		byte i = (byte) 49;
		if (b < 9)
			i = (byte)(b + 49);
		else
			i = (byte)(b + 65 - 9);
		return i;
	}
/* ------------------	package method	---------------------------------------*/	
	/**
	* create a checksum of 2 digits (base ZRoom) from the key digits and the serial number.
	* bySChecksum[0] = SumChecksum, bySChecksum[1] = xorChecksum
	*/
	String Base35Checksum 	( String sDez, String sMySerialNr ) {
		String sChecksum	= "";
		NumberFormat f		= NumberFormat.getInstance (Locale.US);
		int i				= 0;
		int nStellen		= 0;
		int nLongMax		= 0;
		double dVal			= 0;
		double dErg			= 0;
		double dKey			= 0;
		double dSerial		= 0;
		// The key text is folded into one double: with n characters, character i adds (digit+1)
		// times ZRoom^(n-i), so the first weighs ZRoom^n and the last ZRoom^1. Example "21": '2'
		// is digit 1, giving 2*34^2 = 2312; '1' is digit 0, giving 1*34 = 34; the total is 2346.
		nStellen		= sDez.length(); 
		byte[] bySzeroTerm = sDez.getBytes();
		byte[] bySChecksum	= new byte[2];	// 2 Byte Result

		for ( i=0 ; i < nStellen ; i++ ) {
			dErg		= (double) Math.pow (ZRoom,nStellen-(i));
			dVal		= (double) DeziMap  ( (byte) (bySzeroTerm [i]) );
			dErg		= (double) dErg * (dVal+1); 
			dKey 		+= (double) dErg;
		}
		try {			// sMySerialNr string
			// The serial is parsed as a US-formatted number; text that does not begin with a
			// number counts as 0, the same value BuildTryoutCDKey passes as "0".
			dSerial = f.parse(sMySerialNr).doubleValue();
		} catch(ParseException e) { dSerial = 0; }

		//	calculate checksum
		bySChecksum[0] = 0;
		bySChecksum[1] = 0;
		// Eight passes fold the serial into two bytes: pass 0 takes the value itself, pass i>0
		// takes value/(i*256). Each result is reduced modulo 256 and narrowed to a byte, added
		// into byte 0 and XORed into byte 1. The byte arithmetic wraps, so only the low eight bits
		// of the running sum remain.
		for ( i=0; i < 8; i++ ) {
			if ( i == 0 ) { dErg  = dSerial; }
			else		  { dErg  = (double)((double)dSerial / (i*256) ); }
			dErg 	=(double) dErg % 256;
			bySChecksum[0] = (byte)(bySChecksum[0]   + (byte)dErg);			
			bySChecksum[1] = (byte)(bySChecksum[1]   ^ (byte)dErg);		
		}
		// Same folding for the key value, continuing from the serial's bytes, so the checksum
		// depends on both key and serial.
		for ( i=0; i < 8; i++ ) {
			if ( i == 0 ) { dErg  = dKey; }
			else		  { dErg  = (double)((double)dKey / (i*256) ); }
			dErg 	=(double) dErg % 256;
			bySChecksum[0] = (byte)(bySChecksum[0]   + (byte)dErg);			
			bySChecksum[1] = (byte)(bySChecksum[1]   ^ (byte)dErg);		
		}

		//	map checksum bytes to base ZRoom
		nLongMax  = ((bySChecksum[0]&0xFF)+(bySChecksum[1]&0xFF)*256) % (ZRoom*ZRoom);
		sChecksum = this.DezToBase35 (nLongMax);

		//	fill to 2 digits
		nStellen = sChecksum.length();
		// A value below 34 yields one digit; appending '1' (digit 0) as the high digit keeps the
		// value, so 5 gives "6" and then "61".
		for ( i = nStellen; i < 2; i++ ) {
			sChecksum +="1";
		}
		return sChecksum;
	}	

/* ------------------	package method	---------------------------------------*/	
	/**
	* map nLen digits (base ZRoom, lowest digit first) to a decimal value
	*/
	long Base35ToDez 		( String sAllMask, int nLen ) {
		// Digit k is weighted ZRoom^k, so the first character is the lowest digit; "X3" with nLen
		// 2 gives 32 + 2*34 = 100. nLen must not exceed the string length, and characters after
		// nLen are ignored, which is how callers cut fixed-width fields out of a key.
		long dCheckErg		= 0; 
		byte[] sBase35Bytes = sAllMask.getBytes();	
		for (int k=0;k<nLen;k++) {
			dCheckErg  += (long) (DeziMap  ( (byte) (sBase35Bytes [k]) ) * Math.pow(ZRoom,k) );
		}
		return dCheckErg;
	}						

/* ------------------	public method	---------------------------------------*/	
	/**
	* write a new release file with release information and an empty cdkey block.
	*/
	public boolean	BuildJTrel( int productID, 
			String version, String release, String revision, String productSerialNumber,
			 int registerFlags, int cdKeyFlags) {				
		// Both flag arguments are stored as the decimal text "registerFlags,cdKeyFlags" in the
		// field that getAdditionalProductIDs later splits on commas.
		String sAdditionalProductIDs = new StringBuffer(String.valueOf(
				Long.toString(registerFlags))).append(",").append((
				Long.toString(cdKeyFlags))).toString();
		try {		
			// "rw" creates the file if needed and writes from offset 0 over existing content;
			// RandomAccessFile does not shorten a longer old file.
			m_JTrelFilename = new String ( m_byarFileNameJTRel );
			JTrelFile =  new RandomAccessFile (m_JTrelFilename, "rw");
			
			JTrelFile.seek  		 ( 0L );
			int off  				 = (int) JTrelFile.getFilePointer();

			//	type, length and checksum (length and checksum are unknown at this position)
			JTrelFile.writeInt		 ( 0 );	// 4byte
			JTrelFile.writeInt       ( 0 );	// 4byte
			JTrelFile.writeInt		 ( 0 );	// 4byte
			
			// After the productID comes an int that writeProductKey fills with the decoded serial
			// value and BuildTryoutCDKey sets to 1.
			JTrelFile.writeInt		 ( productID );						// 4byte
			JTrelFile.writeInt		 ( 0 );								// 4byte
			
			JTrelFile.writeUTF		 ( version );
			JTrelFile.writeUTF		 ( release );				
			// A serial text of "0" is what isExpired treats as a tryout installation.
			JTrelFile.writeUTF		 ( "0" );				
			JTrelFile.writeUTF		 ( revision );
			// A fixed 127 is stored as the register flags; the flag arguments reach the file only
			// through the comma string.
			JTrelFile.writeInt		 ( 127 );							// 4byte	
			// The block is padded to 96 bytes next with zeros, which the readers that expect a
			// further sCDKeyFlags string read back as an empty UTF string (length 0), as long as
			// the fields written stay under that size.
			JTrelFile.writeUTF		 ( sAdditionalProductIDs );
			
			//	end of write  
			WriteLengthAndChecksum	 ( off, TYPE_RELINFO_MIN );			// (self-aligning)

			//	write empty cdKey
			int cdKeyOff  				 	 = (int) JTrelFile.getFilePointer();

			//	type, length and checksum
			JTrelFile.writeInt		 ( TYPE_CDKEY );
			// The cdkey block starts right after the padded release block, exactly where
			// FindTypePosition's skip by the stored length lands.
			JTrelFile.writeInt		 ( 0 );
			JTrelFile.writeInt		 ( 0 );
			// An empty key is written as a UTF length of 0; padding to 48 bytes then makes the
			// flag int that writeProductKey reads after the key come back as 0.
			JTrelFile.writeUTF		 ( "" );	// productKey
			
			//	end of write  
			WriteLengthAndChecksum	 ( cdKeyOff, TYPE_CDKEY_MIN );		// (self-aligning)
			
			JTrelFile.close			 ();
			
			return true;
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'BuildJTRel': "+ex);
		}
		return false;
	}

/* ------------------	public method	---------------------------------------*/	
	/**
	* build a tryout cdKey expiring after nMonths*30 days and write it to the file.
	* return "" if error.
	*/
	public String BuildTryoutCDKey ( int nMonths, int nFlags ) {
		String	productKey		= "";
		String	sErg			= "";	// intermediate digits
		try {
			// Needs m_JTrelFilename set beforehand; an empty file is rejected in the else branch.
			JTrelFile =  new RandomAccessFile (m_JTrelFilename, "rw");
			if ( JTrelFile.length() > 0 ) {
				
				//	read RelInfo
				JTrelFile.seek    	   		 ( 0L );
				int off  				 	 = (int) JTrelFile.getFilePointer();
				// Type, length, checksum, productID and serial int are skipped; the following
				// fields are read only to be written back or replaced.
				JTrelFile.readInt();	// type
				JTrelFile.readInt();	// length
				JTrelFile.readInt();	// checksum
				JTrelFile.readInt();	// productID
				JTrelFile.readInt();
				String version    	  		 	= JTrelFile.readUTF();
				String sRelease    	  		 	= JTrelFile.readUTF();
				String productSerialNumber    	= JTrelFile.readUTF();
				String sRevision    	  		= JTrelFile.readUTF();
				int registerFlags			= JTrelFile.readInt();
				// A positive nFlags replaces the stored register flags; 0 or a negative value
				// keeps them.
				if ( nFlags > 0 ) { registerFlags = nFlags; }
				
				String sAdditionalProductIDs    = JTrelFile.readUTF();
				String sCDKeyFlags				= JTrelFile.readUTF();
				
				NumberFormat.getInstance (Locale.US);

				//	leading digit
				productKey = this.DezToBase35(1L);

				//	productID of the product (3 digits)
				int productID = getProductID();
				// The key starts with the value 1, which encodes as "2"; productID is then fetched
				// again by getProductID, which reads the block through the stream path rather than
				// from this file handle.
				sErg = this.DezToBase35(productID);
				int nLen = sErg.length();
				productKey = productKey.concat(sErg);
				// Digits are lowest first, so padding with "1" (digit 0) adds high zero digits: ID
				// 100 encodes as "X3" and is padded to "X31". IDs of 39304 (34^3) or more need a
				// fourth digit and would shift every later field.
				for (int k=nLen;k<3;k++) {
					productKey 	= productKey.concat(this.DezToBase35(0L));
				}

				//	flags of the product (4 digits)
				int nOut = registerFlags & 0xffff;
				sErg		= this.DezToBase35(nOut);
				nLen  		= sErg.length();
				productKey  = productKey.concat(sErg);
				for (int k=nLen;k<4;k++) {
					productKey  = productKey.concat(this.DezToBase35(0L));
				}

				//	expireDate of the product
				long dProductExpiredDate = GetExpiredDate (nMonths);
				// The expiry date YYYYMMDD is appended as digits; a value between 34^4 = 1,336,336
				// and 34^5 = 45,435,424 takes five, giving a body of 1 lead, 3 ID, 4 flag and 5
				// date digits.
				Long.toString( dProductExpiredDate, 10 );
				productKey   = productKey.concat(DezToBase35 (dProductExpiredDate));

				//	checksum in front
				String sChecksumRES	= Base35Checksum	(productKey, "0" );
				// The checksum is computed with serial "0" and placed in front, so the ID starts
				// at index 3, the flags at 6 and the date at 10, matching the positions the key
				// readers use.
				String sMySerialNr = sChecksumRES.concat(productKey);

				if ( productSerialNumber == "0" )  {
					JTrelFile.close();
					return "";
				}

				// Rewrites the release block from offset 0 in the same field order; the serial int
				// becomes 1, the serial text "0", and the register flags the masked value nOut.
				JTrelFile.seek  		 ( 0L );
				off  				 = (int) JTrelFile.getFilePointer();

				//	type, length and checksum
				JTrelFile.writeInt		 ( 0 );	// int 4 byte
				JTrelFile.writeInt       ( 0 );
				JTrelFile.writeInt		 ( 0 );
				
				JTrelFile.writeInt		 ( productID );					// 4byte
				JTrelFile.writeInt		 ( 1 );
				JTrelFile.writeUTF		 ( version );
				JTrelFile.writeUTF		 ( sRelease );					
				JTrelFile.writeUTF		 ( "0" );				// no serial number for tryouts			
				JTrelFile.writeUTF		 ( sRevision );
				
				JTrelFile.writeInt		 ( nOut );				// 4byte	
				JTrelFile.writeUTF		 ( sAdditionalProductIDs );
				// sCDKeyFlags is written back so the block keeps the field layout readers expect.
				JTrelFile.writeUTF		 ( sCDKeyFlags );
				
				//	end of write  
				WriteLengthAndChecksum	 ( off, TYPE_RELINFO_MIN );

				//	write new cdKey
				int cdKeyOff  				 	 = (int) JTrelFile.getFilePointer();

				//	type, length and checksum
				JTrelFile.writeInt		 ( TYPE_CDKEY );
				// The new cdkey block follows the re-padded release block, with header
				// placeholders as in BuildJTrel.
				JTrelFile.writeInt		 ( 0 );
				JTrelFile.writeInt		 ( 0 );
				JTrelFile.writeUTF		 ( sMySerialNr );	// productKey
				// Tryout keys store 0 as the cdkey flag int.
				JTrelFile.writeInt		 ( 0 );					// 4byte
				
				//	end of write  
				WriteLengthAndChecksum	 ( cdKeyOff, TYPE_CDKEY_MIN );
				
				JTrelFile.close			 ();
				// Returns the full key, checksum included, the same text just stored in the cdkey
				// block.
				return sMySerialNr;
			}
			else {				
				System.out.println("File doesn't contain release information: "+m_JTrelFilename);
				return "";
			}
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'BuildTryoutCDKey()': "+ex);
			return "";
		}		
	}
/* ------------------	private method	---------------------------------------*/	
	/**
	* close DataInputStream.
	*/
	private void CloseInputStream() {
		try {
			// With no open stream the resulting NullPointerException is caught and printed like a
			// close failure; the field is cleared either way so OpenDataInputStream starts fresh.
			m_dinJTRel.close();
		} catch(Exception ex) {
			System.out.println("close input stream : "+ex );
		}
		m_dinJTRel = null;
	}
/* ------------------	package method	---------------------------------------*/	
	/**
	* map a decimal value to ASCII digits base ZRoom (lowest digit first), ENCISO8859
	* values are:				   
	* 0..8 = '1'..'9'
	* 9..  = 'A'..
	*/
	String DezToBase35 ( long in_ncp_in ) {
		int 				ibRes		= 0;
		int					nCntChar 	= 0;
		long				ncp_in		= in_ncp_in;
		String				sCyphRet	= "";								
		byte b, i;

		// Eight slots hold up to eight digits, enough for values below 34^8; the do-while always
		// emits at least one digit, so 0 yields "1".
		byte[] szeroTerm				= new byte[8];

		do  {
			// Remainder first, so digits come out lowest first: 100 gives 100 % 34 = 32, i.e. 'X',
			// then 100 / 34 = 2, i.e. '3', so "X3".
			ibRes = (int) (ncp_in % ZRoom );
			ncp_in = ncp_in / ZRoom;

			b = (byte)(ibRes);
			if (b < 9)
				i = (byte)(b + 49);
			else
				i = (byte)(b + 65 - 9);
			szeroTerm[nCntChar++] = (byte) i;
		}
		while ( ncp_in > 0L );

		// Copies only the digits produced so the string has no trailing zero bytes.
		byte[] szeroTermNew = new byte[nCntChar];
		for ( int j = 0; j < nCntChar; j++ ) {
			szeroTermNew [j] = szeroTerm [j] ;
		}
		// Java platforms are required to support ISO-8859-1, so this catch does not occur in
		// practice.
		try { 	sCyphRet	= new String(szeroTermNew, ENCISO8859);
		} catch(UnsupportedEncodingException ue) {}
		return 	sCyphRet;
	}
				

/* ------------------	private method	---------------------------------------*/	
	/**
	* map an ASCII digit (base ZRoom) to its decimal value
	* values are:					  
	* '1'..'9' = 0..8
	* 'A'..    = 9..
	*/
	private 	byte 	DeziMap				( byte b ) {
		// Codes below 'A' are taken as '1'..'9' (code - 49), others as letters (code - 65 + 9):
		// 'X' gives 32 and '3' gives 2. Key readers turn '%' into 'O' (value 23) before decoding.
		byte i = (byte) 49;
		if (b < 65)
			i = (byte)(b - 49);
		else
			i = (byte)(b - 65 + 9);
		return i;
	}
/* ------------------	private method	---------------------------------------*/	
	/**
	* read stream until expected type.
	* return: 	0 or -1
	*/
	private int FindTypePosition 	(int nType)		 {
		// Expects the stream at a block's type int and stops just after the matching type, so
		// callers then skip(8) over length and checksum. Returns 0 when found and -1 with no
		// stream; if the stream runs out first, the exception is printed and the last length read,
		// or -1, is returned. Callers in this class ignore the result.
		int	nlen =-1;
		int	nFPos = 500;
		int ncType;

		try {
			if ( null != m_dinJTRel ) {
				ncType = m_dinJTRel.readInt();
				while ( ncType != nType ) {
					// The stored length counts checksum plus payload, so skipping it lands on the
					// next type: a 96-byte release block stores 88, and after its type and length
					// the skip of 88 reaches offset 96.
					nlen = m_dinJTRel.readInt();
					m_dinJTRel.skipBytes(nlen);
					ncType = m_dinJTRel.readInt();
				}
				if ( ncType == nType ) { nlen = 0; }
			}
		}	
		catch (EOFException eof) {
			eof.printStackTrace();
			System.out.println("Caught EOFException 'FindTypePosition': "+eof);
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'FindTypePosition': "+ex);
		}
		return nlen;
	}
/* ------------------	package method	---------------------------------------*/	
	/**
	* get expire date (today + nMonths*30 days). Format is (long): YYYYMMDD
	*/
	long GetExpiredDate  ( int nMonths ) {
		long 			dProductExpiredDate = 0;
		String 			sInsertDate_y; 
		String 			sInsertDate_m; 
		String 			sInsertDate_d; 

		Calendar 		calActuelDate = Calendar.getInstance();
		// Adds nMonths*30 days, not calendar months, so 3 gives 90 days; Calendar carries over
		// month and year ends.
		calActuelDate.add( Calendar.DAY_OF_MONTH, nMonths*30 );
		// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH counts from 0, hence
		// the increment.
		int y = calActuelDate.get(1);	
		int m = calActuelDate.get(2);	++m;
		int d = calActuelDate.get(5);				
		
		sInsertDate_y = Long.toString(y, 10);
		sInsertDate_m = Long.toString(m, 10);
		// Month and day are zero-padded below so the concatenation is always YYYYMMDD, e.g. month
		// 3 and day 7 become "03" and "07".
		sInsertDate_d = Long.toString(d, 10);

		//	fill with '0'
		if ( sInsertDate_m.length() == 1 ) {sInsertDate_m = '0' + sInsertDate_m;}
		if ( sInsertDate_d.length() == 1 ) {sInsertDate_d = '0' + sInsertDate_d;}

		dProductExpiredDate    = Long.parseLong (sInsertDate_y+sInsertDate_m+sInsertDate_d);
		return dProductExpiredDate;
	}
/* ------------------	private method	---------------------------------------*/	
	/**
	* load from file or url or byte array
	*/
	private void			LoadJTRel () {
		// A leading zero byte marks the array as the release data itself, since a release image
		// starts with the type int 0; a name or URL starts with a printable character. The array
		// must be non-null and non-empty.
		if ( m_byarFileNameJTRel[0] == 0 ) {
			try {
				InputStream is =  new ByteArrayInputStream( m_byarFileNameJTRel );		
				// A single read copies at most 500 bytes; m_lenJTRel gets the count, or -1 for an
				// empty source, and bytes after it keep their previous content.
				m_lenJTRel = is.read(m_byarJTRel);									
				is.close();
			}									
			catch(Exception ex) {
			  System.out.println("read releaseInfo from ByteArea: "+ex);
			}
		}
		else {
			m_JTrelFilename = new String (m_byarFileNameJTRel);
			// A "://" after the first character selects URL loading; otherwise the text is used as
			// a file path. Read errors are only printed.
			if ( m_JTrelFilename.indexOf("://") > 0 ) {
				try {
					InputStream is = new URL(m_JTrelFilename).openStream();
					m_lenJTRel = is.read(m_byarJTRel);
					is.close();
				}
				catch(Exception ex) {
				  System.out.println("read releaseInfo from url: "+m_JTrelFilename+ex);
				}
			}
			else {
				try {
					InputStream is = new FileInputStream (m_JTrelFilename);
					m_lenJTRel = is.read(m_byarJTRel);	
					is.close();
				}							  
				catch(Exception ex) {
				  System.out.println("read releaseInfo from file: "+m_JTrelFilename+ex);
				}
			}
		}
		return;
	}
/* ------------------	private method	---------------------------------------*/	
	/**
	* load JTRel.
	* open associated input-dataStream on the loaded bytes
	*/
	private void 	OpenDataInputStream () {				
		try {	
			// Each call reloads the source, so every reader starts at offset 0 and sees what the
			// writers last put into the file.
			if ( null != m_dinJTRel ) {
				m_dinJTRel.close();
			}

			LoadJTRel();
			InputStream s =  new ByteArrayInputStream( m_byarJTRel );
			m_dinJTRel = new DataInputStream( s );		
			// Closing a ByteArrayInputStream has no effect, so the DataInputStream built on it
			// stays readable.
			s.close();
		} catch(Exception ex) {
			System.out.println("create DataInputStream: "+ex);
		}
	}
/* ------------------	private method	---------------------------------------*/	
	/**
	* write length and checksum of the block starting at offs.
	* Blocks are padded to at least nMinL bytes.
	*/
	private void WriteLengthAndChecksum ( int offs, int nMinL ) {
		int l	 = 0;
		int sum	 = 0;
		int off	 = offs;
		try {
			// Pads with zero bytes when the block written since offs is shorter than nMinL; nMinL
			// 0 or less skips padding.
			if ( nMinL > 0 ) {
				int nBlockLen = ((int) JTrelFile.getFilePointer() - off);
				int nDiff = nMinL - nBlockLen;
				if (nDiff > 0) {	
					byte[] bar = new byte[nDiff]; 
					JTrelFile.write(bar);
				}
			}

			// off now marks the block end after padding, and the pointer returns there at the end
			// of this method.
			off  = (int) JTrelFile.getFilePointer();
			JTrelFile.seek  ( offs+4 );

			//	length counts from the checksum to the end of the block
			int diff  = off - offs - 8;
			// Example: a 96-byte block at offset 0 stores 96 - 0 - 8 = 88.
			if ( diff < 0 ) { diff = 0; }

			JTrelFile.writeInt  ( diff );

			// The summed range starts after the checksum int, so it is 4 bytes shorter than the
			// stored length: 84 bytes, offsets 12 to 95, for the example above.
			l = diff - 4;
			if ( l < 0 ) { l = 0; }

			JTrelFile.seek ( offs+12 );
			byte[] bar = new byte[l];
		
			//	read till eof
			JTrelFile.read 	     ( bar);

			//	calculate
			for ( int i=0; i<l;i++ )
				sum += (bar[i]&0xff);
			// Sum of unsigned byte values XORed with the constant; checkChecksum repeats this same
			// computation on read.
			sum = XOR ^ sum;

			//	put sum
			JTrelFile.seek ( offs+8 );
			// The checksum goes at offs+8, between length and payload; the pointer then returns to
			// the block end so the next block can be written directly after it.
			JTrelFile.writeInt  ( sum );

			//	back to the end of the block
			JTrelFile.seek ( off );
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'WriteLengthAndChecksum': "+ex);
		}
	}

/* ------------------	public method	---------------------------------------*/	
	/**
	* replace release (and revision, if not null) in the release information.
	*/
	public boolean  WriteRelease  ( String sRelease, String sRevision ) {					
		// A null release rejects the call; a null revision keeps the stored one.
		if ( sRelease == null ) return  false;
		try {					
			m_JTrelFilename = new String (m_byarFileNameJTRel);
			JTrelFile =  new RandomAccessFile (m_JTrelFilename, "rw");
			JTrelFile.seek  ( 0L );
			int off  = (int) JTrelFile.getFilePointer();

			//	type, length and checksum
			JTrelFile.readInt();
			JTrelFile.readInt();
			JTrelFile.readInt();
			
			int productID = JTrelFile.readInt();
			int nSerialNr = JTrelFile.readInt();

			String version = JTrelFile.readUTF();
			JTrelFile.readUTF();	// old release		
			String productSerialNumber = JTrelFile.readUTF();	
			String oldRevision = JTrelFile.readUTF();							
			
			int registerFlags = JTrelFile.readInt();
			
			String sAdditionalProductIDs = JTrelFile.readUTF();
			String sCDKeyFlags = JTrelFile.readUTF();
			
			// Fields go back in the order they were read, then WriteLengthAndChecksum renews
			// length and checksum.
			JTrelFile.seek        ( 0L );

			//	type, length and checksum
			off  = (int) JTrelFile.getFilePointer();
			JTrelFile.writeInt		 ( 0 );	// int 4 byte
			JTrelFile.writeInt       ( 0 );
			JTrelFile.writeInt		 ( 0 );
			
			JTrelFile.writeInt		 ( productID );			
			JTrelFile.writeInt		 ( nSerialNr );
			JTrelFile.writeUTF       (version);
			JTrelFile.writeUTF       (sRelease);
			JTrelFile.writeUTF       (productSerialNumber);
			if ( sRevision != null ) { oldRevision = sRevision; }
			JTrelFile.writeUTF       (oldRevision);
			JTrelFile.writeInt		 ( registerFlags );
			JTrelFile.writeUTF ( sAdditionalProductIDs );
			JTrelFile.writeUTF( sCDKeyFlags );

			//	end of write  
			WriteLengthAndChecksum	 ( off, TYPE_RELINFO_MIN );
			JTrelFile.close			 ();
			return true;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'WriteRelease': "+ex);
			return false;
		}
	}

/* ------------------	package method	---------------------------------------*/	
	/**
	* check block length and sum of the block of the expected type.
	*/
	boolean checkChecksum 	( int nExpectedType )	 {
		int sChecksumGes = 0;
		// sum starts at 1 and sChecksumGes at 0, so a read failure before the sum is computed
		// reports a mismatch.
		int sum			 = 1;
		int l			 = 0;

		try {
			OpenDataInputStream();
			// Leaves the stream just after the wanted block's type int.
			FindTypePosition(nExpectedType);	// until end of stream!
			l = m_dinJTRel.readInt();	// l total blocklength
			sChecksumGes = m_dinJTRel.readInt();	// r total sum
			// The stored length includes the checksum int, so 4 is subtracted to get the payload
			// size, mirroring WriteLengthAndChecksum.
			l = l - 4;
			if ( l < 0 ) { l = 0; }
						
			byte[] bar = new byte[l];
						
			//	read till eof
			m_dinJTRel.read 	     ( bar);

			//	calculate
			sum = 0;
			for ( int i=0; i<l;i++ )
				sum += (bar[i]&0xff);
			sum = XOR ^ sum;						
		}
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'CheckChecksum': "+ex);
		}						
		
		// check CheckSum
		if ( sum != sChecksumGes ) {
			System.out.println ("CheckChecksum Error in Release-File.");
		}

		CloseInputStream();
		return ( sum != sChecksumGes ) ? false : true;	
	}

/* ------------------	public method	---------------------------------------*/	
	/**
	* checks the cdkey and returns the basis productID.
	* return 0 if not ok.
	*/
	public int checkProductKey (  String sMyDez, String sProductKey )		 {
		int	nlen 				= 0;
		String sMyVendor		= "";
		String sChecksum		= "";
		String sErgChecksum		= "";
		String sMySerialNr		= "";
		double dVal				= 0;
		int		nValue			= 0;

		NumberFormat f = NumberFormat.getInstance (Locale.US);

		// Keys shorter than 3 characters and an empty serial return 0 before any decoding.
		nlen = sProductKey.length();
		
		// less than 3 char to compare
		if ( nlen < 3 ) return 0;
		if ( sMyDez.length() == 0 ) return 0;

		byte[] byProductKey;
		try { 	byProductKey	= sProductKey.getBytes( ENCISO8859 );
		} catch(UnsupportedEncodingException ue) { return 0; }

		//	replace '%' (0x25) by 'O'
		for (int l=0; l < nlen; l++ ) {
			// '%' counts as 'O' (value 23), as in the other key readers.
			if ( byProductKey[l] == 0x25 ) {
				byProductKey[l] = 0x4F;
			}
		}														

		//	only 2 char
		try { sChecksum 	= new String( byProductKey, ENCISO8859 ).substring(0, 2);
		} catch(UnsupportedEncodingException ue) { return 0; }
		
		sMySerialNr = new String( byProductKey );
		
		//	check Checksum
		sMyVendor	= sMySerialNr.substring (2);
		// The first two characters are the stored checksum and the rest is checked against one
		// recomputed with sMyDez as serial, so a key verifies only with the serial it was made
		// for.
		sErgChecksum = Base35Checksum(sMyVendor,sMyDez);
		if ( sErgChecksum.compareTo(sChecksum) != 0 ) { 
			System.out.println ( "calculate Checksum: "+sErgChecksum);
			System.out.println ( "sChecksum : "+sChecksum );
			return 0; 
		}
		
		try {
			dVal 	= f.parse(sMyDez).doubleValue();
		} catch(ParseException e) 	{ dVal = 0; }				
		nValue = 0;

		// Keys of 10 or more characters use the long layout, checksum then lead digit then 3 ID
		// digits, so the ID is read from index 3; shorter keys hold a 2-digit ID at index 2. E.g.
		// a body "2X31..." gives ID "X31" = 100.
		if ( nlen > 9 ) {
			nValue 	= (int) Base35ToDez(sMyVendor.substring(1),3);
		} else {
			nValue 		= (int) Base35ToDez(sMyVendor,2);
		}
		return nValue;
	}				

/* ------------------	package method	---------------------------------------*/	
	/**
	* parse the comma separated additional productIDs.
	* [0] is left for the basis productID, the list ends with 0.
	*/
	int[] getAdditionalProductIDs (String sAdditionalProductIDs ) {
		String sInsertDate_y;
		String sInsertDate_m; 
		long lInsertDate_y;
		long lInsertDate_m; 
		// Twenty slots: slot 0 is left for the basis ID set by the caller, items fill from slot 1,
		// and a 0 always ends the list.
		int[] iarAdditionalProductIDs = new int[20];
		int ic	= 1; //	[0]=ProduktID
		int i	= 0;
		int in	= 0;

		// scan for ','
		if ( sAdditionalProductIDs.length() > 0 ) {
			i = sAdditionalProductIDs.indexOf(',',i);
			in = 0;
			// Stops after 17 comma-terminated items (ic < 18), leaving slots up to 19 for a final
			// item and the terminator; a comma at index 0 ends the loop at once.
			while ( ( i > 0 ) && ( ic < 18 ) ) {
				sInsertDate_y  = sAdditionalProductIDs.substring (in,i);
				// Each item must be a decimal number; Long.parseLong throws NumberFormatException
				// otherwise, and no caller in this class catches it.
				lInsertDate_y  = Long.parseLong ( sInsertDate_y );
				iarAdditionalProductIDs[ic++] = (int) lInsertDate_y;
				in = i+1;
				i = sAdditionalProductIDs.indexOf(',',in);
			}
			// Example: "12,34" puts 12 in slot 1 from the loop, 34 in slot 2 here and 0 in slot 3;
			// an empty string gives only the 0 in slot 1.
			if ( sAdditionalProductIDs.length() > in ) {
				sInsertDate_m = sAdditionalProductIDs.substring (in);
				lInsertDate_m  = Long.parseLong ( sInsertDate_m );
				iarAdditionalProductIDs[ic++] = (int) lInsertDate_m;
			}
		}					
		iarAdditionalProductIDs[ic++] = 0;	// end it!
		return iarAdditionalProductIDs;
	}
/* ------------------	package method	---------------------------------------*/	
	
	/**
	* release, version and revision in one array
	*/
	Object[]	getAllReleaseInfo ( String sProductName ) {
		// Five slots with three filled: release, version and revision, each fetched by a getter
		// that checksum-checks and reloads the source on its own.
		Object[] arrayObjects = new Object[5];
		arrayObjects [0] = getRelease();
		arrayObjects [1] = getVersion();
		arrayObjects [2] = getRevision();
		return arrayObjects;
	}

/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get CDKey from file.
	* return "" if error.
	*/
	public  String getCDKey ()	 {
		String cdKey = "";					

		// A failed cdkey checksum returns "" without reading the key.
		if ( !checkChecksum(TYPE_CDKEY) ) return cdKey;

		try {					
			// checkChecksum closed its stream, so a fresh one is opened from offset 0.
			OpenDataInputStream();

			FindTypePosition(TYPE_CDKEY);

			//	read cdkey
			m_dinJTRel.skip(8);
			// Read after skipping the length and checksum that follow the type found by
			// FindTypePosition.
			cdKey = m_dinJTRel.readUTF();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getCDKey': "+ex);
		}
		CloseInputStream();
		return cdKey;
	}
/* ------------------	public method	---------------------------------------*/	
	/**
	* get expiring date from cdkey as DD.MM.YYYY.
	* return "" if error.
	*/
	public String getExpiringDate()	 {
		String sDate = "";
		String sProductID = "";
		long tes = 0;

		try {					
			OpenDataInputStream();
			FindTypePosition(TYPE_CDKEY);

			//read data
			m_dinJTRel.skip(8);
			sProductID = m_dinJTRel.readUTF();

			// Decodes the date digits from the stored key; no checksum check is made here.
			tes = this.getExpiringDateLong(sProductID);

			sProductID = Long.toString( tes, 10 );
			// The eight-digit text is reordered by position: characters 6-7 are the day, 4-5 the
			// month, 0-3 the year.
			sDate = sDate.concat( sProductID.substring(6) + "." );
			sDate = sDate.concat( sProductID.substring(4,6) + "." );
			sDate = sDate.concat( sProductID.substring(0,4) );
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getExpiringDate': "+ex);
		}						
		CloseInputStream();
		return sDate;
	}
/* ------------------	package method	---------------------------------------*/	
	/**
	* return the expiring date from cdkey as long (YYYYMMDD).
	*/
	long getExpiringDateLong (String sProductKey)	 {
		long lExpiringDate = 0L;
		int	nlen = sProductKey.length();
		String sMyVendor;
		int nStellen = 0;

		// Default-charset bytes; '%' is then turned into 'O' as in the other key readers.
		byte[] byProductKey = sProductKey.getBytes();

		//	replace '%' (0x25) by 'O'
		for (int l=0; l < nlen; l++ ) {
			if ( byProductKey[l] == 0x25 ) {
				byProductKey[l] = 0x4F;
			}
		}

		String sMySerialNr = new String ( byProductKey );
		// Keys longer than 9 characters use the long layout with the date from index 10 to the
		// end; a 15-character tryout key yields 5 date digits.
		if ( sMySerialNr.length() > 9 ) {
			nStellen = sMySerialNr.length()-(10);
			sMyVendor = sMySerialNr.substring (10);
			lExpiringDate = Base35ToDez(sMyVendor,nStellen);
		} else {
			// Shorter keys hold the value from index 4, after the checksum and the 2-digit ID.
			nStellen = sProductKey.length()-4;
			sMyVendor = sMySerialNr.substring (4);
			lExpiringDate = Base35ToDez(sMyVendor,nStellen);
		}						
		return lExpiringDate;
	}
/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get ID from file.
	* return 0 if error.
	*/
	public int getProductID ()	 {
		int ID = 0;					

		try {					
			OpenDataInputStream();
			// TYPE_RELINFO is 0; unlike getRelease, no checksum check precedes this read.
			FindTypePosition(0);

			//	Do: read data
			m_dinJTRel.skip(8);
			// The first payload int after type, length and checksum.
			ID = m_dinJTRel.readInt();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getProductID': "+ex);
		}
		CloseInputStream();
		return ID;
	}

/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get Release from file.
	* return "" if error.
	*/
	public  String getRelease ()	 {
		String sRelease = "";					

		if ( !checkChecksum(TYPE_RELINFO) ) return sRelease;

		try {					
			OpenDataInputStream();
			FindTypePosition(0);

			// Skips length and checksum, productID, serial int and version to reach the release
			// string.
			m_dinJTRel.skip(8);
			m_dinJTRel.readInt();
			m_dinJTRel.readInt();
			m_dinJTRel.readUTF();	// version
			sRelease = m_dinJTRel.readUTF();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getRelease': "+ex);
		}
		CloseInputStream();
		return sRelease;
	}

/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get remaining days till the expiring date
	* return 0 if error.
	*/
	public int getRemainingDays()	 {
		String 	sProductKey = "";
		int		nRemainDays = 0;
		int		nTagImJahr=0;

		try {					
			OpenDataInputStream();
			FindTypePosition(TYPE_CDKEY);

			//	do: read cdkey
			m_dinJTRel.skip(8);	
			sProductKey = m_dinJTRel.readUTF();

			// Keys shorter than 3 characters are treated as invalid and give 0.
			if ( sProductKey.length() < 3 ) { 
				System.out.println("'getRemainingDays()': invalid cdkey.");	
				CloseInputStream();	
				return 0; 	
			}
			long	lExpiringDate;

			//	expiring date in YYYYMMDD
			lExpiringDate = getExpiringDateLong(sProductKey);
			if ( lExpiringDate < 0L ) { System.out.println("lExpiringDate is negativ"); }

			int nEndYear=0,nEndMonth=0,nEndDay=0;
			String sExpiringDate = Long.toString( lExpiringDate, 10 );
			// The date text is cut by position, which assumes eight digits.
			nEndDay   = (int) Long.parseLong(sExpiringDate.substring(6));	
			nEndMonth = (int) Long.parseLong(sExpiringDate.substring(4,6));	
			nEndYear  = (int) Long.parseLong(sExpiringDate.substring(0,4));	

			Calendar calEndDate = Calendar.getInstance();						
			// Calendar months count from 0, hence nEndMonth-1; the time of day is kept, which
			// leaves the day of year unchanged.
			calEndDate.set (nEndYear,nEndMonth-1,nEndDay);

			Calendar calActuelDate = Calendar.getInstance();
			// Calendar fields 1 and 6 are YEAR and DAY_OF_YEAR.
			int nActuelYear = calActuelDate.get(1);
			int nActuelDOY = calActuelDate.get(6);
			nTagImJahr=calEndDate.get(6);

			// For an end date in a later year, the days left in the current year are added to the
			// end date's day of year: current day 300 of a 365-day year and end day 20 give 365 -
			// 300 + 20 = 85.
			if ( nEndYear > nActuelYear ) {
				//	day of year of the last day in the current year
				Calendar calEndYear = Calendar.getInstance();
				// Month 11, day 31 is December 31, whose day of year is 365 or 366 in a leap year.
				calEndYear.set(nActuelYear, 11, 31);
				int nTagIstJahresEnd = calEndYear.get(6);
				nRemainDays = nTagIstJahresEnd - (nActuelDOY) + nTagImJahr;
			}
			else 
				nRemainDays = nTagImJahr - (nActuelDOY);
		
			//	past dates give 0
			if ( (nEndYear < nActuelYear ) || (nRemainDays < 0 ))  nRemainDays = 0;
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getRemainingDays': "+ex);
		}						
		CloseInputStream();
		return nRemainDays;
	}	
/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get Revision from file.
	* return "" if error.
	*/
	public  String getRevision ()	 {
		String sRevision = "";					

		if ( !checkChecksum(TYPE_RELINFO) ) return sRevision;

		try {					
			OpenDataInputStream();
			FindTypePosition(0);

			// Skips length and checksum, productID and serial int, then version, release and
			// serial texts; the revision is the fourth string of the block.
			m_dinJTRel.skip(8);
			m_dinJTRel.readInt();
			m_dinJTRel.readInt();
			m_dinJTRel.readUTF();	// version
			m_dinJTRel.readUTF();	// release
			m_dinJTRel.readUTF();	// serial number
			sRevision = m_dinJTRel.readUTF();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getRevision': "+ex);
		}
		CloseInputStream();
		return sRevision;
	}

/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get SerialNumber from file.
	* return "" if error.
	*/
	public  String getSerialNumber ()	 {
		String sSerialNumber = "";					

		if ( !checkChecksum(TYPE_RELINFO) ) return sSerialNumber;

		try {					
			OpenDataInputStream();
			FindTypePosition(0);

			// Same skip as getRevision but stops at the third string, the serial text.
			m_dinJTRel.skip(8);
			m_dinJTRel.readInt();
			m_dinJTRel.readInt();
			m_dinJTRel.readUTF();	// version
			m_dinJTRel.readUTF();	// release
			sSerialNumber = m_dinJTRel.readUTF();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'SerialNumber': "+ex);
		}
		CloseInputStream();
		return sSerialNumber;
	}
/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get Version from file.
	* return "" if error.
	*/
	public  String getVersion ()	 {
		String sVersion = "";					

		if ( !checkChecksum(TYPE_RELINFO) ) return sVersion;

		try {					
			OpenDataInputStream();

			// TYPE_RELINFO here equals the 0 passed by the sibling getters.
			FindTypePosition(TYPE_RELINFO);

			//	do: read products
			m_dinJTRel.skip(8);
			m_dinJTRel.readInt();
			m_dinJTRel.readInt();
			sVersion = m_dinJTRel.readUTF();										
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getVersion': "+ex);
		}						
		CloseInputStream();
		return sVersion;
	}


/* ------------------	public method	---------------------------------------*/	
	/**
	* interpret CDKey and RelInfo from file.
	* return true if expired or invalid.
	*/
	public  boolean isExpired ( int nCurrentBasisProductID )	 {
		String sMySerialNr	= "";
		String MSG			= "";

		boolean bExpir		= true;
		boolean bDifferentProductID = false;

		// Any checksum failure of the release block counts as expired.
		if ( !this.checkChecksum(TYPE_RELINFO) ) {
			MSG = "Checksum Error.";
			return bExpir;
		}

		sMySerialNr = getSerialNumber();
		int nRelProductId = getProductID();
		
		// The given ID must be the basis ID or one of the additional IDs; otherwise the result
		// stays true and only an error text is prepared.
		if ( !isValidProductId(nCurrentBasisProductID) ) {
			bDifferentProductID = true;
			MSG = "Different Produkt IDs : iRelProductId = "+nRelProductId+" currrent Id="+nCurrentBasisProductID;
		}

		if ( bDifferentProductID == true ) {	
			
			//	if another productrelease used!
			String sLoc = System.getProperty("user.region"); 
			boolean bLocalSet = false;

			if ( null != sLoc ) {
				if ( sLoc.compareTo("DE") == 0 ) {
					MSG = "\n"+"W\u00e4hrend der Pr\u00fcfung der Releasedaten ist ein Fehler aufgetreten."+"\n\n";
					bLocalSet = true;
				}								
				if ( sLoc.compareTo("FR") == 0 ) {
					MSG = "\n"+"During checking the Release Info there occured an error."+"\n\n";
					bLocalSet = true;
				}
			}
			if ( !bLocalSet ) {
				MSG = "\n"+"During checking the Release Info there occured an error."+"\n\n";
			}
		} else {
			// Serial "0" marks a tryout, valid only while getRemainingDays is above 0, so the
			// expiry day itself already counts as expired.
			if ( sMySerialNr.compareTo("0") == 0 ) {
				int nDaysRemaining 	= getRemainingDays();
				String sDaysRemaining	= Integer.toString( nDaysRemaining,10 );
				if ( nDaysRemaining > 0 ) { bExpir = false; }

				//	language switch
				String sLoc = System.getProperty("user.region"); 
				boolean bLocalSet = false;

				if ( null != sLoc ) {
					if ( sLoc.compareTo("DE") == 0 ) {
						MSG = "\n"+"Sie arbeiten mit einer Try Out-Version."+"\n"+
							"Unterziehen Sie das Programm einer kritischen Pr\u00fcfung und \u00fcberzeugen Sie sich von seinen hervorragenden Eigenschaften. \n\n"+
							"Diese Version ist nicht f\u00fcr die gewerbliche Nutzung zugelassen. \n\n"+
							"Zuwiderhandlungen werden sowohl straf- als auch zivilrechtlich verfolgt und k\u00f6nnen schwere Strafen und Schadenersatz-\n"+
							"forderungen nach sich ziehen. \n"+
							"Eine lizenzierte Version dieses Produkts k\u00f6nnen Sie von HOB electronic oder einem autorisierten HOB-Vertriebsh\u00e4ndler beziehen.\n"+
							"___________________________________________________\n\n             Es verbleiben noch "+sDaysRemaining+" Tage zum Testen!";
						bLocalSet = true;
					}								
					if ( sLoc.compareTo("FR") == 0 ) {
						MSG = "\n"+"Vous travaillez avec une version test."+"\n"+
							"N'h\u00e9sitez pas \u00e0 tester ce programme de mani\u00e8re critique, vous serez conquis pas ses qualit\u00e9s.\n\n"+
							"Il est interdit de commercialiser cette version.\n\n"+
							"Les utilisations frauduleuses feront l'objet de poursuites civiles et p\u00e9nales et pourront \u00eatre sanctionn\u00e9es des peines pr\u00e9vues par la loi.\n"+
							"Vous pourrez obtenir une licence du produit chez HOB electronic ou l'une de ses succursales.\n"+
							"___________________________________________________\n\n             There are "+sDaysRemaining+" days remaining for your evaluation!";
						bLocalSet = true;
					}
				}
				if ( !bLocalSet ) 
					MSG = "\n"+"You are running a try-out version."+"\n"+
						"Use this version only to evaluate the product and test its features.\n\n"+
						"It is not permitted to use this program for business purposes.\n\n"+
						"Unauthorized use of this program or any portion of it may result in severe civil and criminal penalties and will"+
						" be prosecuted to the maximum extent possible under law.\n"+
						"A licensed  version of this product is available from HOB electronic or any authorized HOB distributor.\n"+
						"___________________________________________________\n\n             There are "+sDaysRemaining+" days remaining for your evaluation!";
			} else {	
				//	any SerialNr
				bExpir = false;
				// Any serial other than "0" counts as licensed and the date in the key is not
				// consulted; only an empty serial gives true.
				if ( sMySerialNr.length() < 1 ) { 
					System.out.println("Serialnumber less then 1 cipher");	
					bExpir = true;
				}
			}
		}
		return bExpir;
	}
		
/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* check, if productID is the basis productID or one of the additional productIDs
	* return false if not ok.
	*/
	public  boolean isValidProductId( int productID	)	 {	
		boolean bFound = false;					
		// Starts as the one-slot array {0}, so if reading fails the scan below stops at once and
		// returns false.
		int ic=0, iarAdditionalProductIDs[] = new int[1];

		try {					
			OpenDataInputStream();
			FindTypePosition(TYPE_RELINFO);

			//	do: read products
			m_dinJTRel.skip(8);
			int nRelProductId = m_dinJTRel.readInt();
			
			m_dinJTRel.readInt();
			m_dinJTRel.readUTF();
			m_dinJTRel.readUTF();	
			m_dinJTRel.readUTF();
			m_dinJTRel.readUTF();
			m_dinJTRel.readInt();
		
			//	scan for iarAdditionalProductIDs
			iarAdditionalProductIDs = getAdditionalProductIDs( m_dinJTRel.readUTF());
			iarAdditionalProductIDs[0] = nRelProductId;
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'getProductID': "+ex);
		}						
		CloseInputStream();
		// Scans up to the 0 terminator, so ID 0 never matches: basis 100 with "127,5" gives
		// {100,127,5,0}, making 100, 127 and 5 valid.
		do {
			if ( iarAdditionalProductIDs[ic] == 0 ) break;
			if ( iarAdditionalProductIDs[ic] == productID ) { bFound = true; break;}
		} while ( ++ic < iarAdditionalProductIDs.length );
		
		return bFound;
	}

/* ------------------	public method	---------------------------------------*/	
	/**
	* write new cdkey and serial number to existing JTREL file.
	* return false if not ok.
	*/
	public boolean	writeProductKey ( String sMyDez, String sProductKey ) {
		int	nlen				= 0;
		String sChecksum		= "";
		String sErgChecksum		= "";
		String sMySerialNr		= "";
		long dCheckErg			= 0; 
		double dVal				= 0;
		int		nValue			= 0;
		int		nFlags			= 0;

		NumberFormat f		= NumberFormat.getInstance (Locale.US);
		
		nlen = sProductKey.length();

		// less than 3 char to compare
		if ( nlen < 3 ) { return false; }
		if ( sMyDez.length() == 0 ) { return false; }

		byte[] byProductKey;
		try { 	byProductKey	= sProductKey.getBytes( ENCISO8859 );
		} catch(UnsupportedEncodingException ue) { 
			System.out.println("UnsupportedEncodingException: "+ue);
			return false; 
		}
		
		//	replace '%' (0x25) by 'O'
		for (int l=0; l < nlen; l++ ) {
			if ( byProductKey[l] == 0x25 ) {
				byProductKey[l] = 0x4F;
			}
		}														

		//	only 2 char
		try { sChecksum 	= new String( byProductKey, ENCISO8859 ).substring(0, 2);
		} catch(UnsupportedEncodingException ue) { 
			System.out.println("UnsupportedEncodingException: "+ue);
			return false; 
		}
		
		sMySerialNr = new String( byProductKey );
		
		//	check Checksum
		sErgChecksum = Base35Checksum(sMySerialNr.substring(2), sMyDez);
		// The checksum is checked as in checkProductKey before anything is written; a mismatch
		// leaves the file untouched.
		if ( sErgChecksum.compareTo(sChecksum) != 0 ) {
			System.out.println("Write JTrel: wrong checksum" );
			return false; 
		}

		try {
			dVal 	= f.parse(sMyDez).doubleValue();
		} catch(ParseException e) 	{ dVal = 0; }				
		nValue = 0;
		// Short keys hold a 2-digit ID at index 2 and, when sMyDez parses to a positive number, a
		// value from index 4 on; otherwise dCheckErg stays 0 and 0 is stored as the serial int.
		if ( nlen < 10 ) {
			
			//	get productid
			nValue  = (int) Base35ToDez(sMySerialNr.substring(2),2);

			//	get serialNumber
			if ( dVal > 0 ) {
				int nStellen = sMySerialNr.length()-4;
				dCheckErg  = Base35ToDez(sMySerialNr.substring (4),nStellen);
			}
		}
		else {
			//	get productid
			nValue  = (int) Base35ToDez(sMySerialNr.substring(3),3);
			
			// Long keys carry 4 flag digits at index 6, masked to 16 bits, and the trailing value
			// from index 10, again only for a positive serial.
			if ( dVal > 0 ) {										
				//	flags
				nFlags = (int) Base35ToDez(sMySerialNr.substring(6),4);
				nFlags &= 0xffff;
				
				//	get serialNumber
				int nStellen = sMySerialNr.length()-10;
				dCheckErg  = Base35ToDez(sMySerialNr.substring (10),nStellen);
			}
		}

		try {
			// Needs m_JTrelFilename set beforehand (see the constructors).
			JTrelFile =  new RandomAccessFile (m_JTrelFilename, "rw");
			if ( JTrelFile.length() > 0 ) {
				
				//	read RelInfo
				JTrelFile.seek    	   		 ( 0L );
				int off  				 		= (int) JTrelFile.getFilePointer();
				JTrelFile.readInt();	// type
				JTrelFile.readInt();	// length
				JTrelFile.readInt();	// checksum
				int productID					= JTrelFile.readInt();
				JTrelFile.readInt();

				String version    	  		 	= JTrelFile.readUTF();
				String sRelease    	  		 	= JTrelFile.readUTF();
				String productSerialNumber    	= JTrelFile.readUTF();
				String sRevision    	  		= JTrelFile.readUTF();
				int registerFlags				= JTrelFile.readInt();
				String sAdditionalProductIDs    = JTrelFile.readUTF();
				String sCDKeyFlags				= JTrelFile.readUTF();
				
				//	skip RelInfo
				JTrelFile.seek  ( 0L );
				// Re-reads the header to reach the cdkey block: skipping the stored length after
				// type and length lands on the cdkey type int.
				JTrelFile.readInt();	// type
				int nLen = JTrelFile.readInt();
				JTrelFile.skipBytes(nLen);

				//	read CDKey
				JTrelFile.readInt();	// type
				JTrelFile.readInt();	// length
				JTrelFile.readInt();	// checksum
				String sCDKey    	  		 	= JTrelFile.readUTF();
				// When these flags are 0, the stored serial has no '0' character (which excludes
				// the tryout serial "0") and the old key has the long layout, they are recovered
				// from digits 6 to 9 of the old key so they carry over into the new block.
				int nCDKeyFlags					= JTrelFile.readInt();
				
				//	flags from the old cdkey
				if ( nCDKeyFlags == 0 && productSerialNumber.indexOf("0") < 0 && sCDKey.length() > 9 ) {
					int ll = sCDKey.length();
					byte[] bar = sCDKey.getBytes();

					//	replace '%' (0x25) by 'O'
					for (int j=0; j < ll; j++ ) {
						if ( bar[j] == 0x25 ) {
							bar[j] = 0x4F;
						}
					}
					nCDKeyFlags = ((int) Base35ToDez(new String(bar).substring(6),4))&0xffff;	// skip checksum and productID
				}
				JTrelFile.seek    		 ( 0L );

				//	start with writing
				off  				 	 = (int) JTrelFile.getFilePointer();
				JTrelFile.writeInt		 ( 0 );	// int 4 byte
				JTrelFile.writeInt       ( 0 );
				JTrelFile.writeInt		 ( 0 );

				JTrelFile.writeInt		 ( productID );				// 4byte
				// The serial int takes the decoded value narrowed to int; the serial text takes
				// sMyDez, which isExpired later compares with "0".
				JTrelFile.writeInt		 ( (int) dCheckErg );
				JTrelFile.writeUTF		 ( version );
				JTrelFile.writeUTF		 ( sRelease );
				JTrelFile.writeUTF		 ( sMyDez );
				JTrelFile.writeUTF		 ( sRevision );

				JTrelFile.writeInt		 ( registerFlags );	
				JTrelFile.writeUTF		 ( sAdditionalProductIDs );
				JTrelFile.writeUTF		 ( sCDKeyFlags );
				
				//	end of write  
				WriteLengthAndChecksum	 ( off, TYPE_RELINFO_MIN );						

				//	write new cdKey	
				int cdKeyOff  				 	 = (int) JTrelFile.getFilePointer();

				//	type, length and checksum
				JTrelFile.writeInt		 ( TYPE_CDKEY );
				JTrelFile.writeInt		 ( 0 );
				JTrelFile.writeInt		 ( 0 );
				// The key is stored as given, '%' included; readers replace it when decoding.
				JTrelFile.writeUTF		 ( sProductKey );	// productKey
				// Old and new flags are combined bitwise.
				JTrelFile.writeInt		 ( nCDKeyFlags|nFlags );					// 4byte
				
				//	end of write  
				WriteLengthAndChecksum	 ( cdKeyOff, TYPE_CDKEY_MIN );

				JTrelFile.close			 ();
				return true;
			}
			else {				
				System.out.println("File doesn't contain release information: "+m_JTrelFilename);
				return false;
			}
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("Caught IOException 'Write JTrel': "+ex);
		}		
		return false;
	}

/* ------------------	PUBLIC	method	---------------------------------------*/	
	/**
	* get the product name from file: the version text of the release information names the product.
	* return "" if error.
	*/
	public  String getProductName ()	 {
		// The version string serves as the product name, including its release checksum check.
		return getVersion();
	}

   /**
    * Gewählte Produktschlüssel für eine Produkt-ID aus hobpk.dat lesen
    * @return Seriennummer an Position 0, CDKey an Position 1
    */
   public String[] getStoredProductKey(int ID)
   {
   	  String sCDKey = "";
   	  String[] sRet = new String[2];
   	  sRet[0] = "";
   	  sRet[1] = "";
   	  String sFileSeparator;
   	  
	  Properties pSettings = new Properties();
	  
	  sFileSeparator = System.getProperty("file.separator");
   	  // A properties file named hobpk.dat in the user's home directory, shared with the two put
   	  // methods.
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";

      try 
      {
         // A missing or unreadable file leaves both entries as "".
         pSettings.load(new FileInputStream(sProperty));

		 String sKeyID = String.valueOf(ID);
		 
		 // Entries are keyed "<ID>_Serial" and "<ID>_Key", e.g. "100_Serial" for ID 100.
		 sRet[0] = pSettings.getProperty(sKeyID+"_Serial","");
		 sRet[1] = pSettings.getProperty(sKeyID+"_Key","");

	  } catch(IOException e) {
	  }
	  return sRet;
   }

   /**
    * Save the application path in store
    * home-dir/hobpk.dat
    */
   public void putAppPathToStore(int ID, String paraAppPath)
   {
      String sFileSeparator;
   	  sFileSeparator = System.getProperty("file.separator");
   	  Properties pSettings = new Properties();
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";
   	  
   	  try 
   	  {
   	     // Existing entries are loaded first so saving keeps other products' values; a missing
   	     // file just starts empty.
   	     pSettings.load(new FileInputStream(sProperty));
   	  } catch(IOException e) {
      }

	  String sKeyID = String.valueOf(ID);
   	  
   	  String sAppPath = paraAppPath;
   	  int iPos = sAppPath.indexOf("www");
   	  // Cuts the path before "www" and drops the separator in front: "/opt/app/www/x" has "www" at
   	  // index 9 and becomes "/opt/app". A "www" at index 3 or less is kept.
   	  if (iPos > 3) // keep only the part before the www directory
   	  {
   	  	sAppPath = sAppPath.substring(0,iPos-1);
   	  	
   	  }
	  // Stored under "<ID>_AppPath".
	  pSettings.put(sKeyID+"_AppPath",sAppPath);

	  try 
	  {
	     // Writes all loaded and new entries back, replacing the file; failures are printed.
	     pSettings.save(new FileOutputStream(sProperty), "PK settings");
	  } catch(IOException e) {
        	System.out.println("cannot save properties."+sProperty+" Exception:"+e);
      }
	 }

   /**
    * Save the selected product key to the store
    * home-dir/hobpk.dat
    */
   public void putProductKeyToStore(int ID, String[] sPK)
   {
   	  String sFileSeparator;
   	  sFileSeparator = System.getProperty("file.separator");
   	  Properties pSettings = new Properties();
   	  String sProperty = System.getProperty("user.home") + sFileSeparator + "hobpk.dat";
   	  
   	  try {
   	     // Loads existing entries so other products' settings are kept; a missing file starts
   	     // empty.
   	     pSettings.load(new FileInputStream(sProperty));
   	  } catch(IOException e) {
      }
   	  
	  String sKeyID = String.valueOf(ID);
   	  
	  // sPK needs at least two elements, serial at index 0 and key at index 1, the same order
	  // getStoredProductKey returns.
	  pSettings.put(sKeyID+"_Serial",sPK[0]);
	  pSettings.put(sKeyID+"_Key",sPK[1]);
      try 
      {
	     pSettings.save(new FileOutputStream(sProperty), "PK settings");
      } catch(IOException e) {
      }
	 }
}
