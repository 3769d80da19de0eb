/*
 * Chooses the load-balanced target automatically when manual selection is off, showing only a wait
 * message. begin starts the query, and onStateChanged, on code 0 or 1, picks a server or an
 * application entry and stores them in the fields. connectSelected later applies that stored
 * choice to the session. In seamless application mode, a server from the session's history may
 * replace the best-rated choice.
 */
package hob.hltc;

class LoadBalanceWaitPage extends BalancingPage implements WizardPage {
    private InfoPanel panel;
    private WizardHost host;
    private WizardControl controller;
    private ServerEntry server;
    private AppEntry entry;

    LoadBalanceWaitPage() {
    }

    protected void showNotice(int type, String message) {
        String image;
        switch (type) {
            case 1:
                image = "/hob/hltc/error.png";
                this.controller.update();
                break;
            case 2:
                image = "/hob/hltc/information2.png";
                break;
            default:
                image = null;
                break;
        }
        this.panel.setMessage(message, image);
        this.panel.getView().refresh();
    }

    public void buildLayout(hob.awt.FormPanel panel, Object constraint, Session session) {
        this.panel = InfoPanel.create(panel, constraint, App.serverWaitTitle, null, true);
    }

    /**
     * For positions other than 0, the manual-selection test here is the inverse of
     * LoadBalanceSelectPage's, so the two pages never both accept the same session. Position 2 is
     * always refused.
     */
    public boolean isSelectable(Session session, boolean advanced, int pos, int dx, int dy) {
        if (pos == 0) {
            return session.isReady();
        }
        if (pos == 2) {
            return false;
        }
        if (pos == 3 && ConnectMode.isDeferred(session)) {
            return false;
        }
        if ((pos == 1 || pos == 4) && session.hasFlag("_skiplb")) {
            return false;
        }
        if (session.getConnectionType() == 1) {
            return false;
        }
        if (session.getLoadBalancer() == null) {
            return false;
        }
        if (LoadBalancer.isManualSelection(session)) {
            return false;
        }
        // Advanced checks accept every position except 4 and store nothing. Only the non-advanced
        // path records the session and sets the wait message.
        if (advanced) {
            if (pos == 4) {
                return false;
            }
            return true;
        }
        this.session = session;
        this.panel.setMessage(App.waitMessageText, null);
        return true;
    }

    public void begin(WizardControl controller, WizardHost host) {
        this.controller = controller;
        this.host = host;
        controller.signal(6);
        controller.signal(0);
        startQuery(3, controller);
    }

    public void showDialog(LoadBalancer balancer, String text, String caption) {
        hob.awt.AppWindow window = this.host.getWindow();
        window.getDialogs().createMessage(window, text, caption, new String[]{App.dialogButtonText}).showModal();
    }

    public void onStateChanged(LoadBalancer balancer, int stateCode) {
        if (stateCode == 0 || stateCode == 1) {
            ServerEntry[] servers = balancer.getServers();
            // NOSHAREDEVIATION is scaled by 100, and anything outside 1..10000 becomes 10000. For
            // example, 5 gives 500, while 0, a missing value or 150 all give 10000.
            int balancingSlack = this.session.getInt("NOSHAREDEVIATION", 0) * 100;
            if (balancingSlack < 1 || balancingSlack > 10000) {
                balancingSlack = 10000;
            }
            if (balancer.isApplicationMode()) {
                // The array is sized to the server count; collectApps fills its front and returns
                // how many slots hold entries.
                AppEntry[] entries = new AppEntry[servers.length];
                int numEntries = LoadBalancer.collectApps(servers, balancer.getApplication(), entries);
                this.entry = LoadBalancer.selectApp(entries, numEntries);
                if (this.entry == null) {
                    showNotice(1, App.noApplicationText);
                    reset();
                    return;
                }
                if (this.session.isValue("STARTUPMODE", "seamless") && this.entry.getDisconnectedSessions() <= 0) {
                    // prefer a server from the history while its rating stays within the allowed deviation
                    ServerHistory serverHistory = this.session.getServerHistory();
                    // The history filter compacts the array in place; this is safe because j never
                    // passes i, so no unread candidate is overwritten.
                    int j = 0;
                    for (int i = 0; i < numEntries; i++) {
                        AppEntry candidate = entries[i];
                        ServerEntry candidateServer = candidate.getServer();
                        if (serverHistory.contains(candidateServer.getKey(), hostOf(candidateServer))) {
                            entries[j++] = candidate;
                        }
                    }
                    AppEntry historyEntry = LoadBalancer.selectApp(entries, j);
                    if (historyEntry != null) {
                        // Example: a history rating of 1200 with slack 500 gives 700. Against a
                        // best rating of 800, 700 <= 800 holds, so the history entry is used.
                        int historyRating = historyEntry.getServer().getRating() - balancingSlack;
                        int bestRating = this.entry.getServer().getRating();
                        if (historyRating <= bestRating) {
                            this.entry = historyEntry;
                        }
                    }
                }
                this.server = this.entry.getServer();
            } else {
                this.server = LoadBalancer.selectServer(servers);
                if (this.server == null) {
                    showNotice(1, App.noServerText);
                    reset();
                    return;
                }
                this.entry = null;
            }
            // Both signals are sent only after a server is stored; the empty-result paths reset
            // and return before reaching here.
            this.controller.signal(1);
            this.controller.signal(2);
        }
    }

    /**
     * Needs the server chosen by onStateChanged and returns 1 until one exists; a successful apply
     * resets the page.
     */
    public int connectSelected(Session session, int menuIndex) {
        if (this.server == null) {
            return 1;
        }
        if (!applySelection(this.server, this.entry, session, menuIndex)) {
            return 1;
        }
        reset();
        return 0;
    }

    /**
     * Unlike the manual page, cancel sets no _skiplb flag, so the page stays selectable for the
     * session.
     */
    public int cancel(Session session, int menuIndex) {
        reset();
        return 0;
    }

    public void showHelp() {
        App.showHelp("Content/PgStartLBWait.html");
    }
}
