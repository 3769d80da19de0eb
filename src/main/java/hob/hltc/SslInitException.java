package hob.hltc;

import app.tools.AppException;

/**
 * A failed SSL set-up. code tells the step: 2 no configuration, 3 invalid configuration, 4 no
 * certificate database, 5 no password, 6 database not opened, 7 SSL not set up, 8 no connection or
 * certificate rejected; reason is the SSL layer's return code, where there is one.
 */
public class SslInitException extends AppException {

	public final int reason;

	public SslInitException(int code, String message) {
		this(code, message, 0);
	}

	public SslInitException(int code, String message, int reason) {
		super(code, message);
		this.reason = reason;
	}

	public SslInitException(int code, String message, Throwable cause) {
		this(code, message, 0);
		initCause(cause);
	}
}
