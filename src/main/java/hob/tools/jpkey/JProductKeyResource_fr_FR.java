/*
 * Supplies the product-key dialog texts as a ListResourceBundle for the fr_FR locale, which
 * ResourceBundle tries before the plain fr bundle.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

/**
 * Ressource-Bundle, englische Sprache
 */
public class JProductKeyResource_fr_FR extends ListResourceBundle{
	/**
	 * Entries equal those of the fr bundle, so each key is found here without falling back.
	 */
	static final Object[][] contents = {
	{"TITLE",				"HOB Software - Product Key"},
	{"FREE",				"Register %PRODUCT%.              "},
	{"ENTER_PATH",			"Please enter installation path of %PRODUCT%:"},
	{"ENTER_PRODUCTKEY",	"Please enter the appropriate product key:" },
	{"PRODUCTKEY",			"Product Key"},
	{"PRODUCTKEY_OK",		"\n%PRODUCT% is registered!"},
	{"PRODUCTKEY_WRONG",	"Product key is invalid, please enter the correct product key."},
	{"ID_DOESNOTFIT",		"Entered product key doesn't fit to %PRODUCT%."},
	{"JTREL_DIR",			"%PRODUCT% directory is invalid, please enter the correct directory."},
	{"OK",		           "    OK    "},
	{"CANCEL",           "  Tryout  "},
	{"BROWSE",           "Browse..."},
	{"FULL_VERSION",    	"Full version      "},
	{"TRYOUT_UNTIL",    	"This Tryout-Version expires at: "},
	{"TRYOUT_VERSION",    	"Tryout version    "},
               };


  //** Override the method 
  public Object[][] getContents() { 
	// The same static array is returned on each call.
	return contents; 
  } 
}
