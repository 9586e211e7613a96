/*
 * Wraps UNO lookups and sets up focus behaviour for form controls. queryInterface underlies the
 * other lookups: an object leads to its model, the model to its current controller, and the
 * controller to its control access, with null passed along whenever a step is unsupported. The
 * check box, radio button, combo box and list box overloads move focus to the given page window
 * each time the control's item state changes.
 */
package es.caltelix.edi.applet.utils;

import com.sun.star.awt.FocusEvent;
import com.sun.star.awt.ItemEvent;
import com.sun.star.awt.XCheckBox;
import com.sun.star.awt.XComboBox;
import com.sun.star.awt.XFocusListener;
import com.sun.star.awt.XItemListener;
import com.sun.star.awt.XListBox;
import com.sun.star.awt.XRadioButton;
import com.sun.star.awt.XWindow;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XControlAccess;

public final class LOffice {
	private LOffice() { }

	/**
	 * Returns null when ref does not support type.
	 */
	public static <T> T queryInterface(Class<T> type, Object ref) {
		return UnoRuntime.queryInterface(type, ref);
	}

	public static final XController NO_CTRLLER = null;

	/**
	 * Any object that is not a document model gives NO_CTRLLER instead of a controller.
	 */
	public static XController getCurrentController(Object obj) {
		XComponent doc = LOffice.queryInterface(XComponent.class, obj);
		XModel xmodel = LOffice.queryInterface(XModel.class, doc);
		if (null == xmodel) {
			return NO_CTRLLER;
		}
		return xmodel.getCurrentController();
	}

	/**
	 * Returns null when there is no controller or the controller lacks XControlAccess.
	 */
	public static XControlAccess getControlAccess(XComponent doc) {
		return LOffice.queryInterface(XControlAccess.class,
				getCurrentController(doc));
	}

	/**
	 * pageWin is final so the anonymous listener can capture it. Each item state change calls
	 * setFocus on it, taking focus off the control.
	 */
	public static void addItemListenerForFocus(XCheckBox xComp,
			final XWindow pageWin) {
		xComp.addItemListener(new XItemListener() {
			public void disposing(EventObject event) {
			}

			public void itemStateChanged(ItemEvent event) {
				pageWin.setFocus();
			}
		});
	}

	public static void addItemListenerForFocus(XRadioButton xComp,
			final XWindow pageWin) {
		xComp.addItemListener(new XItemListener() {
			public void disposing(EventObject event) {
			}

			public void itemStateChanged(ItemEvent event) {
				pageWin.setFocus();
			}
		});
	}

	public static void addItemListenerForFocus(XComboBox xComp,
			final XWindow pageWin) {
		xComp.addItemListener(new XItemListener() {
			public void disposing(EventObject event) {
			}

			public void itemStateChanged(ItemEvent event) {
				pageWin.setFocus();
			}
		});
	}

	public static void addItemListenerForFocus(XListBox xComp,
			final XWindow pageWin) {
		xComp.addItemListener(new XItemListener() {
			public void disposing(EventObject event) {
			}

			public void itemStateChanged(ItemEvent event) {
				pageWin.setFocus();
			}
		});
	}

	public static void addItemListenerForFocus(XWindow xComp,
			final XWindow pageWin) {
		xComp.addFocusListener(new XFocusListener() {
			public void disposing(EventObject event) {
			}

			public void focusLost(FocusEvent event) {
			}

			public void focusGained(FocusEvent event) {
			}

		});
	}
}
