/*
 * Lets the user pick a load-balanced server or application by hand while a connection is set up.
 * begin clears the list and starts a query; onServerAdded and onEntryAdded then deliver each
 * result, keeping the entries vector and the list rows at the same index. connectSelected turns
 * the chosen row into the session's target, either at once or after a deferred connect. When that
 * deferred connect is used, the pending menu index is replayed in onStateChanged. isSelectable
 * decides whether the wizard shows the page at all.
 */
package hob.hltc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

class LoadBalanceSelectPage extends BalancingPage implements WizardPage, ActionListener, ItemListener {
    private InfoPanel panel;
    private hob.awt.SelectorList serverList;
    private WizardControl controller;
    private WizardHost host;
    /**
     * Runs parallel to serverList: element i is the ServerEntry or AppEntry shown in row i, so the
     * row index from selectedEntry() indexes straight into it.
     */
    private Vector entries;
    /**
     * Menu index of a deferred connect still pending, or -1 when none. connectSelected sets it,
     * begin and reset clear it, and onStateChanged reads it.
     */
    private int selectedIndex;

    LoadBalanceSelectPage() {
    }

    /**
     * Preselects a row only when it is the first one. The list has a selection as soon as any
     * result arrives, and later arrivals leave the user's choice alone.
     */
    private void addListEntry(String label) {
        this.serverList.addEntry(label);
        if (this.serverList.entryCount() == 1) {
            this.serverList.selectFirstEntry();
        }
    }

