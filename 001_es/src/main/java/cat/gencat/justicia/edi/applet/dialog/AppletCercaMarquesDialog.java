/*
 * Dialog that collects two filters for a search of marks, a name and a numeric id, and records
 * whether the user confirmed. The constructor builds the form and ends with setVisible(true);
 * callers then read isAccepted and the two getters. The Search button and Enter in either field
 * run doSearch. doSearch checks both filters, normalizes the name, sets accepted and disposes the
 * dialog. Clear and Close are handled in actionPerformed.
 */
package cat.gencat.justicia.edi.applet.dialog;

import cat.gencat.justicia.edi.applet.gui.PlainDocumentMaxLength;

import es.caltelix.edi.applet.dialog.AppletDialog;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;

public class AppletCercaMarquesDialog extends AppletDialog implements WindowListener, ActionListener {

	private static final long serialVersionUID = 4886993151367796344L;

	/**
	 * Set to true only by doSearch after both filters pass; Close or the window close button
	 * leaves it false.
	 */
	private boolean accepted = false;

	private JTextField filtreNomMarca = null;

	private JTextField filtreIdMarca = null;

	/**
	 * @wbp.parser.constructor
	 */
	public AppletCercaMarquesDialog(Frame frame, String title) {
		super(frame, title, true);
		accepted = false;
		JPanel panellPrincipal = new JPanel(new BorderLayout(10, 10));
		// A two-by-two grid filled row by row: the two labels first, then the two fields, so each
		// label sits above its field.
		JPanel panellFormulari = new JPanel(new GridLayout(2, 2, 5, 5));
		
		// Establim un petit border tant al panell principal
		panellPrincipal.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		// Administrem el panell de formulari dins un CompoundBorder amb nom
		panellFormulari.setBorder(new CompoundBorder( new TitledBorder(
			        AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.title")),
			        new EmptyBorder(5, 5, 5, 5) ));

		panellFormulari.add(new JLabel(AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.criteri1")));
		panellFormulari.add(new JLabel(AppletLocalization.getAppletMessages().getString("dialog.cercaMarques.criteri2")));
		filtreNomMarca = new JTextField();
		filtreNomMarca.setDocument(new PlainDocumentMaxLength(30));
		filtreIdMarca = new JTextField();
		filtreIdMarca.setDocument(new PlainDocumentMaxLength(12));
		panellFormulari.add(filtreNomMarca);
		panellFormulari.add(filtreIdMarca);

		JPanel botons = new JPanel(new GridLayout(1, 3, 5, 5));
		
		// Establim un paddings a l'esquerra i dreta
		botons.setBorder(new EmptyBorder(0 , 50, 0, 50));
		
		JButton searchButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.search"));
		// actionPerformed matches these command strings (Accept, Clear, Cancel), so renaming one
		// on a single side disconnects that button.
		searchButton.setActionCommand("Accept");
		searchButton.addActionListener(this);

		JButton clearButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.neteja"));
		clearButton.setActionCommand("Clear");
		clearButton.addActionListener(this);

		JButton closeButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.close"));
		closeButton.setActionCommand("Cancel");
		closeButton.addActionListener(this);

		botons.add(searchButton);
		botons.add(clearButton);
		botons.add(closeButton);

		filtreNomMarca.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char caracter = e.getKeyChar();

				// Enter is consumed and runs the same search as the Search button.
				if (caracter == KeyEvent.VK_ENTER) {
					e.consume();
					doSearch();
				}
			}
		});
		
		filtreIdMarca.addKeyListener(new KeyAdapter() {
			// Only digits, backspace and delete may be typed; any other key is dropped and an
			// error dialog is shown. Pasted text does not pass through keyTyped, so doSearch
			// checks the id again.
			private boolean isInvalid(char caracter) {
                return isNotNumericChar(caracter)
                        && caracter != (char) KeyEvent.VK_BACK_SPACE
                        && caracter != (char) KeyEvent.VK_DELETE;
            }

            private boolean isNotNumericChar(char caracter) {
                return caracter < '0' || caracter > '9';
            }

            public void keyTyped(KeyEvent e) {
				char caracter = e.getKeyChar();

				if (caracter == KeyEvent.VK_ENTER) {
					e.consume();
					doSearch();
					return;
 				}else {
					if (isInvalid(caracter)) {
						e.consume();
						EDIMessageDialog.showDialog(null,
								AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques.numero"),
								AppletLocalization.getAppletMessages().getString("error.title"),
								JOptionPane.OK_CANCEL_OPTION,
								EDIMessageDialog.MessageIcon.ERROR);
					}
				}
			}
		});

		panellPrincipal.add(panellFormulari);
		panellPrincipal.add(botons, BorderLayout.PAGE_END);
		setContentPane(panellPrincipal);

		pack();
		setResizable(false);
		Dimension dimension = getSize();
		// The width grows by half the packed width, with integer division: a packed width of 300
		// becomes 300 + 2*75 = 450.
		setSize(new Dimension(dimension.width + 2 * (dimension.width / 4), dimension.height));
		setLocationRelativeTo(null);
		// Centred on the screen first, then moved 100 pixels down.
		setLocation(new Point(getLocation().x, getLocation().y + 100));
		// Disposing on close leaves accepted false, so the window close button acts like Close.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		if (StringUtils.equals(command, "Accept")) {
			doSearch();
		} else if (StringUtils.equals(command, "Cancel")) {
			setVisible(false);
			dispose();
		} else if (StringUtils.equals(command, "Clear")) {
			// Empties both fields and keeps the dialog open.
			filtreNomMarca.setText(null);
			filtreIdMarca.setText(null);
		}

	}

	private void doSearch() {
		// A non-blank name shorter than 3 characters is rejected: "ab" fails and "abc" passes. A
		// blank name is allowed, so a search with both fields empty is still accepted.
		if (StringUtils.isNotBlank(filtreNomMarca.getText()) && filtreNomMarca.getText().length() < 3) {
			EDIMessageDialog.showDialog(null,
					AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques.mida"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
			return;
		}
		
		// StringUtils.isNumeric accepts only digits, so a sign, space or decimal point fails. On
		// failure only the id field is cleared and the name is kept.
		if (StringUtils.isNotBlank(filtreIdMarca.getText()) && !StringUtils.isNumeric(filtreIdMarca.getText())) {
			EDIMessageDialog.showDialog(null,
					AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques.numero"),
					AppletLocalization.getAppletMessages().getString("error.title"),
					JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
			filtreIdMarca.setText(null);
			return;
		}
		if(StringUtils.isNotBlank(filtreNomMarca.getText())){
			// The result of removeDiacriticalMarks, in lower case, is written back into the field,
			// so getFiltreNomMarca returns the changed text rather than what was typed.
			filtreNomMarca.setText(AppletUtils.removeDiacriticalMarks(filtreNomMarca.getText()).toLowerCase());
		}
		// Set before dispose, so the caller sees true once the dialog has closed.
		accepted = true;
		setVisible(false);
		dispose();
	}

	@Override
	public void windowActivated(WindowEvent e) {

	}

	@Override
	public void windowClosed(WindowEvent e) {

	}

	@Override
	public void windowClosing(WindowEvent e) {

	}

	@Override
	public void windowDeactivated(WindowEvent e) {

	}

	@Override
	public void windowDeiconified(WindowEvent e) {

	}

	@Override
	public void windowIconified(WindowEvent e) {

	}

	@Override
	public void windowOpened(WindowEvent e) {
		// Focus starts in the name field when the window opens.
		filtreNomMarca.requestFocus();
	}

	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Meant to be read after the dialog closes; dispose does not clear the fields' text.
	 */
	public String getFiltreNomMarca() {
		return filtreNomMarca.getText();
	}

	public String getFiltreIdMarca() {
		return filtreIdMarca.getText();
	}

}
