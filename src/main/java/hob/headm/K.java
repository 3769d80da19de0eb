/*
 * Holds only static final constants and no methods, so it keeps no state and needs no call order;
 * other code reads the values as K.NAME. The values fall into three kinds: bit flags that combine
 * with OR and split again with their matching mask, codes numbered in sequence by adding one to
 * the previous constant, and string keys, file names, prefixes and separators. Several groups
 * reuse the same numbers, so a value only means something when compared against its own group.
 */
package hob.headm;

public class K {

  /*
   *  K (K-onstants) provides a very simple but effective way to share static data
   */

	public final static int CABBASE_NONE		= 0x00000000;
	/**
	 * Each flag is a single bit, so several can be ORed into one int. CABBASE_ALL (0xFF) covers
	 * the low eight bits, which includes these three flags and five bits that no constant here
	 * names. CABBASE_NONE is zero, so it tests false against every flag.
	 */
	public final static int CABBASE_JTERM		= 0x00000001;
	public final static int CABBASE_JWT			= 0x00000002;
	public final static int CABBASE_FTPB		= 0x00000004;
	public final static int CABBASE_ALL			= 0x000000FF;

	/**
	 * Slots 0 to 2 of a three-element array; INDEX_SIZE equals the count, so an array sized with
	 * it has exactly one slot per index.
	 */
	public final static int INDEX_H				= 0;
	public final static int INDEX_L				= 1;
	public final static int INDEX_S				= 2;
	public final static int INDEX_SIZE			= 3;

	/**
	 * Both limits are 255, so each component ranges over 0..255 and fits in one unsigned byte.
	 */
	public final static int HLS_MAX				= 255;
	public final static int RGB_MAX				= 255;

	public final static int H_UNDEFINED			= 0;

	/**
	 * The factor is kept as an integer pair, so it can be applied in integer arithmetic;
	 * multiplying first keeps precision, e.g. 205 * 7 / 10 = 143, while 205 / 10 * 7 = 140.
	 */
	public final static int DEFAULT_FACTOR_NUMERATOR    = 7;
	public final static int DEFAULT_FACTOR_DENOMINATOR  = 10;

	public final static String H_CUSTOMCOL_HLP					= "DlgCustColor.html";

	public final static String FEATURE_IMAGEDIR         = "image.dir";
	public final static String FEATURE_USRIMAGEDIR      = "usrimage.dir";
	public final static String IMAGE_LIST               = "images.properties";

	public final static String FEATURE_CABBASE			= "cabbase";
	public final static String FEATURE_APPLET			= "applet";
	public final static String FEATURE_LOCALE			= "locale";
	public final static String FEATURE_RELINFO			= "relinfo";
	public final static String FEATURE_COMPONENTS		= "components";
	public final static String FEATURE_RESBUNDLE		= "resBundle";
	public final static String FEATURE_RESBUNDLE_CLASSIC  = "resBundleClassic";
	public final static String FEATURE_FLTOOL			= "fltool";

	public final static String FTP_ANONYMOUS			= "anonymous";
	/**
	 * Port 21 is the standard FTP control port.
	 */
	public final static int    FTP_PORT 				      			= 21;

	// buttons
  public static final int BTN_MASK		       =   0xffff;
	/**
	 * Each button is one bit inside the low 16 bits that BTN_MASK (0xffff) covers; the nine
	 * buttons use bits 0 to 8, so style & BTN_MASK yields the button set.
	 */
	public static final int BTN_OK		       =   0x0001;
	public static final int BTN_CANCEL  		   =   0x0002;
	public static final int BTN_YES			       =   0x0004;
	public static final int BTN_NO				     =   0x0008;
  public static final int BTN_HELP	         =   0x0010;
	public static final int BTN_YESTOALL   	   =   0x0020;
	public static final int BTN_NOTOALL  	     =   0x0040;
  public static final int BTN_ADD				     =   0x0080;
  public static final int BTN_UPDATE		     =   0x0100;

	/**
	 * The icon is a three-bit field in bits 16 to 18, not a set of flags: INFO, WARN, ERROR and
	 * QUESTION are 1, 2, 3 and 4 shifted left by 16. Compare (style & ICN_MASK) == ICN_ERROR; a
	 * plain AND test misleads, since ICN_ERROR & ICN_INFO is 0x10000, which is nonzero.
	 */
	public static final int ICN_MASK		       =    0x70000;
	public static final int ICN_INFO			     =    0x10000;
	public static final int ICN_WARN		  	   =    0x20000;
	public static final int ICN_ERROR			   =    0x30000;
  public static final int ICN_QUESTION     	 =    0x40000;

