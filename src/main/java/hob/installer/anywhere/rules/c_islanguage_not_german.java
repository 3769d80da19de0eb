/*
 * Rule returns the negation of the German check: false when the default locale language is "de",
 * ignoring case, and true otherwise.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_islanguage_not_german extends CustomCodeRule {
	public static void main(String[] args) {
		c_islanguage_not_german rule = new c_islanguage_not_german();
	    rule.evaluateRule();
	}

	public boolean evaluateRule() {
		boolean b_isgerman = false;
		java.util.Locale ds_locale = java.util.Locale.getDefault();
		String str_lang = ds_locale.getLanguage();
		System.out.println("c_islanguage_not_german, str_lang: " + str_lang);
		if (str_lang.equalsIgnoreCase("de")) {
			b_isgerman = true;
			// Printed only in the German case, which is the one case where the method returns
			// false.
			System.out.println("c_islanguage_not_german returns false!");
		}
		return !b_isgerman;
	}
}
