package hob.hltc;

/**
 * Texts of the certificate dialog, and the applet parameters that the plugin keeps.
 */
final class Globals {

	/** The parameters that the session, its load balancer and its SSL set-up read. */
	static final String[] appletParameterNames = {
		"CONNTYPE", "IPADDRESS", "IPPORT", "WSPADDRESS", "WSPPORT", "LBPORT", "BROADCAST",
		"LBSELECTION", "LBOVERALLTIMEOUT", "LBACTIVITYTIMEOUT", "LBRESENDTIMEOUT", "LBQUERYUSER", "ADJUSTMENT",
		"NOSHAREDEVIATION", "STARTUPMODE", "PUBAPPNAME", "USERID", "DOMAIN", "SSLFILE", "SSLFILERDP", "SSLDIR",
		"SERVERCERTIFICATES", "CENTRALLYMANAGED", "COMPRESSION", "HOMEDIR", "TRACE", "CLIPBOARD",
		"NATIVECLIPBOARD", "PROBLEMSNAPSHOT", "SESSIONWIDTH", "SESSIONHEIGHT", "SCREENRATIOX", "SCREENRATIOY",
	};

	/** The texts are constants: nothing to load. */
	static void init() {
	}

	/**
	 * Problem texts by the id that askUserShowDialog picks; {0} in the first is the problem code.
	 */
	static final String[] certDialogTexts = {
		"The server certificate could not be verified (problem {0}).",
		"The server certificate has expired or is not valid yet.",
		"The signature of the server certificate is not valid.",
		"The server certificate has been revoked.",
		"The server certificate may not be used for this purpose.",
		"The issuer of the certificate chain is not known.",
		"The root certificate of the chain is self-signed and not trusted.",
		"A certificate of the chain is not trusted.",
		"A self-signed certificate of the chain is not trusted.",
	};

	/** {0} the host name expected, {1} the name in the certificate. */
	static final String hostMismatchText = "The certificate was issued for {1}, not for {0}.";

	static final String certDialogTitle = "Server certificate";

	/** Labels of the certificate details: issuer, subject, valid from, valid to, serial number, fingerprint. */
	static final String[] certInfoLabels = {"Issuer", "Subject", "Valid from", "Valid to", "Serial number", "SHA-1 fingerprint"};

	/** Buttons by the result they give. */
	static final String[] certDialogButtons = {"Accept once", "Accept always", "Reject"};
}