	/**
	 * Bit 19 sits just above the icon field, so buttons, icon and this bit share one int without
	 * overlap; e.g. BTN_YESNO | ICN_QUESTION | CHK_MASK = 0xC000C.
	 */
	public static final int CHK_MASK		  	   =    0x80000;

	/**
	 * Ready-made button sets: 0x3, 0xC and 0xE.
	 */
	public static final int BTN_OKCANCEL	   	 =    BTN_OK | BTN_CANCEL;
	public static final int BTN_YESNO		   	   =    BTN_YES | BTN_NO;
	public static final int BTN_YESNOCANCEL 	 =    BTN_YES | BTN_NO | BTN_CANCEL;
	/**
	 * 0x006E, which is Yes, No, Cancel, Yes-to-all and No-to-all.
	 */
	public static final int BTN_YESALLNOALLCANCEL      = BTN_YES | BTN_NO | BTN_CANCEL |
		                                                BTN_YESTOALL | BTN_NOTOALL;

	/**
	 * Single-character delimiters; the backslash literal is one character. PNODE_ESC is assigned
	 * from an int constant, which Java allows because the value fits in a char.
	 */
	public static final char PNODE_START  							= '<';
	public static final char PNODE_END							    = '>';
	public static final char PNODE_SEP							    = '|';
	public static final char PNODE_EQUALS						    = '=';
	public static final char PNODE_PATHSEP						  = '\\';
	public static final char PNODE_ESC							    = 0xA1;

	public static final String PNODE_TRUE                   = "Y";
	public static final String PNODE_FALSE                  = "N";


  public  static final String CLIPBOARD_HEADER      =  "HOBEMU";

  public  final static int I_D_CLIPBOARD_COUNT      =  1;

  public  final static String I_E_COUNT    	  	    =  "Count";
	public  final static String I_E_EMUTYP        		=  "EmuTyp";    // see I_V_EMUTYP
	public  final static String I_E_SCHTYP        		=  "SchTyp";
	public  final static String I_E_DATA        	 		=  "Data";

	/**
	 * Emulator type values 0 and 1.
	 */
	public  final static int I_V_EMUTYP_TE      			=  0;
  public  final static int I_V_EMUTYP_JWT     			=  1;

  /**
   * The default emulator type is the first value, 0.
   */
  public  final static int I_D_EMUTYP         			=  I_V_EMUTYP_TE;
  public  final static String I_D_SCHTYP           	=  "";

  public  final static String ACTION_OK               = "Ok";
  public  final static String ACTION_CANCEL           = "Cancel";

	public  final static String PROP_SEL							  =  "select";
	public  final static String PROP_UNDEF							=  "undefined";

  /**
   * Each constant adds one to the one before it, giving 0 to 3; inserting a new type in the middle
   * shifts every later value.
   */
  public final static int POINT_TYP_NODE            =  0;
  public final static int POINT_TYP_HANDLE          =  POINT_TYP_NODE +1;
	public final static int POINT_TYP_GAPINDENT				=	 POINT_TYP_HANDLE+1;
	public final static int POINT_TYP_WHITESPACE			=	 POINT_TYP_GAPINDENT+1;

  public final static int NODE_TYP_UNDEFINED        = 0;
  public final static int NODE_TYP_CONTRACTED       = 1;
  public final static int NODE_TYP_EXPANDED         = 2;

  /**
   * The numbering splits into two bits: bit 0 marks the invalid cases (1, 3) and bit 1 marks the
   * UNC cases (2, 3), so v & 1 and v & 2 each test one property.
   */
  public final static int DIR_VALID					        = 0;
  public final static int DIR_INVALID				        = 1;
  public final static int DIR_VALID_UNC				      = 2;
  public final static int DIR_INVALID_UNC			      = 3;

  public final static String IMG_MYCOMP           	= "SMALL_MYCOMP.gif";
  public final static String IMG_DIR                = "SMALL_DIR.gif";
  public final static String IMG_DRV                = "SMALL_DRVMAP.gif";

  public final static String RASTER_LIST						= "fontlist.hxml";
  public final static String K_HOBFONTS			        = "/hob/fonts";

