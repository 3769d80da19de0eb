package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, deutsche Sprache
 */
public class JProductKeyResource_de extends ListResourceBundle{
	/**
	 * German texts; a key missing here falls back to JProductKeyResource, so keep key names
	 * identical. Spaces inside the strings are printed as they stand.
	 */
	static final Object[][] contents = {
	{"TITLE",					"HOB Software - Produktschl\u00fcssel"},
	{"FREE",				"%PRODUCT% freischalten.  "},
	{"ENTER_PATH",			"Bitte Installationspfad f\u00fcr %PRODUCT% angeben:"},
	{"ENTER_PRODUCTKEY",	"Bitte geben Sie den zugeh\u00f6rigen Produktschl\u00fcssel ein:    "},
	{"PRODUCTKEY",				"Produktschl\u00fcssel"},
	{"PRODUCTKEY_OK",			"\n%PRODUCT% ist freigeschaltet!"},
	{"PRODUCTKEY_WRONG",	"Ung\u00fcltiger Produktschl\u00fcssel, bitte Eingabe korrigieren."},
	{"ID_DOESNOTFIT",		"Eingegebener Produktschl\u00fcssel passt nicht zu %PRODUCT%."},
	{"JTREL_DIR",			"Ung\u00fcltiges Verzeichnis f\u00fcr %PRODUCT%, bitte Pfadangabe korrigieren."},
	{"OK",		           "       OK        "},
    {"CANCEL",	           "  Tryout     "},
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
