package hob.awt;

import hob.tools.AHM;

import java.awt.Component;
import java.awt.Frame;

/**
 * The program's windows: those of a component, or with the static helper those of a provider.
 */
public class AwtContext {

	private final Component component;

	public AwtContext(Component component) {
		this.component = component;
	}

	/** The frame that holds the component now; null when it is in none. */
	public Frame getRoot() {
		return AHM.getNearestFrame(component);
	}

	/** The provider's frame; null, for a dialog without owner, when there is no provider. */
	public static Frame findFrame(FrameProvider provider) {
		return (provider == null) ? null : provider.getFrame();
	}
}