	/**
	 * Horizontal alignment uses bits 0 and 1 (AL_H_ALL) and vertical alignment uses bits 2 and 3
	 * (AL_V_ALL). CENTER is 0 in both, so a plain 0 means centred both ways, and JUSTIFY equals
	 * its mask, so read a field with equality after masking. Example: AL_H_RIGHT | AL_V_BOTTOM =
	 * 0x0A; 0x0A & AL_H_ALL = 0x02 (RIGHT), and 0x0A & AL_V_ALL = 0x08 (BOTTOM).
	 */
	public final static int AL_H_ALL					        =   0x03;
	public final static int AL_H_CENTER				        =   0x00;
	public final static int AL_H_LEFT				        	=   0x01;
	public final static int AL_H_RIGHT				        =   0x02;
	public final static int AL_H_JUSTIFY					    =   0x03;

	public final static int AL_V_ALL      				=   0x0C;
	public final static int AL_V_CENTER   				=   0x00;
	public final static int AL_V_TOP      				=   0x04;
	public final static int AL_V_BOTTOM   				=   0x08;
	public final static int AL_V_JUSTIFY      		=   0x0C;

	public final static String RB_TOOLS						  = "hob.tools.res.ResTools";

	public final static int TIE_NFY_REN							=	0;
	public final static int TIE_NFY_DEL							= TIE_NFY_REN + 1;

	public final static int TIE_TYP_CREATE_ALWAYS		=	-1;

	public final static String SER_METHOD_SERIAL				=	"save";
	public final static String SER_METHOD_DESERIAL			=	"load";
	public final static String SER_NULL_PREFIX					=	"-";
	public final static String SER_TYPE_PREFIX					=	".";
	public final static String SER_COUNT								=	"#";


	public  final static String I_E_SCHNAME        		=  "SSName";
	public  final static String I_D_SCHNAME        		=  "";

	/**
	 * The unknown value is -1, below the zero-based codes, so it never collides with a real
	 * vendor.
	 */
	public  final static int                VENDOR_UNKOWN        = -1;
	public	final static int				VENDOR_MICROSOFT        	=					 0;
	public	final static int				VENDOR_NETSCAPE         	=		VENDOR_MICROSOFT+1;

	public  final static String strEmpty        =  "";
	/**
	 * strPutArgSep is the single NUL character. U+FFFF and U+FFFE are Unicode noncharacters, which
	 * ordinary text does not contain. strEmptyString is one character long, so unlike strEmpty it
	 * is not empty and isEmpty() returns false on it.
	 */
	public  final static String strPutArgSep       	=  "\0";
	public  final static String strArrayArgSep			 =	 "\uffff";
	public  final static String strEmptyString     	=  "\ufffe";

  /**
   * Chained codes: WINDOWS 0, LINUX 1, OS_2 2, MAC 3, SUN 4, SOLARIS 5, AIX 6, HP_UX 7, with -1
   * for unknown.
   */
  public  final static int                OS_UNKNOWN           = -1;
  public 	final static int					OS_WINDOWS           =	 0;
	public 	final static int					OS_LINUX           	 =	OS_WINDOWS+1;
	public 	final static int					OS_2	 			 =	OS_LINUX  +1;
	public 	final static int					OS_MAC				 =	OS_2      +1;
	public 	final static int					OS_SUN				 =	OS_MAC    +1;
	public 	final static int					OS_SOLARIS			 = OS_SUN    +1;
	public 	final static int					OS_AIX             	 = OS_SOLARIS+1;
	public 	final static int					OS_HP_UX             = OS_AIX  +1;


	/**
	 * This group restarts at 0, so OS_WINDOWS_95 equals OS_WINDOWS and OS_WINDOWS_98 equals
	 * OS_LINUX; compare a value only against the group it came from.
	 */
	public 	final static int					OS_WINDOWS_95        =   0;
	public 	final static int					OS_WINDOWS_98        =	OS_WINDOWS_95+1;
	public 	final static int					OS_WINDOWS_NT        =	OS_WINDOWS_98+1;
	public 	final static int					OS_MAC_OS_9          =	OS_WINDOWS_NT+1;
	public 	final static int					OS_MAC_OS_X          =	OS_MAC_OS_9 +1;


	public  final static int                VERSION_UNKNOWN       = -1;
	/**
	 * Codes 0, 1 and 2 in chain order, with VERSION_UNKNOWN at -1 below them.
	 */
	public 	final static int					JDK_1_1_x        =   0;
	public 	final static int				   	JDK2_1_x_x				=	 JDK_1_1_x+1;
	public 	final static int				 	JDK2_1_4_1         =  JDK2_1_x_x+1;

