package hob.hltc;

import net.selladex.KeyBlockSet;
import net.selladex.SslContext;
import net.selladex.SslParams;

/**
 * An SslContext that asks its SslInitBase about a certificate problem directly, not through the
 * callback names in SslParams.
 */
class CallbackSslContext extends SslContext {

	private final SslInitBase owner;

	CallbackSslContext(SslInitBase owner, SslParams params) {
		super(params);
		this.owner = owner;
	}

	protected int askUser(int problem, KeyBlockSet[] certs, byte[] sha1) {
		return owner.askUserShowDialog(problem, certs, certs.length, sha1);
	}
}
