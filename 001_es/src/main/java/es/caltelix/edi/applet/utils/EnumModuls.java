/*
 * Enum of two constants, IJU (ordinal 0) and TRA (ordinal 1).
 */
package es.caltelix.edi.applet.utils;

public enum EnumModuls {
	IJU, TRA
}
