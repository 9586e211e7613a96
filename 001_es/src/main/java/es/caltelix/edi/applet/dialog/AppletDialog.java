/*
 * Base class for the modal dialogs: it fixes the action-command strings their buttons share and
 * turns off the default close behaviour.
 */
package es.caltelix.edi.applet.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Classe base per als diàlegs
 * 
 */
public class AppletDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	public static final String ACCEPT = "Accept";
	public static final String CLEAR = "Clear";
	public static final String CANCEL = "Cancel";
	public static final String STOP = "##STOP##";

	public AppletDialog(Frame f, String s, boolean b) {
		super(f, s, b);
		
		// The close box does nothing on its own, so each subclass must handle windowClosing or set
		// another close operation.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
}
