package hob.hltc;

/**
 * Base of the SSL set-up: the SSL layer asks it about a certificate problem.
 */
public abstract class SslInitBase {

	public abstract int askUserShowDialog(int dialgType, Object publicCerts, int certListSize, byte[] originatorCert);
}
