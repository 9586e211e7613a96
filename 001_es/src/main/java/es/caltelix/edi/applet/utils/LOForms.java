/*
 * Reaches the form controls of a UNO office document. The document gives its draw page, the page
 * gives its forms container, and getModels flattens that container into a list of control models,
 * descending into nested forms. From a model, getName and getTypeString read its properties, and
 * getControl looks up the matching view control through the current controller. Failures are
 * printed and turned into the null constants or NO_CLASSID instead of being thrown, so callers
 * must check for them.
 */
package es.caltelix.edi.applet.utils;

import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlModel;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.form.FormComponentType;
import com.sun.star.form.XFormsSupplier;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.view.XControlAccess;

import java.util.ArrayList;
import java.util.List;

public final class LOForms {
    private LOForms() { }

    /**
     * Sentinels returned on failure. All the object sentinels are null, and NO_CLASSID is the int
     * returned when ClassId can't be read.
     */
    public static final String NONE_STR = null;
    public static final XNameContainer NONE_XNC = null;
    public static final XDrawPage NONE_XDP = null;
    public static final XControl NONE_XC = null;
    public static final int NO_CLASSID = -1;

    /**
     * Returns NONE_XNC when the document has no draw page to hold forms.
     */
    public static XNameContainer getForms(XComponent doc) {
        XDrawPage drawpg = getDrawPage(doc);
        if (null == drawpg) { return NONE_XNC; }
        return getForms(drawpg);
    }

    /**
     * A document with a single draw page supplies it directly; otherwise the first page of its
     * page collection is used. The document must support one of the two supplier interfaces. An
     * empty collection or a failed lookup is printed and yields NONE_XDP.
     */
    public static XDrawPage getDrawPage(XComponent doc) {
        XDrawPageSupplier drawsuppg = LOffice.queryInterface(XDrawPageSupplier.class, doc);
        if (null == drawsuppg) {
            XDrawPagesSupplier subpages = LOffice.queryInterface(XDrawPagesSupplier.class, doc);
            XDrawPages drawpg = subpages.getDrawPages();
            try {
                return LOffice.queryInterface(XDrawPage.class, drawpg.getByIndex(0));
            } catch (com.sun.star.lang.IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (WrappedTargetException e) {
                e.printStackTrace();
            }
            return NONE_XDP;
        } else { return drawsuppg.getDrawPage(); }
    }

    /**
     * The page must support XFormsSupplier; its forms container holds the top-level forms by name.
     */
    public static XNameContainer getForms(XDrawPage xDrawPage) {
        XFormsSupplier frmsupp = LOffice.queryInterface(XFormsSupplier.class, xDrawPage);
        return frmsupp.getForms();
    }

    public static List<XControlModel> getModels(XComponent doc) {
        XNameContainer frmNmCont = getForms(doc);
        return getModels(frmNmCont);
    }

    /**
     * A form supports both FormComponents and FormComponent, so testing FormComponents first makes
     * the walk descend into the form rather than add it as a control. Models come out depth-first
     * in getElementNames order. Elements that support neither service are skipped, and a name that
     * fails to resolve is printed and skipped.
     */
    public static List<XControlModel> getModels(XNameAccess frmNamesConn) {
        List<XControlModel> models = new ArrayList<XControlModel>(5);
        String[] nms = frmNamesConn.getElementNames();
        XServiceInfo srvinf = null;
        for (String s : nms) {
            try {
                srvinf = LOffice.queryInterface(XServiceInfo.class, frmNamesConn.getByName(s));
                if (srvinf.supportsService("com.sun.star.form.FormComponents")) {
                    XNameAccess childConn = LOffice.queryInterface(XNameAccess.class, srvinf);
                    models.addAll(getModels(childConn));
                } else if (srvinf.supportsService("com.sun.star.form.FormComponent")) {
                    XControlModel model = LOffice.queryInterface(XControlModel.class, srvinf);
                    models.add(model);
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (WrappedTargetException e) {
                e.printStackTrace();
            }
        }
        return models;
    }

    /**
     * Gives null when the Name property can't be read, since LOProps returns null on any failure.
     */
    public static String getName(XControlModel xCtrlModel) {
        return (String) LOProps.getProperty(xCtrlModel, "Name");
    }

    /**
     * Maps ClassId to a display name. A missing ClassId or an unlisted one, such as
     * FormComponentType.CONTROL, gives null.
     */
    public static String getTypeString(XControlModel xCtrlModel) {
        int classId = getId(xCtrlModel);
        if (NO_CLASSID == classId) {
            return NONE_STR;
        }
        switch (classId) {
            case FormComponentType.COMMANDBUTTON: return "Command button";
            case FormComponentType.RADIOBUTTON: return "Radio button";
            case FormComponentType.IMAGEBUTTON: return "Image button";
            case FormComponentType.CHECKBOX: return "Check Box";
            case FormComponentType.LISTBOX: return "List Box";
            case FormComponentType.COMBOBOX: return "Combo Box";
            case FormComponentType.GROUPBOX: return "Group Box";
            // Plain and formatted text fields share the TEXTFIELD ClassId, so the service is checked
            // to tell them apart.
            case FormComponentType.TEXTFIELD: {
                XServiceInfo srvinf = LOffice.queryInterface(XServiceInfo.class, xCtrlModel);
                if (null != srvinf && srvinf.supportsService("com.sun.star.form.component.FormattedField")) {
                    return "Formatted Field";
                }
                return "Text Field";
            }
            case FormComponentType.FIXEDTEXT: return "Fixed Text";
            case FormComponentType.GRIDCONTROL: return "Grid Control";
            case FormComponentType.FILECONTROL: return "File Control";
            case FormComponentType.HIDDENCONTROL: return "Hidden Control";
            case FormComponentType.IMAGECONTROL: return "Image Control";
            case FormComponentType.DATEFIELD: return "Date Field";
            case FormComponentType.TIMEFIELD: return "Time Field";
            case FormComponentType.NUMERICFIELD: return "Numeric Field";
            case FormComponentType.CURRENCYFIELD: return "Currency Field";
            case FormComponentType.PATTERNFIELD: return "Pattern Field";
        }
        return NONE_STR;
    }

    /**
     * ClassId is read as a Short. A failed read leaves null, and a non-Short value throws on the
     * cast, which is caught, so both cases give NO_CLASSID.
     */
    public static int getId(XControlModel xCtrlModel) {
        Short classId = null;
        try {
            classId = (Short) LOProps.getProperty(xCtrlModel, "ClassId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == classId) {
            return NO_CLASSID;
        }
        return (int) classId;
    }

    /**
     * A model has a control only in the document's current view. No control access, or no control
     * for that model, gives NONE_XC.
     */
    public static XControl getControl(XComponent doc, XControlModel ctrlModel) {
        XControlAccess ctrlacc = LOffice.getControlAccess(doc);
        if (null == ctrlacc) {
            return NONE_XC;
        }
        try {
            return ctrlacc.getControl(ctrlModel);
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            return NONE_XC;
        }
    }
}
