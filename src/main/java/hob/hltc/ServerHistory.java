package hob.hltc;

import hob.cuc.ConfigStore;
import hob.cuc.KeyNotFoundException;

import java.io.IOException;

/**
 * The servers that sessions connected to before, kept in the user's config store: the host of each
 * under ServerHistory/<key>/Host.
 */
class ServerHistory {

  private final Settings settings;

  ServerHistory (Settings settings) {
    this.settings = settings;
  }

  /** True when a session connected to the server of that key at that host. */
  boolean contains (String key, String host) {
    try {
      ConfigStore cfg = settings.openConfig(true);
      return host.equals(cfg.getString(cfg.openKey(cfg.getRootKey(6), "ServerHistory"), key, "Host", null));
    } catch (KeyNotFoundException ex) {
      return false;
    } catch (IOException ex) {
      settings.logError("failed to read the server history", ex);
      return false;
    }
  }

  void add (String key, String host) {
    try {
      ConfigStore cfg = settings.openConfig(false);
      cfg.setString(cfg.openKey(cfg.getRootKey(6), ConfigStore.joinPath("ServerHistory", key)), "Host", host);
      cfg.save();
    } catch (IOException | KeyNotFoundException ex) {
      settings.logError("failed to save the server history", ex);
    }
  }
}
