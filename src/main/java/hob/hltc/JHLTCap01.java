package hob.hltc;

import hob.awt.AwtContext;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;

/**
 * The applet's side of the plugin: its windows and its profile.
 */
class JHLTCap01 {

	static AwtContext createAwtContext(Applet applet) {
		return new AwtContext(applet);
	}

	/** The profile at the core's URL; null when there is no URL. */
	static InputStream openProfile(PluginCore core, Applet applet) throws IOException {
		return (core.url == null) ? null : core.url.openStream();
	}
}
