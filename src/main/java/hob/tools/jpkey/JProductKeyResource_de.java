/*
 * German texts for the jpkey tool, served as key/value pairs through ListResourceBundle; jpkeyc
 * loads the bundle family by base name, and ResourceBundle picks this one for a German default
 * locale. Keys must match those passed to getString, and %PRODUCT% in a value is replaced with the
 * product name by jpkeyc's SubstituteKeyword.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

public class JProductKeyResource_de extends ListResourceBundle
{
	public Object[][] getContents()
    {
	    return contents;
    }

	/**
	 * Umlauts are built by casting code points to char, which keeps the source ASCII-only. Leading
	 * and trailing blanks in values are part of the text and are shown as given.
	 */
	static final Object[][] contents =
    {
		// Help-Strings
		{ "TITLE", "Vendor Software - Produktschl" + (char)252 + "ssel" },
		{ "FREE", "%PRODUCT% freischalten.  " },
		{ "ENTER_PATH", "Bitte Installationspfad f" + (char)252 + "r %PRODUCT% angeben:" },
		{ "SEARCH_PATH", "Anwendungsverzeichnis" },
		{ "ENTER_PRODUCTKEY", "Bitte geben Sie den zugeh" + (char)246 + "rigen Produktschl" + (char)252 + "ssel ein:    " },
		{ "PRODUCTKEY", "Produktschl" + (char)252 + "ssel" },
		{ "PRODUCTKEY_OK", "\n%PRODUCT% ist freigeschaltet!" },
		{ "PRODUCTKEY_WRONG", "Ung" + (char)252 + "ltiger Produktschl" + (char)252 + "ssel, bitte Eingabe korrigieren." },
		{ "PRODUCTKEY_ILLEGAL", "Ung" + (char)252 + "ltige Seriennummer" },
		{ "ID_DOESNOTFIT", "Angegebener Produktschl" + (char)252 + "ssel passt nicht zu %PRODUCT%." },
		{ "JTREL_DIR", "Ung" + (char)252 + "ltiges Verzeichnis f" + (char)252 + "r %PRODUCT%, bitte Pfadangabe korrigieren." },
		// Buttons
		{ "OK", "  OK  " },
		{ "CANCEL", "  Testversion  " },
		{ "BROWSE", "  Suchen...  " },
		{ "MSG_ORDER", "Jetzt bestellen" },
		{ "MSG_EXTEND", "Test verl" + (char)228 + "ngern" },
		{ "URL_EXTEND", "http://www.vendor.example/evaluationkey-de.htm" },
		{ "URL_WEBSHOP", "https://webshop.vendor.example/scripts/hauptseite.php?lang=ger" },
		// Title
		{ "FULL_VERSION", "Vollversion  " },
		{ "TRYOUT_UNTIL", "Diese Testversion ist g" + (char)252 + "ltig bis: " },
		{ "TRYOUT_VERSION", "Testversion  " },
		{ "TRYOUT_EXPIRED", "Der Testzeitraum ist abgelaufen!\nG" + (char)252 + "ltigkeit endete am: " },
    };
}
