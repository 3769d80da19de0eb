/*
 * Holds the English texts for the applet's labels, buttons, titles and messages, which are looked
 * up by key through ResourceBundle.getBundle. SubstituteKeyword replaces %PRODUCT% inside a value
 * with the product name before display. The OK, CANCEL and BROWSE values are both button captions
 * and the action commands that actionPerformed compares. They must therefore differ from each
 * other. TRYOUT_UNTIL and TRYOUT_EXPIRED end with a space because the expiry date is appended to
 * them.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

public class JProductKeyResource extends ListResourceBundle
{
	public Object[][] getContents ()
	{
		return( contents );
	}

	/**
	 * Each row pairs a key with its String value, and getContents returns this array itself.
	 */
	static final Object[][] contents =
	{
			{ "TITLE",   			"Vendor Software - Product Key" },
			{ "FREE",   			"Register %PRODUCT%.                 " },
			{ "ENTER_PATH",   		"Please enter installation path of %PRODUCT%:     " },
			{ "SEARCH_PATH", 		"Search Application Path" },
			{ "ENTER_PRODUCTKEY", 	"Please enter the appropriate product key:                  " },
			{ "PRODUCTKEY", 		"Product Key" },
			{ "PRODUCTKEY_OK", 		"\n%PRODUCT% is registered!" },
			{ "PRODUCTKEY_WRONG", 	"Product key is invalid, please enter the correct product key." },  
			{ "PRODUCTKEY_ILLEGAL", "Invalid serial number" },  
			{ "ID_DOESNOTFIT", 		"Specified product key does not match %PRODUCT%." },
			{ "JTREL_DIR", 			"%PRODUCT% directory is invalid, please enter the correct directory." },
			{ "OK", 				"  OK  " },
			{ "CANCEL", 			" Evaluation Version " },  
			{ "BROWSE", 			"  Browse...  " },

			{ "MSG_ORDER",     		"Order now" }, 
			{ "MSG_EXTEND",     	"Extend evaluation period" }, 
			{ "URL_EXTEND",     	"http://www.vendor.example/evaluationkey-en.htm" }, 
			{ "URL_WEBSHOP",		"https://webshop.vendor.example/scripts/hauptseite.php?lang=eng" },
			{ "FULL_VERSION",		"Full version " }, 
			{ "TRYOUT_UNTIL",		"This evalutation version expires on: " }, 
			{ "TRYOUT_VERSION",		"Evaluation version  " },
			{ "TRYOUT_EXPIRED",		"This evaluation version has expired!\nIt expired on: " },
	};
}
