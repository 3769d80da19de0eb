/*
 * Stand-in for the privilege API of old web browsers' Java plug-ins, which exists only inside such a
 * browser. A program outside a browser has no sandbox, so there is no privilege to ask for:
 * enablePrivilege grants nothing and returns.
 */
package netscape.security;

public class PrivilegeManager {

	public static void enablePrivilege(String target) {
	}
}
