/*
 * Rule is true when the JVM's default locale language equals "de", ignoring case.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_islanguage_german extends CustomCodeRule {
	/**
	 * Lets the check run outside the installer; the result shows only in the printed log lines.
	 */
	public static void main(String[] args) {
		c_islanguage_german rule = new c_islanguage_german();
		rule.evaluateRule();
	}

	public boolean evaluateRule() {
		boolean b_isgerman = false;
		java.util.Locale ds_locale = java.util.Locale.getDefault();
		String str_lang = ds_locale.getLanguage();
		System.out.println("c_islanguage_german, str_lang: " + str_lang);
		if (str_lang.equalsIgnoreCase("de")) {
			b_isgerman = true;
			System.out.println("c_islanguage_german returns true!");
		}
		return b_isgerman;
	}
}