    /**
     * Type 1 shows the error icon and also calls controller.update(), type 2 shows the information
     * icon, and any other type shows the text with no icon.
     */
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
        hob.awt.ComponentFactory builder = panel.getBuilder();
        this.panel = InfoPanel.create(panel, constraint, App.serverSelectTitle, null, true);
        hob.awt.FormPanel listPanel = builder.addPanel(this.panel.getContent(), "Center", builder.borderLayout(5, 5));
        builder.addLabel(listPanel, "North", App.serverListText);
        this.serverList = builder.addList(listPanel, "Center");
        this.serverList.addItemHandler(this);
        this.serverList.addActionHandler(this);
    }

    /**
     * Checks run in order and the first match decides. Position 0 depends only on
     * session.isReady(). Every other position needs a balancer in manual-selection mode and a
     * connection type other than 1, and is refused for 1 or 4 once cancel has set _skiplb.
     */
    public boolean isSelectable(Session session, boolean advanced, int pos, int dx, int dy) {
        if (pos == 0) {
            return session.isReady();
        }
        if ((pos == 2 || pos == 3) && ConnectMode.isDeferred(session)) {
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
        if (!LoadBalancer.isManualSelection(session)) {
            return false;
        }
        // Only a non-advanced check records the session, so advanced probes leave the stored
        // session unchanged.
        if (!advanced) {
            this.session = session;
        }
        return true;
    }

    /**
     * The list and the entries vector are reset before startQuery runs, because the result
     * callbacks write into both at matching indexes.
     */
    public void begin(WizardControl controller, WizardHost host) {
        this.controller = controller;
        this.host = host;
        this.serverList.removeEntries();
        this.entries = new Vector();
        this.selectedIndex = -1;
        controller.signal(6);
        controller.signal(10);
        controller.signal(0);
        controller.update();
        startQuery(0, controller);
    }

    /**
     * Example: entry name A, server S, host H, load 40 gives "A | S | H | Load: 40%". With
     * disconnected sessions it becomes "A | S | H | Load: 40%| disc." and no space is inserted
     * before the bar.
     */
    private String formatEntryLabel(AppEntry entry) {
        ServerEntry server = entry.getServer();
        String label = entry.getName() + " | " + server.getName() + " | " + hostOf(server) + " | Load: " + server.getLoad() + "%";
        if (entry.getDisconnectedSessions() > 0) {
            label = label + "| disc.";
        }
        return label;
    }

    private String formatServerLabel(ServerEntry server) {
        String label = server.getName() + " | " + hostOf(server) + " | Load: " + server.getLoad() + "%";
        if (server.getDisconnectedSessions() > 0) {
            label = label + "| disc.";
        }
        return label;
    }

    /**
     * Before appending, relabels earlier rows whose server has the same UUID, each from its own
     * stored object. Every element is cast to ServerEntry, so entries must not mix in AppEntry
     * objects.
     */
    public void onServerAdded(LoadBalancer balancer, ServerEntry server) {
        if (server.hasUuid()) {
            int size = this.entries.size();
            String serverUuid = server.getUuid();
            for (int i = 0; i < size; i++) {
                ServerEntry earlierServer = (ServerEntry) this.entries.elementAt(i);
                if (earlierServer.hasUuid() && serverUuid.equals(earlierServer.getUuid())) {
                    this.serverList.replaceEntry(formatServerLabel(earlierServer), i);
                }
            }
        }
        this.entries.addElement(server);
        addListEntry(formatServerLabel(server));
    }

    /**
     * Follows the same relabel-then-append steps as onServerAdded, matched on the UUID of the
     * entry's server; here every stored element is cast to AppEntry.
     */
    public void onEntryAdded(LoadBalancer balancer, AppEntry entry) {
        ServerEntry server = entry.getServer();
        if (server.hasUuid()) {
            int size = this.entries.size();
            String serverUuid = server.getUuid();
            for (int i = 0; i < size; i++) {
                AppEntry earlierEntry = (AppEntry) this.entries.elementAt(i);
                ServerEntry earlierServer = earlierEntry.getServer();
                if (earlierServer.hasUuid() && serverUuid.equals(earlierServer.getUuid())) {
                    this.serverList.replaceEntry(formatEntryLabel(earlierEntry), i);
                }
            }
        }
        this.entries.addElement(entry);
        addListEntry(formatEntryLabel(entry));
    }

    public void showDialog(LoadBalancer balancer, String text, String caption) {
        hob.awt.AppWindow window = this.host.getWindow();
        window.getDialogs().createMessage(window, text, caption, new String[]{App.dialogButtonText}).showModal();
    }

    /**
     * Code 0 ends the query and code 1 is handled only while a deferred connect from
     * connectSelected is pending. Any other code is ignored.
     */
    public void onStateChanged(LoadBalancer balancer, int stateCode) {
        WizardControl control = this.controller;
        switch (stateCode) {
            case 0:
                control.signal(9);
                if (balancer.hasResults()) {
                    showNotice(2, balancer.isApplicationMode() ? App.appsFoundText : App.serversFoundText);
                    break;
                } else {
                    if (balancer.isApplicationMode()) {
                        showNotice(1, App.noApplicationText);
                    } else {
                        showNotice(1, App.noServerText);
                    }
                    reset();
                    return;
                }
            // Replays the stored menu index as the second signal. For example, an index of 4 sends
            // 1 then 3, and any other non-negative index sends 1 then 2.
            case 1:
                int pendingIndex = this.selectedIndex;
                if (pendingIndex >= 0) {
                    control.signal(1);
                    control.signal(pendingIndex == 4 ? 3 : 2);
                    break;
                }
                break;
        }
    }

    /**
     * A missing selection, an element of neither type, or a failed applySelection all return 1
     * before anything else changes.
     */
    public int connectSelected(Session session, int menuIndex) {
        Object selected;
        int index = this.serverList.selectedEntry();
        if (index >= 0) {
            selected = this.entries.elementAt(index);
        } else {
            return 1;
        }
        ServerEntry server;
        AppEntry entry;
        if (selected instanceof ServerEntry) {
            server = (ServerEntry) selected;
            entry = null;
        } else if (selected instanceof AppEntry) {
            entry = (AppEntry) selected;
            server = entry.getServer();
        } else {
            return 1;
        }
        if (!applySelection(server, entry, session, menuIndex)) {
            return 1;
        }
        // In deferred mode the selection is recorded and the list is disabled, so row events are
        // ignored while the connect runs. A second call while one is pending returns 0 without
        // acting.
        if (ConnectMode.isDeferred(session)) {
            if (this.selectedIndex >= 0) {
                return 0;
            }
            this.selectedIndex = menuIndex;
            setListEnabled(false);
            LoadBalancer balancer = session.getLoadBalancer();
            // The balancer is asked to connect only when its state is 0. The port falls back to
            // 3389 when the session has no IPPORT value.
            if (balancer.getState() == 0) {
                this.controller.signal(0);
                if (!balancer.connect(session.getValue("IPADDRESS"), session.getInt("IPPORT", 3389))) {
                    showNotice(1, App.connectFailedText);
                    reset();
                    return 1;
                }
                // A started connect returns 1, the same value as the failure paths. The stored
                // index is acted on later in onStateChanged code 1.
                return 1;
            }
            return 0;
        }
        // Without deferral the selection is final, so the page resets at once.
        reset();
        return 0;
    }

    /**
     * Setting _skiplb makes isSelectable refuse positions 1 and 4 for this session afterwards.
     */
    public int cancel(Session session, int menuIndex) {
        session.setFlag("_skiplb");
        reset();
        session.refresh();
        return 0;
    }

    public void showHelp() {
        App.showHelp("Content/PgStartLBSelect.html");
    }

    /**
     * Clearing selectedIndex after the base reset lets the next connectSelected store a fresh
     * pending index.
     */
    protected void reset() {
        super.reset();
        this.selectedIndex = -1;
    }

    protected void setListEnabled(boolean enabled) {
        this.serverList.enableList(enabled);
    }

    /**
     * A row action such as a double-click sends signal 2 only while the list is enabled and a row
     * is selected.
     */
    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent e) {
        if (!this.serverList.isListEnabled()) {
            return;
        }
        int index = this.serverList.selectedEntry();
        if (index != -1) {
            this.controller.signal(2);
        }
    }

    /**
     * Any change of the selected row sends signal 1, under the same enabled and selected
     * conditions as actionPerformed.
     */
    @Override // java.awt.event.ItemListener
    public void itemStateChanged(ItemEvent e) {
        if (!this.serverList.isListEnabled()) {
            return;
        }
        int index = this.serverList.selectedEntry();
        if (index != -1) {
            this.controller.signal(1);
        }
    }
}
