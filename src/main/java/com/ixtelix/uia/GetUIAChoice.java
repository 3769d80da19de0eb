/*
 * Reads a comma-separated list from the installer variable $CONSOLE_LIST$ during setup and shows
 * it as a numbered console choice. The user's pick is stored as a 1-based string in
 * $CONSOLE_CHOICE$. Every method first copies consoleProxy into the static InstallConsole.cccp, so
 * none of them relies on another having set it.
 */
package com.ixtelix.uia;

import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

import java.util.StringTokenizer;
import java.util.Vector;

public class GetUIAChoice extends CustomCodeConsoleAction {
    /**
     * Filled by setup and read by executeConsoleAction, so setup must run before the prompt.
     */
    public Vector choices;

    @Override
	public void executeConsoleAction() throws PreviousRequestException
    {
        InstallConsole.cccp = CustomCodeConsoleAction.consoleProxy;
        final int intChoice = ((ConsoleUtils) InstallConsole.cccp.getService(ConsoleUtils.class)).createChoiceListAndGetValue(InstallConsole.cccp.substitute("$CONSOLE_PROMPT$"), this.choices);
        // The console returns a 0-based index, so for the list "A,B,C" picking B gives 1, which is
        // stored as "2".
        final String choice = String.valueOf(intChoice + 1);
        InstallConsole.cccp.setVariable("$CONSOLE_CHOICE$", choice);
    }

    @Override
	public String getTitle() {
        InstallConsole.cccp = CustomCodeConsoleAction.consoleProxy;
        return InstallConsole.cccp.substitute("$CONSOLE_TITLE$");
    }

    @Override
	public boolean setup() {
        InstallConsole.cccp = CustomCodeConsoleAction.consoleProxy;
        final String sChoices = InstallConsole.cccp.substitute("$CONSOLE_LIST$");
        // StringTokenizer skips empty tokens, so "A,,B" yields two choices, not three.
        final StringTokenizer st = new StringTokenizer(sChoices, ",");
        this.choices = new Vector();
        while (st.hasMoreTokens()) {
            this.choices.addElement(st.nextToken());
        }
        return true;
    }
}
