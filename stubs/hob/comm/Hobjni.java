/*
 * Stand-in for the native Windows library of package hob.comm, which cannot be had here. It answers
 * what the Java runtime knows: the computer's host name, the user as "COMPUTER\\user" (the form of
 * a local Windows account), and no key pressed.
 */
package hob.comm;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hobjni {

	public Hobjni(String home) {
	}

	public String getComputerName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/** The user name in the form "DOMAIN\\user", whatever the format asked for. */
	public String getUsernameEx(int format) throws UnknownHostException {
		return getComputerName() + "\\" + System.getProperty("user.name");
	}

	/** The state of a virtual key: 0, not pressed, as the runtime cannot tell. */
	public int getAsyncKeyState(int vkey) {
		return 0;
	}
}
