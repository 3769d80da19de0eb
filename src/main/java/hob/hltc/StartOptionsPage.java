/*
 * Builds a four-tab settings form for logon, display, system resources and local resources, fills
 * its controls from the session and lets dependent controls follow the user's choices. The
 * controls are inherited fields that buildLayout assigns; loadSettings then fills them. Item
 * events on the stored-logon check and on the three screen-size radios call the inherited
 * refreshFields and updateStates. showHelp maps the selected tab to a help page, so the tab order
 * in buildLayout and the switch in showHelp must stay in step.
 */
package hob.hltc;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StartOptionsPage extends SettingsPage implements WizardPage, ItemListener {
    /**
     * Last session passed to isSelectable. itemStateChanged hands it to refreshFields, so it stays
     * null until the wizard has called isSelectable at least once.
     */
    private Session session;

    StartOptionsPage() {
    }

    /**
     * Tabs are added in a fixed order, logon 0, display 1, system resources 2 and local resources
     * 3, which showHelp relies on. Each tab gets its own TitleStyle, and nextGroup is called on it
     * after each of that tab's groups is added.
     */
    public void buildLayout(hob.awt.FormPanel panel, Object constraint, Session session) {
        hob.awt.ComponentFactory gridBuilder = panel.getBuilder();
        // padding0505 is the inset passed with each tab. padding0015 leaves a 15-pixel gap to the
        // right of each group's icon.
        Insets padding0505 = new Insets(5, 5, 5, 5);
        Insets padding0015 = new Insets(0, 0, 0, 15);
        hob.awt.TabPane tabPane = gridBuilder.createTabPane(panel, constraint);
        // The logon tab is a one-column grid whose two rows share one CellSize: the logon group
        // above and the keyboard group below.
        hob.awt.CellSize halfRowLogon = new hob.awt.CellSize(0.5f, 0, 0);
        hob.awt.FormPanel tabLogon = gridBuilder.addTab(tabPane, App.logonText, gridBuilder.gridLayout(new hob.awt.CellSize[]{new hob.awt.CellSize(1.0f, 0, 0)}, new hob.awt.CellSize[]{halfRowLogon, halfRowLogon}), padding0505);
        hob.awt.TitleStyle styleLogon = new hob.awt.TitleStyle(0, 0, 209);
        // Unlike the other groups, the logon controls go into an inner grid-bag panel placed
        // inside the group rather than into the group itself.
        hob.awt.FormPanel groupLogon = gridBuilder.addPanel(gridBuilder.addGroup(tabLogon, styleLogon, gridBuilder.gridBagLayout(), App.logonText, 15, 15), gridBuilder.cell(0, 0, 0, 0, 1.0d, 1.0d, 18, 1, null), gridBuilder.gridBagLayout());
        styleLogon.nextGroup();
        gridBuilder.addImage(groupLogon, gridBuilder.cell(0, 0, 1, 6, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/user1_lock.png");
        // The stored-logon check is the only logon control that later gets an item handler, so
        // toggling it refreshes the fields.
        this.logonPromptCheck = gridBuilder.addCheckBox(groupLogon, gridBuilder.cell(1, 0, 0, 1, 17), App.logonPromptText);
        this.storedLogonCheck = gridBuilder.addCheckBox(groupLogon, gridBuilder.cell(1, 1, 0, 1, 17), App.storedLogonText);
        gridBuilder.addLabel(groupLogon, gridBuilder.cell(1, 2, 1, 1, 17), App.userIdText);
        // User id and domain start from the session's display values USERID and DOMAIN. The
        // password field gets no initial text here.
        this.userIdField = gridBuilder.addInputField(groupLogon, gridBuilder.cell(2, 2, 0, 1, 1.0d, 0.0d, 17, 2), 16, session.getDisplayValue("USERID"), 1);
        gridBuilder.addLabel(groupLogon, gridBuilder.cell(1, 3, 1, 1, 17), App.passwordText);
        this.passwordField = gridBuilder.addSecretField(groupLogon, gridBuilder.cell(2, 3, 0, 1, 1.0d, 0.0d, 17, 2), 16, 1);
        gridBuilder.addLabel(groupLogon, gridBuilder.cell(1, 4, 1, 1, 17), App.domainText);
        this.domainField = gridBuilder.addInputField(groupLogon, gridBuilder.cell(2, 4, 0, 1, 1.0d, 0.0d, 17, 2), 16, session.getDisplayValue("DOMAIN"), 1);
        hob.awt.FormPanel groupKeyboard = gridBuilder.addGroup(tabLogon, styleLogon, gridBuilder.gridBagLayout(), App.keyboardText, 15, 15);
        styleLogon.nextGroup();
        gridBuilder.addImage(groupKeyboard, gridBuilder.cell(0, 0, 1, 3, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/keyboard.png");
        gridBuilder.addLabel(groupKeyboard, gridBuilder.cell(1, 0, 1, 1, 17), App.keyboardLabelText);
        // Both keyboard choices are created without items; filling them is left to the inherited
        // settings code.
        this.keyboardChoice = gridBuilder.addChoice(groupKeyboard, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        gridBuilder.addTextLabel(groupKeyboard, gridBuilder.cell(1, 1, 1, 1, 17, 2), App.inputOptionText);
        this.inputOptionChoice = gridBuilder.addChoice(groupKeyboard, gridBuilder.cell(2, 1, 0, 1, 1.0d, 0.0d, 17, 2));
        // The display tab repeats the two-row grid, holding the display group and the color group.
        hob.awt.CellSize halfRowDisplay = new hob.awt.CellSize(0.5f, 0, 0);
        hob.awt.FormPanel tabDisplay = gridBuilder.addTab(tabPane, App.displayText, gridBuilder.gridLayout(new hob.awt.CellSize[]{new hob.awt.CellSize(1.0f, 0, 0)}, new hob.awt.CellSize[]{halfRowDisplay, halfRowDisplay}), padding0505);
        hob.awt.TitleStyle styleDisplay = new hob.awt.TitleStyle(0, 0, 209);
        hob.awt.FormPanel groupDisplay = gridBuilder.addGroup(tabDisplay, styleDisplay, gridBuilder.gridBagLayout(), App.displayText, 15, 15);
        styleDisplay.nextGroup();
        gridBuilder.addImage(groupDisplay, gridBuilder.cell(0, 0, 1, 6, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/monitor2.png");
        // All three size radios share sizeRadios, so they form one exclusive group. Each of them
        // calls updateStates when it changes.
        Object sizeRadios = gridBuilder.newGroup();
        this.presetSizeRadio = gridBuilder.addRadioButton(groupDisplay, gridBuilder.cell(1, 0, 2, 1, 17), App.presetSizeText, sizeRadios);
        this.presetSizeChoice = gridBuilder.addChoice(groupDisplay, gridBuilder.cell(3, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        this.customSizeRadio = gridBuilder.addRadioButton(groupDisplay, gridBuilder.cell(1, 1, 0, 1, 17), App.customSizeText, sizeRadios);
        // indent30 shifts the width and height panel and the ratio panel 30 pixels from the left,
        // under the radios they belong to.
        Insets indent30 = new Insets(0, 30, 0, 0);
        hob.awt.FormPanel panelSizeRes = gridBuilder.addPanel(groupDisplay, gridBuilder.cell(1, 2, 0, 1, 1.0d, 0.0d, 17, 2, indent30), gridBuilder.gridBagLayout());
        gridBuilder.addLabel(panelSizeRes, gridBuilder.cell(0, 0, 1, 0, 17), App.widthText);
        Insets padding0005 = new Insets(0, 0, 0, 5);
        // Width and height start from SESSIONWIDTH and SESSIONHEIGHT; padding0005 keeps 5 pixels
        // between the width field and the height label.
        this.widthField = gridBuilder.addInputField(panelSizeRes, gridBuilder.cell(1, 0, 1, 0, 0.0d, 0.0d, 17, 0, padding0005), 5, session.getDisplayValue("SESSIONWIDTH"), 1);
        gridBuilder.addLabel(panelSizeRes, gridBuilder.cell(2, 0, 1, 0, 17), App.heightText);
        this.heightField = gridBuilder.addInputField(panelSizeRes, gridBuilder.cell(3, 0, 0, 0, 1.0d, 0.0d, 17, 0), 5, session.getDisplayValue("SESSIONHEIGHT"), 1);
        this.ratioRadio = gridBuilder.addRadioButton(groupDisplay, gridBuilder.cell(1, 3, 0, 1, 17), App.ratioText, sizeRadios);
        hob.awt.FormPanel panelRatioRes = gridBuilder.addPanel(groupDisplay, gridBuilder.cell(1, 4, 0, 1, 1.0d, 0.0d, 17, 2, indent30), gridBuilder.gridBagLayout());
        gridBuilder.addLabel(panelRatioRes, gridBuilder.cell(0, 0, 1, 0, 17), App.widthText);
        // The ratio fields start from SCREENRATIOX and SCREENRATIOY and use the same width and
        // height labels as the custom size fields.
        this.ratioXField = gridBuilder.addInputField(panelRatioRes, gridBuilder.cell(1, 0, 1, 0, 0.0d, 0.0d, 17, 0, padding0005), 5, session.getDisplayValue("SCREENRATIOX"), 1);
        gridBuilder.addLabel(panelRatioRes, gridBuilder.cell(2, 0, 1, 0, 17), App.heightText);
        this.ratioYField = gridBuilder.addInputField(panelRatioRes, gridBuilder.cell(3, 0, 0, 0, 1.0d, 0.0d, 17, 0), 5, session.getDisplayValue("SCREENRATIOY"), 1);
        // A 20-pixel top inset separates the display option label and choice from the size
        // controls above them; the check below gets 5 pixels.
        gridBuilder.addLabel(groupDisplay, gridBuilder.cell(1, 5, 1, 1, 0.0d, 0.0d, 17, 0, new Insets(20, 0, 0, 0)), App.displayOptionText);
        this.displayOptionChoice = gridBuilder.addChoice(groupDisplay, gridBuilder.cell(2, 5, 0, 1, 1.0d, 0.0d, 17, 2, new Insets(20, 0, 0, 0)));
        this.displayOptionCheck = gridBuilder.addCheckBox(groupDisplay, gridBuilder.cell(1, 6, 0, 0, 1.0d, 0.0d, 17, 2, new Insets(5, 0, 0, 0)), App.displayCheckText);
        hob.awt.FormPanel groupColor = gridBuilder.addGroup(tabDisplay, styleDisplay, gridBuilder.gridBagLayout(), App.colorText, 15, 15);
        styleDisplay.nextGroup();
        gridBuilder.addImage(groupColor, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/palette.png");
        gridBuilder.addLabel(groupColor, gridBuilder.cell(1, 0, 1, 1, 17), App.colorLabelText);
        this.colorChoice = gridBuilder.addChoice(groupColor, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        // The system resources tab has three rows sharing one CellSize, for the clipboard, drive
        // and audio groups.
        hob.awt.CellSize rowSystemRes = new hob.awt.CellSize(1.0f, 0, 0);
        hob.awt.FormPanel tabSystemRes = gridBuilder.addTab(tabPane, App.systemResourcesText, gridBuilder.gridLayout(new hob.awt.CellSize[]{new hob.awt.CellSize(1.0f, 0, 0)}, new hob.awt.CellSize[]{rowSystemRes, rowSystemRes, rowSystemRes}), padding0505);
        hob.awt.TitleStyle styleSystemRes = new hob.awt.TitleStyle(0, 0, 209);
        hob.awt.FormPanel groupClipboard = gridBuilder.addGroup(tabSystemRes, styleSystemRes, gridBuilder.gridBagLayout(), App.clipboardText, 15, 15);
        styleSystemRes.nextGroup();
        gridBuilder.addImage(groupClipboard, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/clipboard.png");
        // Only the clipboard label has a colon appended in code; the other labels use their text
        // as given.
        gridBuilder.addLabel(groupClipboard, gridBuilder.cell(1, 0, 1, 1, 17), App.clipboardLabelText + ":");
        this.clipboardChoice = gridBuilder.addChoice(groupClipboard, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        hob.awt.FormPanel groupDrive = gridBuilder.addGroup(tabSystemRes, styleSystemRes, gridBuilder.gridBagLayout(), App.driveText, 15, 15);
        styleSystemRes.nextGroup();
        gridBuilder.addImage(groupDrive, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/diskdrive.png");
        gridBuilder.addLabel(groupDrive, gridBuilder.cell(1, 0, 1, 1, 17), App.driveLabelText);
        this.driveChoice = gridBuilder.addChoice(groupDrive, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        hob.awt.FormPanel groupAudio = gridBuilder.addGroup(tabSystemRes, styleSystemRes, gridBuilder.gridBagLayout(), App.audioText, 15, 15);
        styleSystemRes.nextGroup();
        gridBuilder.addImage(groupAudio, gridBuilder.cell(0, 0, 1, 5, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/loudspeaker.png");
        // The four audio choices, for output, input, quality and mode, are created without items
        // like the other choices.
        gridBuilder.addLabel(groupAudio, gridBuilder.cell(1, 0, 1, 1, 17), App.soundOutputText);
        this.soundOutputChoice = gridBuilder.addChoice(groupAudio, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        gridBuilder.addLabel(groupAudio, gridBuilder.cell(1, 1, 1, 1, 17), App.soundInputText);
        this.soundInputChoice = gridBuilder.addChoice(groupAudio, gridBuilder.cell(2, 1, 0, 1, 1.0d, 0.0d, 17, 2));
        gridBuilder.addLabel(groupAudio, gridBuilder.cell(1, 2, 1, 1, 17), App.soundQualityText);
        this.soundQualityChoice = gridBuilder.addChoice(groupAudio, gridBuilder.cell(2, 2, 0, 1, 1.0d, 0.0d, 17, 2));
        gridBuilder.addLabel(groupAudio, gridBuilder.cell(1, 3, 1, 1, 17), App.soundModeText);
        this.soundModeChoice = gridBuilder.addChoice(groupAudio, gridBuilder.cell(2, 3, 0, 1, 1.0d, 0.0d, 17, 2));
        // The local resources tab uses the same three-row layout for the printer, scanner and
        // smart card groups.
        hob.awt.CellSize rowLocalRes = new hob.awt.CellSize(1.0f, 0, 0);
        hob.awt.FormPanel tabLocalRes = gridBuilder.addTab(tabPane, App.localResourcesText, gridBuilder.gridLayout(new hob.awt.CellSize[]{new hob.awt.CellSize(1.0f, 0, 0)}, new hob.awt.CellSize[]{rowLocalRes, rowLocalRes, rowLocalRes}), padding0505);
        hob.awt.TitleStyle styleLocalRes = new hob.awt.TitleStyle(0, 0, 209);
        hob.awt.FormPanel groupPrinter = gridBuilder.addGroup(tabLocalRes, styleLocalRes, gridBuilder.gridBagLayout(), App.printerText, 15, 15);
        styleLocalRes.nextGroup();
        gridBuilder.addImage(groupPrinter, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/printer.png");
        gridBuilder.addTextLabel(groupPrinter, gridBuilder.cell(1, 0, 1, 1, 17), App.printerLabelText);
        this.printerChoice = gridBuilder.addChoice(groupPrinter, gridBuilder.cell(2, 0, 0, 1, 1.0d, 0.0d, 17, 2));
        // The default and select printer radios share printerRadios, so only one can be on; no
        // item handler is attached to them here.
        Object printerRadios = gridBuilder.newGroup();
        this.printerDefaultRadio = gridBuilder.addRadioButton(groupPrinter, gridBuilder.cell(2, 1, 0, 1, 1.0d, 0.0d, 17, 2), App.printerDefaultText, printerRadios);
        this.printerSelectRadio = gridBuilder.addRadioButton(groupPrinter, gridBuilder.cell(2, 2, 0, 1, 1.0d, 0.0d, 17, 2), App.printerSelectText, printerRadios);
        hob.awt.FormPanel groupScanner = gridBuilder.addGroup(tabLocalRes, styleLocalRes, gridBuilder.gridBagLayout(), App.scannerText, 15, 15);
        styleLocalRes.nextGroup();
        gridBuilder.addImage(groupScanner, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/scanner.png");
        this.scannerCheck = gridBuilder.addCheckBox(groupScanner, gridBuilder.cell(1, 0, 0, 1, 1.0d, 0.0d, 17, 0), App.scannerCheckText);
        hob.awt.FormPanel groupSmartCard = gridBuilder.addGroup(tabLocalRes, styleLocalRes, gridBuilder.gridBagLayout(), App.smartCardText, 15, 15);
        styleLocalRes.nextGroup();
        gridBuilder.addImage(groupSmartCard, gridBuilder.cell(0, 0, 1, 2, 0.0d, 0.0d, 18, 0, padding0015), "/hob/hltc/smartcard.png");
        this.smartCardCheck = gridBuilder.addCheckBox(groupSmartCard, gridBuilder.cell(1, 0, 0, 1, 1.0d, 0.0d, 17, 0), App.smartCardCheckText);
        // Handlers are attached only after every control exists, and loadSettings runs after the
        // tab pane is stored, once all inherited control fields are assigned.
        this.storedLogonCheck.addItemHandler(this);
        this.presetSizeRadio.addItemHandler(this);
        this.customSizeRadio.addItemHandler(this);
        this.ratioRadio.addItemHandler(this);
        this.tabs = tabPane;
        loadSettings(session);
    }

    /**
     * Recording the session before delegating gives itemStateChanged a session to pass to
     * refreshFields.
     */
    public boolean isSelectable(Session session, boolean advanced, int pos, int dx, int dy) {
        this.session = session;
        return super.isSelectable(session, advanced, pos, dx, dy);
    }

    /**
     * The stored-logon check refreshes the fields from the session; any of the three size radios
     * only recomputes control states through updateStates.
     */
    public void itemStateChanged(ItemEvent e) {
        if (this.storedLogonCheck.isSource(e)) {
            refreshFields(this.session);
        } else if (this.presetSizeRadio.isSource(e) || this.customSizeRadio.isSource(e) || this.ratioRadio.isSource(e)) {
            updateStates();
        }
    }

    public void showHelp() {
        String path;
        switch (this.tabs.selectedTab()) {
            case 0:
                path = "Content/PgStartOptLogon.html";
                break;
            case 1:
                path = "Content/PgStartOptDisplay.html";
                break;
            case 2:
                path = "Content/PgStartOptSysRes.html";
                break;
            case 3:
                path = "Content/PgStartOptLocRes.html";
                break;
            // Any index outside 0..3, for example -1 with no tab selected, returns without showing
            // help.
            default:
                return;
        }
        App.showHelp(path);
    }
}
