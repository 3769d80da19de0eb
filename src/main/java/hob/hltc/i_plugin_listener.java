package hob.hltc;

/**
 * Told of the session's states by c_plugin.
 */
public interface i_plugin_listener {

	/** 0 the session started, 1 it is connected, 2 it stopped. */
	void plugin_state_changed(int state);
}
