/*
 * Turns OpenOffice UI commands off and on by editing the Commands/Execute/Disabled set in the
 * office configuration. The constructor fills a fixed set of command names. disableEJCATCommands
 * writes one set entry per name and commits the batch. enableAllCommands deletes every entry in
 * that set, whether added here or not, and commits. Both methods create their own update access
 * from the provider they are given and catch and log every exception, so failures are never passed
 * on to the caller.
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

import java.util.HashSet;
import java.util.Set;

/**
 * Permet habilitar o inhabilitar comandes de l'OpenOffice.
 */
public class AppletDisableCommandsOO implements AppletDisableCommandsInterface {

    /**
     * Bare command names; the set keeps each once. disableEJCATCommands walks it in HashSet order,
     * which is unspecified, but that only changes which Command-n node holds which name.
     */
    private Set<String> aCommandURLTestSet = new HashSet<String>();

    /**
     * The list is fixed when the object is built; changing which commands get blocked means
     * editing these add calls.
     */
    public AppletDisableCommandsOO() {
        // 0.1 fill a test set
        aCommandURLTestSet.add(new String("AddDirect"));
        aCommandURLTestSet.add(new String("Open"));
        aCommandURLTestSet.add(new String("RecentFileList"));
        aCommandURLTestSet.add(new String("AutoPilotMenu"));
        aCommandURLTestSet.add(new String("CloseDoc"));
        aCommandURLTestSet.add(new String("Save"));
        aCommandURLTestSet.add(new String("SaveAs"));
        aCommandURLTestSet.add(new String("SaveAll"));
        aCommandURLTestSet.add(new String("Reload"));
        aCommandURLTestSet.add(new String("VersionDialog"));
        aCommandURLTestSet.add(new String("ExportTo"));
        aCommandURLTestSet.add(new String("ExportToPDF"));
        aCommandURLTestSet.add(new String("SendMail"));
        aCommandURLTestSet.add(new String("SendMailDocAsOOo"));
        aCommandURLTestSet.add(new String("SendMailDocAsMS"));
        aCommandURLTestSet.add(new String("SendMailDocAsPDF"));
        aCommandURLTestSet.add(new String("NewGlobalDoc"));
        aCommandURLTestSet.add(new String("NewHtmlDoc"));
        aCommandURLTestSet.add(new String("SendOutlineToStarImpress"));
        aCommandURLTestSet.add(new String("SendOutlineToClipboard"));
        aCommandURLTestSet.add(new String("CreateAbstract"));
        aCommandURLTestSet.add(new String("SendAbstractToStarImpress"));
        aCommandURLTestSet.add(new String("OptionsTreeDialog"));
        aCommandURLTestSet.add(new String("ConfigureDialog"));
        aCommandURLTestSet.add(new String("SetDocumentProperties"));
        aCommandURLTestSet.add(new String("SendMenu"));
        aCommandURLTestSet.add(new String("SendTo"));
        aCommandURLTestSet.add(new String("TemplatesMenu"));
        aCommandURLTestSet.add(new String("Organizer"));
        aCommandURLTestSet.add(new String("AddressBookSource"));
        aCommandURLTestSet.add(new String("SaveAsTemplate"));
        aCommandURLTestSet.add(new String("OpenTemplate"));
        aCommandURLTestSet.add(new String("ExportDirectToPDF"));
        aCommandURLTestSet.add(new String("Print"));
        aCommandURLTestSet.add(new String("PrintDefault"));
        aCommandURLTestSet.add(new String("EditDoc"));
        aCommandURLTestSet.add(new String("PrinterSetup"));
        aCommandURLTestSet.add(new String("Quit"));
        aCommandURLTestSet.add(new String("NewWindow"));
        aCommandURLTestSet.add(new String("CloseWin"));
        aCommandURLTestSet.add(new String("OpenXMLFilterSettings"));
        aCommandURLTestSet.add(new String("ViewDataSourceBrowser"));
        aCommandURLTestSet.add(new String("Signature"));
    }

