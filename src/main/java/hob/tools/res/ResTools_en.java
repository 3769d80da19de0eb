package hob.tools.res;

import java.util.ListResourceBundle;

/**
 * Texts of hob.tools.CHM.showCommError, English (the last fallback of CHM.getResourceBundle).
 */
public class ResTools_en extends ListResourceBundle {

	static final Object[][] contents = {
		{"\u0270", "Communication error: {0}"},
		{"\u0271", "Communication error, code "},
	};

	public Object[][] getContents() {
		return contents;
	}
}
