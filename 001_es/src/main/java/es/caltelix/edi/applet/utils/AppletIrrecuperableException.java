/*
 * Checked exception that only wraps an underlying cause, with no message of its own.
 */
package es.caltelix.edi.applet.utils;

public class AppletIrrecuperableException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public AppletIrrecuperableException(Throwable t) {	
		super(t);
	}
}
