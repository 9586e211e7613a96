package es.caltelix.edi.applet.utils;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

/**
 * Lets through only digits 0-9, Backspace and Delete, and shows an error dialog for every other
 * typed character. messageKey is a message-bundle key, not the text itself.
 */
public class NumberValidationKeyAdapter extends KeyAdapter {
	
	private final String messageKey;
	
	public NumberValidationKeyAdapter(String messageKey) {
		this.messageKey = messageKey;
	}
	
	private boolean isNotNumericChar(char caracter) {
		return (caracter < '0' || caracter > '9');
	}
	
	private boolean isInvalid(char caracter) {
		return (isNotNumericChar(caracter)
				&& caracter != KeyEvent.VK_BACK_SPACE && caracter != KeyEvent.VK_DELETE);
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		char caracter = e.getKeyChar();
		
		if (isInvalid(caracter)) {
			// Consuming in keyTyped stops the character from reaching the component.
			e.consume();
			EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages()
					.getString(messageKey), AppletLocalization
					.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
		}
	}

}
