package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, default-Sprache
 */
public class JProductKeyResource extends ListResourceBundle{
	/**
	 * Fallback texts when no locale class matches; every key read by jpkeyc must exist here.
	 * %PRODUCT% is replaced by SubstituteKeyword, and leading or trailing spaces are printed as
	 * they stand.
	 */
	static final Object[][] contents = {
	{"TITLE",					"HOB Software - Produktschl\u00fcssel"},
	{"FREE",				"%PRODUCT% freischalten.             "},
	{"ENTER_PATH",			"Bitte Installationspfad f\u00fcr %PRODUCT% angeben:"},
	{"ENTER_PRODUCTKEY",	"Bitte geben Sie den zugeh\u00f6rigen Produktschl\u00fcssel ein:   "},
	{"PRODUCTKEY",				"Produktschl\u00fcssel"},
	{"PRODUCTKEY_OK",			"\n%PRODUCT% ist freigeschaltet!"},
	{"PRODUCTKEY_WRONG",	"Ung\u00fcltiger Produktschl\u00fcssel, bitte Eingabe korrigieren."},
	{"ID_DOESNOTFIT",		"Eingegebener Produktschl\u00fcssel passt nicht zu %PRODUCT%."},
	{"JTREL_DIR",			"Ung\u00fcltiges Verzeichnis f\u00fcr %PRODUCT%, bitte Pfadangabe korrigieren."},
	{"OK",		           "       OK       "},
    {"CANCEL",	           "  Tryout  "},
	{"BROWSE",	           "  Suchen...  "},
	{"FULL_VERSION",    	"Vollversion      "},
	{"TRYOUT_UNTIL",    	"Diese Tryout-Version ist g\u00fcltig bis: "},
	{"TRYOUT_VERSION",    	"Tryout-Version    "},
               };


  //** Override the method 
  public Object[][] getContents() { 
	return contents; 
  } 
}
