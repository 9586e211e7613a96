/*
 * Shows a modal, read-only summary of a document built from an AppletInfoDocumentParams. The
 * template section always appears; the procedure and step sections appear only when their flags in
 * the params are true. The static showDialog waits for the configured delay and builds the dialog
 * into the static field. It then blocks on setVisible until the dialog is disposed, and afterwards
 * disposes the hidden owner frame. Each value sits in a non-editable text field under a localized
 * label, and nothing is returned to the caller.
 */
package es.caltelix.edi.applet.dialog;

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Diàleg d'informació d'un document: a modal read-only view of the document fields, with optional
 * procedure and step sections.
 */
public class AppletDocumentInfoDialog extends AppletDialog implements ActionListener {
	private static final long serialVersionUID = 7421061811238110305L;
	/**
	 * Holds the latest dialog, which actionPerformed disposes. showDialog sets it before showing
	 * the dialog, so it is never null while the dialog is visible.
	 */
	public static AppletDocumentInfoDialog dialog;

	private AppletInfoDocumentParams infoParams;

	/**
	 * Mostra el diàleg d'informació del document.
	 * 
	 * @param params
	 *            dades del document a mostrar.
	 */
	public static void showDialog(AppletInfoDocumentParams params) {

		// The owner is a new JFrame that is never shown, and it is disposed once the modal wait
		// ends.
		Frame frame = JOptionPane.getFrameForComponent(new JFrame());
		try {
			// Pauses the calling thread for the configured delay before building the dialog; an
			// interrupt only ends the pause early.
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException e) {
		}

		dialog = new AppletDocumentInfoDialog(frame, params);
		// The dialog is modal, so this call blocks until it is disposed by the Close button or by
		// the window's close box.
		dialog.setVisible(true);
		// disposes the hidden owner frame and the dialog it owns
		frame.dispose();
	}

