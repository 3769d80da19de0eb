package hob.cuc;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Small helpers for texts, arrays and host names.
 */
public final class CommonUtil {

	public static String toHex(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	public static String join(String[] parts, char separator) {
		return String.join(String.valueOf(separator), parts);
	}

	public static String[] split(String text, char separator) {
		return text.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	/** False when either array is null. */
	public static boolean bytesEqual(byte[] a, byte[] b) {
		return a != null && b != null && Arrays.equals(a, b);
	}

	/** The index of the first element equal to item, or -1. */
	public static int indexOf(Object[] items, Object item) {
		return Arrays.asList(items).indexOf(item);
	}

	/** What follows the first dot of a host name: "srv.example.com" gives "example.com", "srv" gives "". */
	public static String getDomain(String host) {
		if (host == null) {
			return null;
		}
		int dot = host.indexOf('.');
		return (dot < 0) ? "" : host.substring(dot + 1);
	}

	/** Puts arg in place of {0}. */
	public static String replaceArg(String text, String arg) {
		return text.replace("{0}", arg);
	}

	/** Puts arg0 in place of {0} and arg1 in place of {1}. */
	public static String replaceArgs(String text, String arg0, String arg1) {
		return replaceArg(text, arg0).replace("{1}", arg1);
	}

	/** value in hex with at least digits digits, for instance hexPad(65, 8) gives "00000041". */
	public static String hexPad(int value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	/** length bytes from offset. */
	public static byte[] copyOfRange(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/** Puts the entries of from into to; an entry that to holds already stays unless overwrite. */
	public static void copyEntries(Hashtable from, Hashtable to, boolean overwrite) {
		for (Object key : from.keySet()) {
			if (overwrite || !to.containsKey(key)) {
				to.put(key, from.get(key));
			}
		}
	}
}
