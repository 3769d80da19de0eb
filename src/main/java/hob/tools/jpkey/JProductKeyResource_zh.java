/*
 * Chinese texts for the jpkey tool as a ListResourceBundle, chosen by ResourceBundle for a Chinese
 * locale and also the parent of the zh_CN bundle. Lookup is by key, so the order of entries does
 * not matter, such as PRODUCTKEY_ILLEGAL coming last.
 */
package hob.tools.jpkey;

import java.util.ListResourceBundle;

public class JProductKeyResource_zh extends ListResourceBundle
{
	public Object[][] getContents()
    {
	    return contents;
    }

	/**
	 * Values are written as Unicode escapes, padding blanks are kept as shown, and %PRODUCT% must
	 * stay literal for SubstituteKeyword. ResourceBundle searches the parent bundle for any key
	 * that is absent here, such as MSG_ORDER.
	 */
	static final Object[][] contents =
    {
		// Help-Strings
		{ "TITLE", "Vendor \u8f6f\u4ef6 - \u4ea7\u54c1\u94a5\u5319\u7801" },
		{ "FREE", "\u6ce8\u518c %PRODUCT%.  " },
		{ "ENTER_PATH", "\u8bf7\u8f93\u5165 %PRODUCT% \u7684\u5b89\u88c5\u8def\u5f84:" },
		{ "SEARCH_PATH", "\u7a0b\u5e8f\u76ee\u5f55" },
		{ "ENTER_PRODUCTKEY", "\u8bf7\u8f93\u5165\u76f8\u5e94\u7684\u4ea7\u54c1\u94a5\u5319\u7801:    " },
		{ "PRODUCTKEY", "\u4ea7\u54c1\u94a5\u5319\u7801" },
		{ "PRODUCTKEY_OK", "\n%PRODUCT% \u5df2\u6ce8\u518c!" },
		{ "PRODUCTKEY_WRONG", "\u4ea7\u54c1\u94a5\u5319\u7801\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002" },
		{ "ID_DOESNOTFIT", "\u8f93\u5165\u7684\u4ea7\u54c1\u94a5\u5319\u7801\u4e0d\u7b26\u5408 %PRODUCT%\u3002" },
		{ "JTREL_DIR", "%PRODUCT% \u7684\u76ee\u5f55\u65e0\u6548\uff0c\u8bf7\u7ea0\u6b63\u8def\u5f84\u3002" },
		// Buttons
		{ "OK", " \u786e\u5b9a " },
		{ "CANCEL", "  \u6d4b\u8bd5\u7248     " },
		{ "BROWSE", "  \u5bfb\u627e...  " },
		{ "MSG_EXTEND", "\u5ef6\u957f\u6d4b\u8bd5\u671f" },
		{ "URL_EXTEND", "http://www.vendor.example/evaluationkey-en.htm" },
		{ "URL_WEBSHOP", "https://webshop.vendor.example/scripts/hauptseite.php?lang=eng" },
		// Title
		{ "FULL_VERSION", "\u5b8c\u5168\u7248      " },
		{ "TRYOUT_UNTIL", "\u6b64\u6d4b\u8bd5\u7248\u53ef\u4f7f\u7528\u5230: " },
		{ "TRYOUT_VERSION", "\u6d4b\u8bd5\u7248\u672c    " },
		{ "TRYOUT_EXPIRED", "\u6b64\u6d4b\u8bd5\u7248\u5df2\u8fc7\u671f\u3002\n \u6709\u6548\u671f\u5230: " },
		{ "PRODUCTKEY_ILLEGAL", "\u6ce8\u518c\u7801\u65e0\u6548\u3002" }
    };
}