	/**
	 * Crea el diàleg amb la informació necessaria.
	 * 
	 */
	private AppletDocumentInfoDialog(Frame frame, AppletInfoDocumentParams params) {
		// The title is null here; the localized title is set once the resource bundle has been
		// fetched.
		super(frame, null, true);

		this.infoParams = params;

		ResourceBundle resourceBundle = AppletLocalization.getAppletMessages();
		
		setTitle(resourceBundle.getString("dialog.title.infoDocument"));

		JButton setButton = new EDIButton(resourceBundle.getString("dialog.button.close"));
		setButton.setActionCommand(ACCEPT);
		setButton.addActionListener(this);

		// ESTABLECEMOS EL BOTON COMO BOTON POR DEFECTO
		getRootPane().setDefaultButton(setButton);

		// CONSTRUIR PANEL DE DIALOGO
		JPanel panellPrincipal = new JPanel();
		panellPrincipal.setBorder(new EmptyBorder(5, 5, 5, 5));

		// BOX LAYOUT PARA APILAR COMPONENTES
		panellPrincipal.setLayout(new BoxLayout(panellPrincipal, BoxLayout.PAGE_AXIS));

		// dades identificatives
		JPanel panell1 = new JPanel(new GridLayout(2, 1, 5, 5));
		// A two-row grid, one row per field sub-panel; each sub-panel is itself a label stacked
		// over its text field.
		panell1.setBorder(new CompoundBorder(new TitledBorder(
				resourceBundle.getString("dialog.title.dadesDocumentPlantilla")),
				new EmptyBorder(5, 5, 5, 5)));

		// dades identificatives: idPlantilla
		JPanel panell11 = new JPanel(new GridLayout(2, 1, 1, 1));
		panell11.add(new JLabel(resourceBundle.getString("dialog.title.idPlantilla") + ":"));
		panell11.add(afegirTextField(infoParams.getIdPlantilla()));
		panell1.add(panell11);

		// dades identificatives: titol
		JPanel panell12 = new JPanel(new GridLayout(2, 1, 1, 1));
		panell12.add(new JLabel(resourceBundle.getString("dialog.title.titol") + ":"));
		panell12.add(afegirTextField(infoParams.getTitolDocument()));
		panell1.add(panell12);

		panellPrincipal.add(panell1);
		panellPrincipal.add(Box.createRigidArea(new Dimension(0, 10)));

		// The procedure getters are read only when this flag is true, so they are not touched
		// while it is false.
		if (infoParams.isShowProcediment()) {
			// dades procediment
			JPanel panell2 = new JPanel(new GridLayout(3, 1, 5, 5));
			panell2.setBorder(new CompoundBorder(new TitledBorder(
					resourceBundle.getString("dialog.title.dadesProcediment")),
					new EmptyBorder(5, 5, 5, 5)));

			// dades procediment: numAny
			JPanel panell21 = new JPanel(new GridLayout(2, 1, 1, 1));
			panell21.add(new JLabel(resourceBundle.getString("dialog.title.numAny") + ":"));
			// Number and year are joined with String.concat, so both must be non-null when the
			// section is shown; "12" and "7" give "12 / 7".
			panell21.add(afegirTextField(
					infoParams.getProcedimentNum().concat(" / ").concat(infoParams.getProcedimentAny())));
			panell2.add(panell21);

			// dades procediment: seccio
			JPanel panell22 = new JPanel(new GridLayout(2, 1, 1, 1));
			panell22.add(new JLabel(resourceBundle.getString("dialog.title.seccio") + ":"));
			panell22.add(afegirTextField(infoParams.getProcedimentSeccio()));
			panell2.add(panell22);

			// dades procediment: tipus
			JPanel panell23 = new JPanel(new GridLayout(2, 1, 1, 1));
			panell23.add(new JLabel(resourceBundle.getString("dialog.title.tipus") + ":"));
			panell23.add(afegirTextField(infoParams.getProcedimentTipus()));
			panell2.add(panell23);

			panellPrincipal.add(panell2);
			panellPrincipal.add(Box.createRigidArea(new Dimension(0, 10)));
		}

		// The step section follows the same pattern, and its two getters are read only when this
		// flag is true.
		if (infoParams.isShowTramit()) {
			// dades tramit
			JPanel panell3 = new JPanel(new GridLayout(2, 1, 5, 5));
			panell3.setBorder(new CompoundBorder(
					new TitledBorder(resourceBundle.getString("dialog.title.dadesTramit")),
					new EmptyBorder(5, 5, 5, 5)));

			// dades tramit: numTramit
			JPanel panell31 = new JPanel(new GridLayout(2, 1, 1, 1));
			panell31.add(new JLabel(resourceBundle.getString("dialog.title.numTramit") + ":"));
			panell31.add(afegirTextField(infoParams.getTramitNum()));
			panell3.add(panell31);

			// dades tramit: descripcio
			JPanel panell32 = new JPanel(new GridLayout(2, 1, 1, 1));
			panell32.add(new JLabel(resourceBundle.getString("dialog.title.descripcio") + ":"));
			panell32.add(afegirTextField(infoParams.getTramitDescripcio()));
			panell3.add(panell32);

			panellPrincipal.add(panell3);
			panellPrincipal.add(Box.createRigidArea(new Dimension(0, 10)));
		}
		// FIN DE PANEL DATOS

		panellPrincipal.add(setButton);

		Container contentPane = getContentPane();
		// A 1x1 grid makes the main panel fill the whole content pane.
		contentPane.setLayout(new GridLayout(1, 1));
		contentPane.add(panellPrincipal);

		// This replaces the base class's DO_NOTHING_ON_CLOSE, so the close box disposes the dialog
		// and ends the modal wait in showDialog, just as the Close button does.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The width is held at 500 or more, and pack then sets the height from whichever sections
		// were added.
		setMinimumSize(new Dimension(500, 0));
		setMaximumSize(new Dimension(500, 535));

		pack();

		setResizable(false);
		setLocationRelativeTo(null);
		// Centered on screen first, then moved 100 pixels down.
		setLocation(new Point(getLocation().x, getLocation().y + 100));

	}

	/**
	 * Shows the value in a text field that cannot be edited but can still be selected.
	 */
	private JTextField afegirTextField(String valor) {
		JTextField textField = new JTextField();
		textField.setText(valor);
		textField.setEditable(false);
		return textField;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Close is the only button with this listener, so any action disposes the dialog and
		// returns control to showDialog.
		dialog.dispose();
	}
}