	public	final static String					USERHOME_PARAM			="userhome";
	public	final static String					MULTIHOME				="multihome";

	// used in text textfields
	public final static int NORMAL = 0;
	/**
	 * Exclusive modes numbered 0 to 8, not flags; ORing two gives another mode, e.g. INTEGER_ONLY
	 * | TEXT_ONLY = 3, which is UPPERCASE_ONLY.
	 */
	public final static int INTEGER_ONLY = 1;
	public final static int TEXT_ONLY = 2;
	public final static int UPPERCASE_ONLY = 3;
	public final static int LOWERCASE_ONLY = 4;
	public final static int DOUBLE_ONLY = 5;
	public final static int INTEGER_NEG = 6;
	public final static int DOUBLE_NEG  = 7;
	public final static int HEX_ONLY    = 8;

  public final static int I_V_MIN_TXT_FLD       = 1;
  public final static int I_V_MAX_TXT_FLD       = 260;

	/**
	 * 65534 is one below the 65535 that I_V_PRN_MAX_PRT allows.
	 */
	public final static int I_V_MAX_PORT 	 		  = 65534;

	/**
	 * Printer types 0 to 5; I_V_PRN_TOT_TYPES equals their count, so a new type would take 6 and
	 * the count would have to rise with it.
	 */
	public final static int I_V_PRN_PRT_PRN			= 0;
	public final static int I_V_PRN_PCL_PRN			= 1;
	public final static int I_V_PRN_LPR_LPD			= 2;
	public final static int I_V_PRN_IP_PRN			= 3;
	public final static int I_V_PRN_FILE_PRN		= 4;
	public final static int I_V_PRN_LOC_PRN			= 5;
	public final static int I_V_PRN_TOT_TYPES   = 6;

	/**
	 * Chained codes 0, 1 and 2.
	 */
	public final static int I_V_PRN_BUFF 			  =	0;
	public final static int I_V_PRN_0_LEN 			=	I_V_PRN_BUFF+1;
	public final static int I_V_PRN_MAX_LEN			=	I_V_PRN_0_LEN+1;

	public final static int I_V_PRN_MIN_PRT 		= 1;
	public final static int I_V_PRN_MAX_PRT 	  = 65535;

	public final static int I_V_PRN_TXT_PRT 		=	5;

	public final static int I_V_PRN_FILE_APP = 0;
	public final static int I_V_PRN_FILE_NUM = 1;
	public final static int I_V_PRN_FILE_REP = 2;

	public final static String I_V_DRV_COLOR_300 = "color 300 dpi";
	public final static String I_V_DRV_MONO      = "mono";
	public final static String I_V_DRV_OTHER     = "...";

	// prn settings
	public final static String I_D_PRN_PRT          =  "LPT1:";
	/**
	 * 0x203 is 515 in decimal.
	 */
	public final static int I_D_PRN_IPP_IP_PRT   = 9100;
	public final static int I_D_PRN_LPR_IP_PRT   = 0x203;
	public final static int I_D_PRN_IP_LOCPRT    = 721;
  /**
   * The default mode is the first printer type, 0.
   */
  public final static int I_D_PRN_MODE         = I_V_PRN_PRT_PRN;

	/**
	 * This literal has the same text as I_V_DRV_COLOR_300 but is a separate constant, so editing
	 * one does not change the other, and equals() matches them only while they agree.
	 */
	public final static String I_D_EASY_PRN_DRV     ="color 300 dpi";

  public final static String H_DLGPRNIP = "DlgPrnIP.html";
  public final static String H_DLGPRNLOC = "DlgPrnLoc.html";
  public final static String H_DLGPRNLPR = "DlgPrnLPR.html";
  public final static String H_DLGPRNPCL = "DlgPrnPCL.html";
  public final static String H_DLGPRNPRT = "DlgPrnPrt.html";
  public final static String H_DLGPRNFILE = "DlgPrnFile.html";
  public final static String H_DLGSELWINPRN = "DlgSelWinPrn.html";


	public final static String K_JTERM_USERPATH			=	"hob_jportal";
	public final static String K_JWS_CACHE_PATH			=	".jwscache";

