package hob.cuc;

/**
 * A key or value that a ConfigStore does not hold.
 */
public class KeyNotFoundException extends Exception {

	public KeyNotFoundException(String path) {
		super(path);
	}
}