    @Override
    public void enableAllCommands(XMultiServiceFactory xConfigProvider) {
        AppletLogger.warn("enableAllCommands()");
        try {
            // remove ALL disabled commands
            // 0.1 Create the config-path here !
            PropertyValue[] lParams = new PropertyValue[1];
            lParams[0] = new PropertyValue();
            lParams[0].Name = "nodepath";
            lParams[0].Value = "/org.openoffice.Office.Commands/Execute/Disabled";
            Object xAccess;
            xAccess = xConfigProvider.createInstanceWithArguments("com.sun.star.configuration.ConfigurationUpdateAccess", lParams);
            // queryInterface gives null when the access lacks the interface. In that case nothing
            // is removed, but the commit below still runs.
            XNameAccess xNameAccess = UnoRuntime.queryInterface(XNameAccess.class, xAccess);
            // 0.1 Get all cancled elements -> remove they
            if (xNameAccess != null) {
                XNameContainer xNameContainer = UnoRuntime.queryInterface(XNameContainer.class, xAccess);
                // 0.2 get names of ALL cancled commands
                String[] aCommandsSeq = xNameAccess.getElementNames();
                // 0.3 do removing
                for (String command : aCommandsSeq) {
                    // A failure on one name is logged and the loop moves on, so one bad entry does
                    // not stop the others from being removed.
                    try {
                        xNameContainer.removeByName(command);
                    } catch (WrappedTargetException ex) {
                        AppletLogger.error(ex);
                    } catch (NoSuchElementException ex) {
                        AppletLogger.error(ex);
                    }
                }
            }
            // Removals stay pending on this access until commitChanges writes them to the
            // configuration; the log reports how many are pending.
            XChangesBatch xFlush = UnoRuntime.queryInterface(XChangesBatch.class, xAccess);
            AppletLogger.warn("commiting " + xFlush.getPendingChanges().length + " enabled commands");
            xFlush.commitChanges();
        } catch (Exception e) {
            AppletLogger.error(e);
        }
    }

    @Override
    public void disableEJCATCommands(XMultiServiceFactory xConfigProvider) {
        AppletLogger.warn("disableEJCATCommands()");
        try {
            // 0.1 Create the config-path here !
            PropertyValue[] lParams = new PropertyValue[1];
            lParams[0] = new PropertyValue();
            lParams[0].Name = "nodepath";
            lParams[0].Value = "/org.openoffice.Office.Commands/Execute/Disabled";
            Object xAccess;
            xAccess = xConfigProvider.createInstanceWithArguments("com.sun.star.configuration.ConfigurationUpdateAccess", lParams);
            XSingleServiceFactory xSetElementFactory = UnoRuntime.queryInterface(XSingleServiceFactory.class, xAccess);
            XNameContainer xNameContainer = UnoRuntime.queryInterface(XNameContainer.class, xAccess);
            // Both interfaces are needed: the factory makes new set elements and the container
            // stores them under a name. If either is missing, the method changes nothing.
            if (xSetElementFactory != null && xNameContainer != null) {
                // 0.3 add new elements to the container
                Object[] aArgs = new Object[0];
                // i numbers the nodes Command-0, Command-1 and so on, and grows only when an
                // element is actually inserted, so the numbers have no gaps. Numbering restarts at
                // zero on every call, so running enableAllCommands before a repeat call empties
                // the set and frees these names again.
                int i = 0;
                for (String command : aCommandURLTestSet) {
                    // Each command gets its own new element from the set's factory, created with
                    // an empty argument array.
                    Object xNewElement = xSetElementFactory.createInstanceWithArguments(aArgs);

                    if (xNewElement != null) {
                        // Use the new element and set its node names.
                        XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, xNewElement);
                        if (xPropertySet != null) {
                            String aCmdNodeName = "Command-"; //$NON-NLS-1$
                            aCmdNodeName = aCmdNodeName + i++;
                            // The node name only keys the entry; the Command property holds the
                            // command name that the office treats as disabled.
                            xPropertySet.setPropertyValue("Command", command);
                            xNameContainer.insertByName(aCmdNodeName, xNewElement);
                        }
                    }
                }
                XChangesBatch xFlush = UnoRuntime.queryInterface(XChangesBatch.class, xAccess);
                // Commits only when something was inserted, so an empty name set, or a factory
                // that returned no elements, writes nothing.
                if (xFlush.hasPendingChanges()) {
                    AppletLogger.warn("commiting " + xFlush.getPendingChanges().length + " disabled commands");
                    xFlush.commitChanges();
                }

            }
        } catch (Exception e) {
            // Any exception, including a failed insert, ends the loop before the commit, so
            // entries inserted so far in this call are left uncommitted.
            AppletLogger.error("Error disableEJCATCommands(): " + e + " : " + e.getMessage(), e);
        }
    }
}
