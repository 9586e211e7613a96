/*
 * Builds a print-options dialog that lists the installed print services and collects a page range,
 * a copy count, a duplex flag and, when the caller reports documents, an "all documents" flag.
 * showImpressioDialog creates the dialog on a hidden frame, shows it, then unregisters it from
 * every print service and disposes that frame before returning it. The constructor's call to
 * listPrinters registers the dialog as an attribute listener on each service, and
 * showImpressioDialog removes those registrations after setVisible returns. The caller then reads
 * isAccepted and the getters. acceptat becomes true only when Accept passes validation.
 */
package cat.gencat.justicia.edi.applet.dialog;

import es.caltelix.edi.applet.dialog.AppletDialog;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.NumberValidationKeyAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the listener for its own Accept and Cancel buttons and for print-service attribute
 * events; every WindowListener method and attributeUpdate has an empty body.
 */
public class AppletImpressioDialog extends AppletDialog implements PrintServiceAttributeListener, WindowListener,
		ActionListener {

	private static final long serialVersionUID = 4886993151367796344L;

	/**
	 * Stays false on Cancel, on the window close box and on failed validation, so callers can tell
	 * a confirmed dialog from a dismissed one.
	 */
	private boolean acceptat = false;

	private JComboBox seleccioImpressora = null;

	/**
	 * The constructor assigns a new unlabelled checkbox here, so this initial instance never
	 * reaches the layout.
	 */
	private JCheckBox isDuplex = new JCheckBox(AppletLocalization.getAppletMessages().getString(
			"dialog.impressio.criteri3"), true);

	private JSpinner numCopies;

	private JTextField pages = new JTextField(10);

	private JCheckBox imprimirTotsDocuments;

	/**
	 * Radio buttons that decide whether getPages returns the typed range or an empty string.
	 */
	JRadioButton rbtnTot = new JRadioButton("Tot", true);

	JRadioButton rbtnPagines = new JRadioButton("Pàgines", false);

	ButtonGroup grupo1 = new ButtonGroup();

	/**
	 * 
	 * Mostra el dialeg de impressió
	 * 
	 * @param titol
	 * @param numDocuments
	 * @return
	 */
	public static AppletImpressioDialog showImpressioDialog(String titol, String numDocuments) {
		// Obtenim el frame pare del dialeg
		Frame frame = JOptionPane.getFrameForComponent(new JFrame());

		// Fem esperar un momentet
		try {
			// The pause comes before the dialog is built; if it is interrupted, the exception is
			// ignored and the dialog is still shown.
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException ie) {
		}

		// Creem el dialeg
		AppletImpressioDialog dialog = new AppletImpressioDialog(frame, titol, numDocuments);
		// The caller only reads the dialog's state after this call returns, once the user has
		// closed it.
		dialog.setVisible(true);

		// The dialog no longer listens to the print services, and its hidden parent is released.
		for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
			printService.removePrintServiceAttributeListener(dialog);
		}
		frame.dispose();

		return dialog;
	}

	/**
	 * Listener que contol·la els número de la textbox de les pàgines, s'escribeix números enters, es poden fer
	 * intervals amb el - i separar-los amb el ;
	 */
	private KeyListener buildCustomKeyListener() {

		// Filters keystrokes in the page-range field, allowing only digits, backspace, '-' and
		// ';', with a separator accepted only right after a digit.
		return new KeyAdapter() {

			private boolean isNotNumericChar(char caracter) {
				return caracter < '0' || caracter > '9';
			}

			// Returns the message key for a rejected character, or null when the character may be
			// typed; for example "3" then '-' gives null, while an empty field then '-' gives
			// "dialog.impressio.restriccioNumeric".
			private String obtenirInformar(char caracter) {
				String informar = null;

				if (isNotNumericChar(caracter) && caracter != '\b' && caracter != '-' && caracter != ';') {
					informar = "dialog.impressio.restriccions";
				} else if (caracter == '-' || caracter == ';') {
					informar = "dialog.impressio.restriccioNumeric";

					if (pages.getText().length() > 0) {
						informar = null;

						char lastChar = pages.getText().charAt(pages.getText().length() - 1);

						// The check uses the last character of the field's text, so "3-" followed
						// by ';' gives "dialog.impressio.restriccionsCondicions".
						if (isNotNumericChar(lastChar)) {
							informar = "dialog.impressio.restriccionsCondicions";
						}
					}
				}

				return informar;
			}

			@Override
			public void keyTyped(KeyEvent e) {

				// Any keystroke in the field switches the range to "Pàgines", even one that is
				// then rejected.
				rbtnPagines.setSelected(true);

				char caracter = e.getKeyChar();

				String informar = obtenirInformar(caracter);

				if (informar != null) {
					// Consuming the event keeps the rejected character out of the field before the
					// error message is shown.
					e.consume();

					EDIMessageDialog.showDialog(
							null,
							AppletLocalization.getAppletMessages().getString(informar),
							AppletLocalization.getAppletMessages().getString("error.title"), JOptionPane.OK_CANCEL_OPTION,
							EDIMessageDialog.MessageIcon.ERROR);

				}
			}

		};
	}

	/**
	 * Mètode privat per a crear el dialeg d'impressió
	 * 
	 * @param frame
	 * @param titol
	 * @param numDocuments
	 */
	private AppletImpressioDialog(Frame frame, String titol, String numDocuments) {
		super(frame, titol, true);

		acceptat = false;

		// The group makes "Tot" and "Pàgines" mutually exclusive, starting with "Tot" selected.
		grupo1.add(rbtnTot);
		grupo1.add(rbtnPagines);

		// Contenidors
		JPanel panellPrincipal = new JPanel(new BorderLayout(10, 10));

		JPanel panellFormulari = new JPanel();
		panellFormulari.setLayout(new BoxLayout(panellFormulari, BoxLayout.Y_AXIS));
		panellFormulari.setAlignmentX(LEFT_ALIGNMENT);
		panellFormulari.setBorder(new CompoundBorder(new TitledBorder(AppletLocalization.getAppletMessages().getString(
				"dialog.impressio.title")), new EmptyBorder(5, 5, 5, 5)));

		// Selecció de la impressora
		seleccioImpressora = new JComboBox(listPrinters().toArray());

		// Obtenim la impressora per defecte i la seleccionem
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		// With no default service the combo keeps its first entry selected, or none when no
		// printers are installed.
		if (ps != null) {
			seleccioImpressora.setSelectedItem(ps.getName());
		}

		JPanel panellImpressora = new JPanel(new GridLayout(2, 1, 5, 5));
		panellImpressora
				.add(new JLabel(AppletLocalization.getAppletMessages().getString("dialog.impressio.criteri1")));
		panellImpressora.setBorder(new CompoundBorder(new TitledBorder(AppletLocalization.getAppletMessages().getString(
				"dialog.impressio.title")), new EmptyBorder(5, 5, 5, 5)));
		panellImpressora.add(seleccioImpressora);

		panellFormulari.add(panellImpressora);

		// Attaching the filter here means typing into the range field also selects "Pàgines"
		// through the listener.
		pages.addKeyListener(buildCustomKeyListener());

		JPanel panellPages = new JPanel(new GridLayout(1, 4, 5, 5));
		panellPages.setBorder(new CompoundBorder(new TitledBorder(AppletLocalization.getAppletMessages().getString(
				"dialog.impressio.title.rango")), new EmptyBorder(5, 5, 5, 5)));

		JPanel panellPages1 = new JPanel();
		panellPages1.setLayout(new FlowLayout(FlowLayout.LEFT));
		panellPages1.add(rbtnTot);

		panellPages.add(panellPages1);
		JPanel panellPages2 = new JPanel();
		panellPages2.setLayout(new FlowLayout(FlowLayout.LEFT));
		panellPages2.add(rbtnPagines);
		panellPages2.add(pages);
		panellPages.add(panellPages2);
		panellPages.add(new JPanel());

		panellFormulari.add(panellPages);

		// Nº de copies
		SpinnerModel sm = new SpinnerNumberModel(1, 1, 9999, 1);
		// The model starts at 1 and allows 1 to 9999 in steps of 1, so getNumCopies returns the
		// text of an integer in that range.
		numCopies = new JSpinner(sm);
		((JSpinner.DefaultEditor) numCopies.getEditor()).getTextField().addKeyListener(
				new NumberValidationKeyAdapter("dialog.impressio.restriccions.spinner"));

		final JPanel panellFormulari2 = new JPanel();
		panellFormulari2.setLayout(new FlowLayout(FlowLayout.LEFT));
		panellFormulari2.setBorder(new CompoundBorder(new TitledBorder(AppletLocalization.getAppletMessages().getString(
				"dialog.impressio.title.copies")), new EmptyBorder(5, 5, 5, 5)));
		panellFormulari2.add(new JLabel(AppletLocalization.getAppletMessages().getString("dialog.impressio.criteri2")));
		panellFormulari2.add(numCopies);

		panellFormulari.add(panellFormulari2);

		// Dúplex
		isDuplex = new JCheckBox();
		// Duplex starts selected, so isDuplex returns true unless the user unticks it.
		isDuplex.setSelected(true);

		JPanel panellFormulari3 = new JPanel();
		panellFormulari3.setLayout(new FlowLayout(FlowLayout.LEFT));
		panellFormulari3.setBorder(new CompoundBorder(new TitledBorder(AppletLocalization.getAppletMessages()
				.getString("dialog.impressio.criteri2")), new EmptyBorder(5, 5, 5, 5)));
		panellFormulari3.add(new JLabel(AppletLocalization.getAppletMessages().getString("dialog.impressio.criteri3")));
		panellFormulari3.add(isDuplex);

		panellFormulari.add(panellFormulari3);

		// Imprimir tots els documents d'un expedient
		if (Integer.valueOf(numDocuments) > 0) {
			// numDocuments must parse as an integer, since a null or non-numeric string makes
			// Integer.valueOf throw; the panel and imprimirTotsDocuments exist only for values
			// above zero.
			panellFormulari.add(Box.createRigidArea(new Dimension(50, 20)));
			// Puts the document count into the "{0}" placeholder; for example "4" turns "{0}
			// documents" into "4 documents".
			String imprimirTotsElsDocuments = StringUtils.replace(AppletLocalization.getAppletMessages().getString(
					"dialog.print.pedocuments.title"), "{0}", numDocuments);
			JPanel panellNumDocuments = new JPanel();
			panellNumDocuments.setBorder(new CompoundBorder(new TitledBorder(imprimirTotsElsDocuments), new EmptyBorder(
					5, 5, 0, 5)));
			panellNumDocuments.add(new JLabel(AppletLocalization.getAppletMessages().getString(
					"dialog.print.pedocuments.message")));
			imprimirTotsDocuments = new JCheckBox();
			imprimirTotsDocuments.setSelected(true);
			panellNumDocuments.add(imprimirTotsDocuments);
			panellFormulari.add(panellNumDocuments);
		}

		// Contenidor del botons
		JPanel botons = new JPanel(new GridLayout(1, 3, 5, 5));
		botons.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Botó imprimir
		JButton imprimirButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.impressio.accept"));
		// The action command strings are what actionPerformed compares against, so they must match
		// exactly.
		imprimirButton.setActionCommand("Accept");
		imprimirButton.addActionListener(this);

		// Botó cancel·lar
		JButton cancelButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.cancel"));
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);

		// EDIButton per imprimir
		botons.add(imprimirButton);

		// EDIButtons per cancel·lar
		botons.add(cancelButton);

		panellPrincipal.add(panellFormulari, BorderLayout.CENTER);
		panellPrincipal.add(botons, BorderLayout.PAGE_END);

		setContentPane(panellPrincipal);
		pack();

		setResizable(false);

		setLocationRelativeTo(null);
		// Centres the dialog on screen, then shifts it 100 pixels down.
		setLocation(new Point(getLocation().x, getLocation().y + 100));
		

		// Closing with the window close box disposes the dialog without touching acceptat, which
		// therefore reads as a cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Captura l'esdeveniment del button
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (StringUtils.equals(command, "Accept")) {
			// Accept requires a non-blank printer name; otherwise it shows an error and returns,
			// leaving the dialog open.
			if (seleccioImpressora.getSelectedItem() == null
					|| StringUtils.isBlank(seleccioImpressora.getSelectedItem().toString())) {
				EDIMessageDialog
						.showDialog(
								null,
								AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques.mida"),
								AppletLocalization.getAppletMessages().getString("error.title"), JOptionPane.OK_CANCEL_OPTION,
								EDIMessageDialog.MessageIcon.ERROR);
				return;
			}
			// The spinner value is an Integer, so its text is normally digits, such as "3"; a
			// non-numeric value resets the count to 1 and keeps the dialog open.
			if (StringUtils.isNotBlank(numCopies.getValue().toString())) {
				if (!StringUtils.isNumeric(numCopies.getValue().toString())) {

					EDIMessageDialog.showDialog(
							null,
							AppletLocalization.getAppletMessages().getString("applet.button.cercaMarques.numero"),
							AppletLocalization.getAppletMessages().getString("error.title"), JOptionPane.OK_CANCEL_OPTION,
							EDIMessageDialog.MessageIcon.ERROR);
					numCopies.setValue(1);
					return;
				}

			}
			// acceptat is set before dispose so the flag is already true when the caller resumes.
			acceptat = true;
			this.dispose();
		} else if (StringUtils.equals(command, "Cancel")) {
			this.dispose();
		}
	}

	/**
	 * Obté la llista d'impressores
	 * 
	 * @return
	 */
	private List<String> listPrinters() {
		// Null flavor and attributes list every installed service; each one also gets this dialog
		// registered as attribute listener until the dialog is closed.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		List<String> availablePrinters = new ArrayList<String>();

		for (PrintService printService : services) {
			availablePrinters.add(printService.getName());
			printService.addPrintServiceAttributeListener(this);
		}

		return availablePrinters;
	}

	/**
	 * Attribute updates are received while the dialog is open but ignored; the registration only
	 * serves to be removed later.
	 */
	public void attributeUpdate(PrintServiceAttributeEvent psae) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * True only after a successful Accept; the other getters reflect the widgets whether or not
	 * the user accepted.
	 */
	public boolean isAccepted() {
		return acceptat;
	}

	public String getSeleccioImpressora() {
		// Read after isAccepted returns true, because Accept succeeds only with a non-null,
		// non-blank selection.
		return seleccioImpressora.getSelectedItem().toString();
	}

	public String getNumCopies() {
		return numCopies.getValue().toString();
	}

	public String getPages() {
		// The range text, for example "1-3;5", only when "Pàgines" is chosen; "" for "Tot".
		return rbtnPagines.isSelected() ? pages.getText() : "";
	}

	public boolean isDuplex() {
		return isDuplex.isSelected();
	}

	public boolean isImprimirTotsDocuments() {
		// The checkbox exists only when numDocuments was above zero, so otherwise this returns
		// false.
		if (imprimirTotsDocuments != null) {
			return imprimirTotsDocuments.isSelected();
		} else {
			return false;
		}
	}
}
