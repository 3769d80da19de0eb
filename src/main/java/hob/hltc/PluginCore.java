package hob.hltc;

import app.tools.RuntimeBootstrap;
import hob.awt.AwtContext;

import java.applet.Applet;
import java.net.URL;

/**
 * What all plugin instances share: the first caller's applet and URL (its windows come from the
 * applet).
 */
class PluginCore {

	final Applet applet;
	/** Where the profile is read from; may be null. */
	final URL url;

	PluginCore(Applet applet, AwtContext display, URL url) {
		this.applet = applet;
		this.url = url;
	}

	/** Sets up the platform fields that the loaders and connectors read. */
	void initialize() {
		RuntimeBootstrap.initPlatform(null, applet, null);
	}
}
