/*
 * Reads a named UNO property, printing any failure and returning NO_VALUE. An object without
 * XPropertySet also yields NO_VALUE, because the resulting NullPointerException is caught.
 */
package es.caltelix.edi.applet.utils;

import com.sun.star.beans.XPropertySet;

public final class LOProps {
	private LOProps() { }

	public static final Object NO_VALUE = null;

	public static Object getProperty(XPropertySet xPropSet, String name) {
		try {
			return xPropSet.getPropertyValue(name);
		} catch (Exception e) {
			e.printStackTrace();
			return NO_VALUE;
		}
	}

	public static Object getProperty(Object obj, String name) {
		XPropertySet prpset = LOffice.queryInterface(XPropertySet.class, obj);
		return getProperty(prpset, name);
	}
}
