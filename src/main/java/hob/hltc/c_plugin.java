/*
 * Connects an applet host to a session. Construction initialises the globals, creates one
 * process-wide PluginCore on first use and collects the applet's known parameters. start merges
 * those with any extra parameters and launches a Session. The session then reports back through
 * sessionStarted, sessionStopped and notifyState, which forward state codes to the listener.
 */
package hob.hltc;

import hob.awt.AwtContext;
import hob.cuc.CommonUtil;
import hob.cuc.base;
import hob.rdp.ca_virtualchannel;
import hob.tools.HobContext;

import java.applet.Applet;
import java.awt.Container;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * The actual entry point for the plugin.
 * 
 */
public class c_plugin {
	
	/**
	 * Created once by getOrCreateCore and shared by every instance; applets and URLs passed by
	 * later instances do not replace it.
	 */
	private static PluginCore sharedCore;
	private i_plugin_listener listener;
	private Session session;
	private Applet applet;
	private final AwtContext display;
	private final Hashtable parameters;

	
	private static synchronized PluginCore getOrCreateCore(Applet applet, AwtContext display, URL url) {
		if (sharedCore == null) {
			sharedCore = new PluginCore(applet, display, url);
			sharedCore.initialize();
		}
		return sharedCore;
	}
	
	
	public c_plugin(Applet applet, URL url, i_plugin_listener listener) {
		base.init();
		Globals.init();
		
		HobContext.setFeature("applet", applet);
		this.applet = applet;
		this.listener = listener;
		
		AwtContext display = JHLTCap01.createAwtContext(applet);
		getOrCreateCore(applet, display, url);
		this.display = display;
		
		// Only names listed in Globals.appletParameterNames with a non-null value are kept.
		Hashtable parameters = new Hashtable();
		for (int i = 0; i < Globals.appletParameterNames.length; i += 1) {
			String value = applet.getParameter(Globals.appletParameterNames[i]);
			if (value != null) {
				parameters.put(Globals.appletParameterNames[i], value);
			}
		}
		this.parameters = parameters;
	}
	
	
	public void start(InputStream in, Hashtable extraParameters, Container container, Object parent,ca_virtualchannel[] channels) throws Exception {
		AwtContext display = this.display;
		PluginCore core = sharedCore;
		Applet applet = this.applet;
		
		String profile = null;
		if (applet != null) {
			if (in == null) {
				in = JHLTCap01.openProfile(core, applet);
			}
			
			profile = applet.getParameter("PROFILE");
			if (profile == null) {
				profile = "default";
			}
			
			// Applet parameters are copied first, then the extra ones, into a new table, so the
			// caller's table is not modified.
			Hashtable merged = new Hashtable();
			if (this.parameters != null) {
				CommonUtil.copyEntries(this.parameters, merged, true);
			}
			if (extraParameters != null) {
				CommonUtil.copyEntries(extraParameters, merged, true);
			}
			extraParameters = merged;
		}
		
		// Without an applet, profile stays null and the extra parameters are passed through
		// unchanged.
		Session.launch(in, profile, extraParameters, core, this, display.getRoot(), container, parent,channels);
	}
	
	
	public synchronized void stop() {
		if (session != null) {
			session.close();
		}
	}
	
	
	/**
	 * Reports state 0 for a started session; sessionStopped reports 2 and clears the session so
	 * that stop does nothing afterwards.
	 */
	synchronized void sessionStarted(Session session) {
		this.session = session;
		if (listener != null) {
			listener.plugin_state_changed(0);
		}
	}
	
	
	synchronized void sessionStopped(Session session) {
		this.session = null;
		if (listener != null) {
			listener.plugin_state_changed(2);
		}
	}
	
	
	synchronized void notifyState(int state) {
		if (listener != null) {
			listener.plugin_state_changed(state);
		}
	}
}
