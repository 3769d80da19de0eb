package hob.cuc;

/**
 * A key of a ConfigStore: its path from the root, parts joined by "/".
 */
public final class ConfigKey {

	final String path;

	ConfigKey(String path) {
		this.path = path;
	}
}
