/*
 * Stand-in for the permission API of an old browser's own Java machine, which exists only inside
 * that browser. A program outside a browser has no sandbox: assertPermission grants nothing and
 * returns.
 */
package com.ms.security;

public class PolicyEngine {

	public static void assertPermission(PermissionID id) {
	}
}
