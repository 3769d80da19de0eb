/*
 * Rule is true when /opt cannot be written or the check throws. File.canWrite also returns false
 * for a missing /opt, which therefore counts as no access.
 */
package hob.installer.anywhere.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.File;

public class c_nowriteaccess_opt extends CustomCodeRule {
	public boolean evaluateRule() {
		boolean b_res = false;
		try {
			File f = new File("/opt");
			if (f.canWrite()) {
				System.out.println("User have right access in " + f + " !");
				b_res = false;
			} else {
				System.out.println("User have no right access in " + f + " !");
				b_res = true;
			}
		} catch (Exception e) {
			b_res = true;
			System.out.println("c_canwrite_opt: " + e);
		}
		return b_res;
	}
}
