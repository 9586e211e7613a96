package cat.gencat.justicia.edi.applet.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document de text que no admet més de maxLength caràcters; el text que sobra es descarta.
 */
public class PlainDocumentMaxLength extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final int maxLength;

	public PlainDocumentMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		int lliure = maxLength - getLength();
		if (lliure <= 0) {
			return;
		}
		super.insertString(offs, str.length() > lliure ? str.substring(0, lliure) : str, a);
	}
}
