package app.tools;

/**
 * An error with a numeric code, as the proxy connection in RuntimeBootstrap reports it.
 */
public class AppException extends Exception {

	public final int code;

	public AppException(int aCode, String aMessage) {
		super(aMessage);
		code = aCode;
	}
}
