/*
 * Stand-in for the permission names of an old browser's own Java machine (see PolicyEngine): only
 * the one that the program asks for.
 */
package com.ms.security;

public class PermissionID {

	public static final PermissionID SYSTEM = new PermissionID();
}
