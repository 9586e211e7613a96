/*
 * Turns LibreOffice UI commands off and on by editing the Commands/Execute/Disabled set in the
 * office configuration. The constructor reads command names from a classpath text file chosen by
 * the isLO6 flag, one name per non-blank line. disableEJCATCommands adds one set entry per loaded
 * name and commits. enableAllCommands removes every entry in the set, including ones it did not
 * add, and commits. Each method gets its own update access from the provider it is given, so the
 * two share nothing but the loaded names.
 */
package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.openoffice.AppletDisableCommandsInterface;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XSingleServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XChangesBatch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AppletDisableCommandsLO implements AppletDisableCommandsInterface {

	/**
	 * Trimmed command names from the resource file; duplicate lines collapse into one entry.
	 */
	private Set<String> commandsList = new HashSet<String>();

	/**
	 * Genera la llista de comandes que volem deshabilitar a partir del fitxer
	 * disabledCommands.txt o disabledCommands6.txt.
	 * 
	 * @param isLO6
	 */
	public AppletDisableCommandsLO(boolean isLO6) {
		// On any read failure the error is logged and the command list stays partly filled or
		// empty. disableEJCATCommands then adds only the commands read before the failure.
		super();
		try {
			String filename = "/disabledCommands.txt";
			if (isLO6) {
				filename = "/disabledCommands6.txt"; // LO 6
			}
			AppletLogger.warn("cargamos " + filename);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename)))) {
				String line = null;
				while ((line = in.readLine()) != null) {
					if (StringUtils.isNotBlank(line)) {
						commandsList.add(line.trim());
					}
				}
			}
		} catch (Exception e) {
			AppletLogger.error(e);
		}
	}

	@Override
	public void enableAllCommands(XMultiServiceFactory xConfigProvider) {
		AppletLogger.warn("enableAllCommands()");
		// 0.1 Create the config-path here !
		PropertyValue[] lParams = new PropertyValue[1];
		lParams[0] = new PropertyValue();
		lParams[0].Name = "nodepath";
		lParams[0].Value = "/org.openoffice.Office.Commands/Execute/Disabled";
		try {
			Object xAccess = xConfigProvider.createInstanceWithArguments(
					"com.sun.star.configuration.ConfigurationUpdateAccess", lParams);
			XNameAccess xNameAccess = UnoRuntime.queryInterface(XNameAccess.class, xAccess);
			String[] aCommandsSeq;
			// 0.1 Get all cancled elements -> remove they
			if (xNameAccess != null) {
				XNameContainer xNameContainer = UnoRuntime.queryInterface(XNameContainer.class, xAccess);
				// 0.2 get names of ALL cancled commands
				aCommandsSeq = xNameAccess.getElementNames();
				// 0.3 do removing
				for (int n = 0; n < aCommandsSeq.length; ++n) {
					// A failed removal of one name is ignored and the loop goes on to the rest.
					// The commit below runs even when the set was already empty.
					try {
						xNameContainer.removeByName(aCommandsSeq[n]);
					} catch (WrappedTargetException exWrapped) {
					} catch (NoSuchElementException exElements) {
					}
				}
			}
			// Edits made through the update access are written only by commitChanges; the logged
			// number is how many changes are pending.
			XChangesBatch xFlush = UnoRuntime.queryInterface(XChangesBatch.class, xAccess);
			AppletLogger.warn("commiting " + xFlush.getPendingChanges().length + " disabled commands");
			xFlush.commitChanges();
		} catch (com.sun.star.uno.Exception e) {
			AppletLogger.error(e);
		}
	}

	@Override
	public void disableEJCATCommands(XMultiServiceFactory xConfigProvider) {
		AppletLogger.warn("disableEJCATCommands()");
		// 0.1 Create the config-path here !
		PropertyValue[] lParams = new PropertyValue[1];
		lParams[0] = new PropertyValue();
		lParams[0].Name = "nodepath";
		lParams[0].Value = "/org.openoffice.Office.Commands/Execute/Disabled";
		try {
			Object xAccess = xConfigProvider.createInstanceWithArguments(
					"com.sun.star.configuration.ConfigurationUpdateAccess", lParams);
			XSingleServiceFactory xSetElementFactory = UnoRuntime.queryInterface(XSingleServiceFactory.class, xAccess);
			XNameContainer xNameContainer = UnoRuntime.queryInterface(XNameContainer.class, xAccess);
			if ((xSetElementFactory != null) && (xNameContainer != null)) {
				// 0.3 add new elements to the container
				Object[] aArgs = new Object[0];
				// i gives each entry a unique node name within this call (Command-0, Command-1 and
				// so on) and grows only when the factory returned an element. Numbering restarts
				// at zero on every call; running enableAllCommands before a repeat call empties
				// the set, so these names are free again.
				int i = 0;
				for (Iterator<String> it = commandsList.iterator(); it.hasNext();) {
					String name = it.next();
					// Each command gets its own new set element from the factory, created with an
					// empty argument array.
					Object xNewElement = xSetElementFactory.createInstanceWithArguments(aArgs);
					if (xNewElement != null) {
						// Use the new element and set its node names.
						XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, xNewElement);
						if (xPropertySet != null) {
							String aCmdNodeName = "Command-"; //$NON-NLS-1$
							aCmdNodeName = aCmdNodeName + i;
							// The node name only keys the entry; the Command property carries the
							// command name that the office treats as disabled.
							xPropertySet.setPropertyValue("Command", name);
							xNameContainer.insertByName(aCmdNodeName, xNewElement);
						}
						i++;
					}
				}
				XChangesBatch xFlush = UnoRuntime.queryInterface(XChangesBatch.class, xAccess);
				// Commits only when something was inserted, so an empty command list writes
				// nothing.
				if (xFlush.hasPendingChanges()) {
					AppletLogger.warn("commiting " + xFlush.getPendingChanges().length + " enabled commands");
					xFlush.commitChanges();
				}
			}
		} catch (com.sun.star.uno.Exception e) {
			// Only com.sun.star.uno.Exception is caught here; runtime exceptions reach the caller.
			// Entries inserted before the exception are not committed.
			AppletLogger.error(e);
		}
	}
}
