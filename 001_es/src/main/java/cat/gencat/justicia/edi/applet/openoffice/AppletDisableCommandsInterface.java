/*
 * Declares two operations over a UNO service factory: enabling all commands, or disabling the
 * EJCAT ones.
 */
package cat.gencat.justicia.edi.applet.openoffice;

import com.sun.star.lang.XMultiServiceFactory;

public interface AppletDisableCommandsInterface {
	
	void enableAllCommands(XMultiServiceFactory xmsf);
	
	void disableEJCATCommands(XMultiServiceFactory xmsf);
}
