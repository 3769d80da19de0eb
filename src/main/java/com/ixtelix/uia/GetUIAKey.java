/*
 * Prompts on the console with the text of $CONSOLE_PROMPT$ and stores the typed value twice. It
 * goes into the variable whose name is held in $CONSOLE_VAR$ and into $CONSOLE_KEY$.
 */
package com.ixtelix.uia;

import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

public class GetUIAKey extends CustomCodeConsoleAction {
    
    @Override
	public void executeConsoleAction() throws PreviousRequestException {
        InstallConsole.cccp = CustomCodeConsoleAction.consoleProxy;
        final String input = ((ConsoleUtils) InstallConsole.cccp.getService(ConsoleUtils.class)).promptAndGetValue(InstallConsole.cccp.substitute("$CONSOLE_PROMPT$"), true);
        // The target name is looked up when the prompt runs, so whatever $CONSOLE_VAR$ holds at
        // that moment decides where the value goes.
        final String var = InstallConsole.cccp.substitute("$CONSOLE_VAR$");
        InstallConsole.cccp.setVariable(var, input);
        InstallConsole.cccp.setVariable("$CONSOLE_KEY$", input);
    }
    
    @Override
	public String getTitle() {
        InstallConsole.cccp = CustomCodeConsoleAction.consoleProxy;
        return InstallConsole.cccp.substitute("$CONSOLE_TITLE$");
    }
    
    @Override
	public boolean setup() {
        return true;
    }
}
