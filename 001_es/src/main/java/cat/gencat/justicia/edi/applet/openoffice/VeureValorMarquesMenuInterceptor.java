/*
 * Adds a "see mark value" entry to the document's context menu when the menu opens on a selection
 * that starts exactly where a text field is anchored. notifyContextMenuExecute walks the selected
 * ranges and passes each one to addMenuItemIfOverMark. That method scans every text field of the
 * current component, moves the view cursor to the first matching field anchor and reads its x/y
 * position. The position goes into an edi:VeureValorMarca command URL, which
 * VeureValorMarquesCommandInterceptor claims by prefix and parses back into x and y.
 */
package cat.gencat.justicia.edi.applet.openoffice;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XIndexContainer;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.ui.ActionTriggerSeparatorType;
import com.sun.star.ui.ContextMenuExecuteEvent;
import com.sun.star.ui.ContextMenuInterceptorAction;
import com.sun.star.ui.XContextMenuInterceptor;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.utils.AppletLocalization;

/**
 *
 * Menu interceptor.
 */
public class VeureValorMarquesMenuInterceptor implements XContextMenuInterceptor {

    /**
     * Service name checked on the selection; only selections of this service are read as an
     * indexed list of ranges.
     */
    public static final String TEXT_RANGES = "com.sun.star.text.TextRanges";
    public static final String ACTION_TRIGGER = "com.sun.star.ui.ActionTrigger";
    public static final String ACTION_TRIGGER_SEPARATOR = "com.sun.star.ui.ActionTriggerSeparator";

    /**
     * Supplies the controller, used for the view cursor, and the current component, used for its
     * text fields; both are fetched again on each menu event.
     */
    private final AppletControllerRevised ac;

    public VeureValorMarquesMenuInterceptor(AppletControllerRevised ac) {
        super();
        this.ac = ac;
    }

    public ContextMenuInterceptorAction notifyContextMenuExecute(
        ContextMenuExecuteEvent event) throws RuntimeException {
        try {
            // Assumes the selection supports XServiceInfo; if not, queryInterface returns null
            // and supportsService throws.
            XServiceInfo oSelection = UnoRuntime.queryInterface(
                XServiceInfo.class, event.Selection.getSelection());
            // Any other selection type falls through to IGNORED, so the menu is shown as it was.
            if (oSelection.supportsService(TEXT_RANGES)) {

                XIndexAccess xIndexAccess = UnoRuntime.queryInterface(
                    XIndexAccess.class, oSelection);
                int count = xIndexAccess.getCount();

                XTextViewCursorSupplier xViewCursorSupplier = 
                    UnoRuntime.queryInterface(
                    XTextViewCursorSupplier.class, ac.getXController());
                // The first range that yields an entry ends the scan, so at most one separator and
                // one entry are added per menu; a selection with zero ranges adds nothing.
                for (int i = 0; i < count; i++) {
                    ContextMenuInterceptorAction executeModified = 
                        this.addMenuItemIfOverMark(event, xIndexAccess, xViewCursorSupplier, i);
                    if (executeModified != null) {
                        return executeModified;
                    }

                }
            }
        } catch (com.sun.star.uno.Exception ex) {
            // Only UNO checked exceptions are caught here; they are logged and the menu is shown
            // unchanged.
            AppletLogger.error("Error",ex);
        }
        // ignore other menu types
        return ContextMenuInterceptorAction.IGNORED;
    }

    /**
     * Returns EXECUTE_MODIFIED after appending the entry, or null so that the caller tries the
     * next range.
     */
    private ContextMenuInterceptorAction addMenuItemIfOverMark(final ContextMenuExecuteEvent event,
        final XIndexAccess xIndexAccess, final XTextViewCursorSupplier xViewCursorSupplier, 
        final int i) throws com.sun.star.uno.Exception {
        XTextRange xTextRange = UnoRuntime.queryInterface(
            XTextRange.class, xIndexAccess.getByIndex(i));
        XTextRangeCompare comparator = UnoRuntime.queryInterface(
            XTextRangeCompare.class, xTextRange.getText());


        XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(
            XTextFieldsSupplier.class, ac.getXCurrentComponent());
        // The field list is fetched and fully enumerated again for every selected range.
        XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();

        XEnumeration enumeration = xEnumeratedFields.createEnumeration();
        
        while (enumeration.hasMoreElements()) {
            Object nextMark = enumeration.nextElement();
            // Fields not supporting XDependentTextField (e.g. metadata fields) are no marks and
            // are skipped.
            XDependentTextField dependentTextField = 
                UnoRuntime.queryInterface(
                XDependentTextField.class, nextMark);
            if (dependentTextField == null) {
                continue;
            }

            XTextRange anchor = dependentTextField.getAnchor();
            int compareRegionStarts;
            try {
                compareRegionStarts = 
                    comparator.compareRegionStarts(xTextRange.getStart(), anchor.getStart());
            } catch (com.sun.star.lang.IllegalArgumentException e) {
                // The field lies in another text (header, footer, table cell, frame) than the
                // selected range, so it is not under it.
                continue;
            }
            // Only an exact start match counts, so a click placed after a field's first character
            // finds no mark. For a collapsed click cursor, the range start is the click position
            // itself.
            if (compareRegionStarts == 0) {
                XTextViewCursor xTextViewCursor = xViewCursorSupplier.getViewCursor();

                // Collapsing the view cursor onto the anchor moves the user's visible cursor
                // there, because the position is read from the cursor and not from the field.
                xTextViewCursor.gotoRange(anchor, false);
                
                int x = xTextViewCursor.getPosition().X;
                int y = xTextViewCursor.getPosition().Y;
           
                XIndexContainer xContextMenu = event.ActionTriggerContainer;

                XMultiServiceFactory xMenuElementFactory =
                    UnoRuntime.queryInterface(XMultiServiceFactory.class, xContextMenu);
                // Without a factory no entry can be built, and the loop goes on with the remaining
                // fields.
                if (xMenuElementFactory != null) {
                    XPropertySet xRootMenuEntry = UnoRuntime.queryInterface(
                        XPropertySet.class, xMenuElementFactory.createInstance(ACTION_TRIGGER));
                    XPropertySet xSeparator = UnoRuntime.queryInterface(
                        XPropertySet.class, xMenuElementFactory.createInstance(ACTION_TRIGGER_SEPARATOR));

                    Short aSeparatorType = ActionTriggerSeparatorType.LINE;

                    xSeparator.setPropertyValue("SeparatorType", aSeparatorType);

                    xRootMenuEntry.setPropertyValue("Text", 
                        AppletLocalization.getAppletMessages().getString("applet.menu.veureValorMarca"));

                    // With x = 1200 and y = 3400 this gives edi:VeureValorMarca?x=1200&y=3400.
                    xRootMenuEntry.setPropertyValue("CommandURL", 
                        "edi:VeureValorMarca?x=" + x + "&y=" + y);

                    // Both items are appended at the end of the menu with the separator first, so
                    // the entry sits below a line after the existing items.
                    xContextMenu.insertByIndex(xContextMenu.getCount(), xSeparator);
                    xContextMenu.insertByIndex(xContextMenu.getCount(), xRootMenuEntry);
                    return ContextMenuInterceptorAction.EXECUTE_MODIFIED;
                }

            } 
        }
        return null;
    }
}
