package hob.cuc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A tree of keys that hold named values, kept in a properties file: each value is one line
 * "key/path/Name=value", numbers in decimal, binary values in hex. The file holds one tree, the
 * user's, which every root id names.
 */
public class ConfigStore {

	private final File file;
	private final boolean readOnly;
	private final Properties values = new Properties();

	public ConfigStore(File file, boolean readOnly) throws IOException {
		this.file = file;
		this.readOnly = readOnly;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			}
		}
	}

	public static String joinPath(String path, String name) {
		return path + "/" + name;
	}

	public ConfigKey getRootKey(int id) {
		return new ConfigKey("");
	}

	/**
	 * A read-only store throws KeyNotFoundException for a key that holds no values; a writable one
	 * makes the key.
	 */
	public ConfigKey openKey(ConfigKey parent, String path) throws KeyNotFoundException {
		ConfigKey key = new ConfigKey(parent.path.length() == 0 ? path : joinPath(parent.path, path));
		if (readOnly && !values.stringPropertyNames().stream().anyMatch(name -> name.startsWith(key.path + "/"))) {
			throw new KeyNotFoundException(key.path);
		}
		return key;
	}

	/** Keys and values hold nothing open. */
	public void closeKey(ConfigKey key) {
	}

	/** The store holds nothing open; save writes it. */
	public void release() {
	}

	/** The names of the keys right under key, sorted. */
	public String[] listKeys(ConfigKey key) {
		TreeSet names = new TreeSet();
		String prefix = key.path + "/";
		for (Enumeration e = values.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			int end = name.indexOf('/', prefix.length());
			if (name.startsWith(prefix) && end > 0) {
				names.add(name.substring(prefix.length(), end));
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	public byte[] readBytes(ConfigKey key, String name) throws KeyNotFoundException {
		String value = values.getProperty(joinPath(key.path, name));
		if (value == null) {
			throw new KeyNotFoundException(joinPath(key.path, name));
		}
		return HexFormat.of().parseHex(value);
	}

	private String get(ConfigKey key, String keyName, String valueName) {
		return values.getProperty(joinPath(joinPath(key.path, keyName), valueName));
	}

	public int getInt(ConfigKey key, String keyName, String valueName, int defaultValue) {
		String value = get(key, keyName, valueName);
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	public String getString(ConfigKey key, String keyName, String valueName, String defaultValue) {
		String value = get(key, keyName, valueName);
		return (value == null) ? defaultValue : value;
	}

	public byte[] getBinary(ConfigKey key, String keyName, String valueName, byte[] defaultValue) {
		String value = get(key, keyName, valueName);
		return (value == null) ? defaultValue : HexFormat.of().parseHex(value);
	}

	public void setString(ConfigKey key, String name, String value) {
		values.setProperty(joinPath(key.path, name), value);
	}

	public void setInt(ConfigKey key, String name, int value) {
		setString(key, name, String.valueOf(value));
	}

	public void setLong(ConfigKey key, String name, long value) {
		setString(key, name, String.valueOf(value));
	}

	public void setBinary(ConfigKey key, String name, byte[] data, int offset, int length) {
		setString(key, name, HexFormat.of().formatHex(data, offset, offset + length));
	}

	public void save() throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		}
	}
}