	/**
	 * Combining the pieces gives, for example, K_HOBPROPS + "x" + K_DOTHXML = "/hob/props/x.hxml":
	 * the prefix brings both slashes and the suffix brings the dot.
	 */
	public final static String K_HOBPROPS				    = "/hob/props/";
	public final static String K_DOTHXML			      = ".hxml";

	public final static String NETS_CLS_PTH_JAVA        =	"java";
	public final static String NETS_CLS_PTH_CLASSES     =	"classes";


  public  final static String I_E_VERSION					 =	"version";
  public  final static int    I_D_VERSION          =	 0;

  public  final static String I_E_FILETYPE         =  "type";
  public  final static String I_E_FROM             =  "from";
  public  final static String I_E_TO               =  "to";

  /**
   * File type values 0 and 2; the default of -1 matches neither.
   */
  public  final static int I_V_FILETYPE_CLASS      =  0;
  public  final static int I_V_FILETYPE_ZIP        =  2;

  public  final static int    I_D_FILETYPE         =  -1;
  public  final static String I_D_FROM             =  "";
  public  final static String I_D_TO               =  "";

  public  final static String I_E_LOAD_TYPE        =  "loadtype";
  /**
   * CLASS (1) and ZIP (4) are separate bits, so ALL is 5 and NONE is 0. This ZIP value differs
   * from I_V_FILETYPE_ZIP (2).
   */
  public  final static int    I_V_LOAD_NONE        =  0;
  public  final static int    I_V_LOAD_CLASS       =  1;
  public  final static int    I_V_LOAD_ZIP         =  4;
  public  final static int    I_V_LOAD_ALL         =  I_V_LOAD_CLASS | I_V_LOAD_ZIP;
  public  final static int    I_D_LOAD_TYPE        =  I_V_LOAD_NONE;


  public  final static String I_E_OS               =  "OS";
  public  final static String I_E_CHMOD            =  "chmod";
  /**
   * The default is the string "-1", not an int, so it compares with equals().
   */
  public  final static String I_D_CHMOD            =  "-1";

  /**
   * The codes are strings meant to follow the prefix; e.g. SSLERR + SSLERR_NOCLASS gives
   * "HSSL-RETCODE:-4".
   */
  public  final static String SSLERR               =   "HSSL-RETCODE:";
  public  final static String SSLERR_NO_COMPONENT  =   "-2";
  public  final static String SSLERR_READFAILD     =   "-3";
  public  final static String SSLERR_NOCLASS       =   "-4";
  public  final static String SSLERR_HTTPPROXY_ERR   =   "-5";
  public  final static String SSLERR_HTTPPROXY_RETRY =   "-6";

  /**
   * Same scheme, e.g. SSHERR + SSHERR_NOCLASS gives "HSSH-RETCODE:-8071".
   */
  public  final static String SSHERR               =   "HSSH-RETCODE:";
  public  final static String SSHERR_NO_COMPONENT  =   "-8070";
  public  final static String SSHERR_NOCLASS       =   "-8071";



  public  final static String FILE_LOCALVAR          =  "localvar.properties";
  public  final static String FILE_HOBR              =  "r.hxml";

	// list view modes
  public  final static int    DETAIL_MODE            =   0;
  /**
   * View modes chain from 0 to 3.
   */
  public  final static int    LARGE_ICONS_MODE       =   DETAIL_MODE+1;
  public  final static int    SMALL_ICONS_MODE       =   LARGE_ICONS_MODE+1;
  public  final static int    LIST_MODE              =   SMALL_ICONS_MODE+1;

  public  final static int    SMALL_CELL_HEIGHT      =  18;
  public  final static int    LARGE_CELL_HEIGHT      =  32;

  // preference bit masks
	public  final static int BIT_MASK_COLOR               = 0x7;       /*  bits 0-2 */
	/**
	 * Reading a packed value p: the color is p & 0x7 (0 to 7), the highlight attribute is (p &
	 * 0x70) >> 4, and the back color starts at bit 9. For p = 0x25, color is 5 and highlight is 2.
	 * Bits 3, 7 and 8 fall under neither mask.
	 */
	public  final static int BIT_MASK_HIGHLIGHT_ATTR      = 0x70;      /*  bits 4-6 */

	public  final static int BIT_SHIFT_BACKCOLOR          =  9;

	/**
	 * The prefix ends with a colon and a space, so appended text reads after a gap.
	 */
	public final static String EXCEP_STRING								="HOB-EA: ";
}
