package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Stream and address helpers.
 */
public final class IoUtil {

	/** Reads the stream to its end and closes it. */
	public static byte[] readFully(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** The full host name of the address, or its text form when the name is not known. */
	public static String getHostName(InetAddress address) {
		return address.getCanonicalHostName();
	}
}
