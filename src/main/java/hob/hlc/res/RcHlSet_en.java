package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * Where the help pages stand, relative to the folder www of the installation (hob.tools.CHM.showDoc):
 * HELPBASE for the program's pages, SHRHELPBASE for the shared ones.
 */
public class RcHlSet_en extends ListResourceBundle {

	static final Object[][] contents = {
		{"HELPBASE", "help/"},
		{"SHRHELPBASE", "shared/help/"},
	};

	public Object[][] getContents() {
		return contents;
	}
}
