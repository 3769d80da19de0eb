/*
 * On install it logs one line, then throws NonfatalInstallException, so the step is always
 * reported as failed without stopping the installer. On uninstall it only logs.
 */
package hob.iacustom.InstallError;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

public class NonFatalException extends CustomCodeAction {
	String sOutput = "HOB IACustom NonFatalException: " ;

    public String getInstallStatusMessage() {
        return "End Process Action";
    }

	public String getUninstallStatusMessage() {
		return "End Process Action";
	}

	public void install(InstallerProxy ip) throws NonfatalInstallException {
		System.out.println( sOutput + "install" );
		// Thrown on every call; nothing in install can complete normally.
		throw new NonfatalInstallException();
	}

	public void uninstall(UninstallerProxy up) {
		System.out.println( sOutput + "uninstall" );
	}

}
