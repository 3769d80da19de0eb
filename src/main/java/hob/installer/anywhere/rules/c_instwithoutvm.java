/*
 * Rule is true when lax.nl.current.vm lacks "resource"; an unset property defaults to "" and so
 * yields true.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

public class c_instwithoutvm extends CustomCodeRule
{
	public boolean evaluateRule() {
		boolean b_res = false;
		String str_val = System.getProperty("lax.nl.current.vm", "");
		System.out.println("### c_instwithoutvm: " + str_val);
		if (str_val.indexOf("resource") == -1)
			b_res = true;
		return b_res;
	}
}
