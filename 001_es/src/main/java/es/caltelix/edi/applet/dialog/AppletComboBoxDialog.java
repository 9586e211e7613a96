package es.caltelix.edi.applet.dialog;

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;

/**
 * Modal single-choice dialog; the result index is read after setVisible returns, and the static
 * flags tell a cancel apart from a stop.
 */
public class AppletComboBoxDialog extends AppletDialog implements WindowListener, ActionListener {
	private static final long serialVersionUID = 4886993151367796344L;
	private int selectedValueIndex;

	/**
	 * Static, so they describe only the most recent dialog; each constructor resets them to false.
	 */
	private static final AtomicBoolean stopped = new AtomicBoolean(false);
	private static final AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private JComboBox<Object> jComboBox = null;

	/**
	 * Static handle used by actionPerformed to hide the dialog; a newer call replaces it.
	 */
	public static AppletComboBoxDialog dialog;
 
	/**
	 * Muestra un diálogo con una lista desplegable de opciones
	 * 
	 * @param labelText Texto que aparece en diálogo
	 * @param title Nombre que aparece en la barra de título de la ventana
	 * @param possibleValues Arrays de opciones que pueden aparecer en la lista
	 * @param initialSelectedIndex Índice del valor seleccionado por defecto
	 */
	public static int showComboBoxDialog(String labelText, String title, Object[] possibleValues, int initialSelectedIndex) {
		Frame frame = JOptionPane.getFrameForComponent(new JFrame());
		try {
			// Sleeps before building the dialog; an interrupt just ends the wait early and the
			// interrupt status is dropped.
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException e) {
		}
		dialog = new AppletComboBoxDialog(frame, labelText, title, possibleValues, initialSelectedIndex);
		dialog.setVisible(true);
		// disposes the hidden owner frame and the dialog it owns
		frame.dispose();
		// The dialog is modal, so this runs only after a button or a close hides it; -1 after cancel or stop,
		// and 0 if the window is closed before any button sets it.
		return dialog.selectedValueIndex;
	}
	
	private AppletComboBoxDialog(Frame frame, String labelText, String title, Object[] possibleValues, int initialSelectedIndex) {
		super(frame, title, true);
		// Clear flags left over from a previous dialog.
		cancelled.set(false);
		stopped.set(false);
		
		JPanel panellPrincipal = new JPanel(new BorderLayout(5, 5));
		panellPrincipal.setBorder(new EmptyBorder(5, 5, 5, 5));
		panellPrincipal.add(new JLabel(labelText), BorderLayout.PAGE_START);

		jComboBox = new JComboBox<>(possibleValues);
		// A negative index falls back to the first option; an empty possibleValues makes
		// setSelectedIndex(0) throw.
		if (initialSelectedIndex >= 0) {
			jComboBox.setSelectedIndex(initialSelectedIndex);
		} else {
			jComboBox.setSelectedIndex(0);
		}
		
		panellPrincipal.add(jComboBox, BorderLayout.CENTER);
		panellPrincipal.add(getJButtonPanel(), BorderLayout.PAGE_END);

		setContentPane(panellPrincipal);
		pack();
		setResizable(false);

		Dimension dimension = getSize();
		// Widens the packed size by 40%, in integer steps: a 250 px pack gives 250 + 4*25 = 350.
		setSize(new Dimension(dimension.width + 4 * (dimension.width / 10), dimension.height));

		setLocationRelativeTo(null);
		// Centres on screen, then moves 150 px down.
		setLocation(new Point(getLocation().x, getLocation().y+150));		
		addWindowListener(this);
	}
	
	private JPanel getJButtonPanel() {
		JButton setButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.accept"));
		setButton.setActionCommand(ACCEPT);
		setButton.addActionListener(this);

		JButton cancelButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.cancel"));
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener(this);

		JButton stopButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.stop"));
		stopButton.setActionCommand(STOP);
		stopButton.addActionListener(this);

		// Enter triggers Accept.
		getRootPane().setDefaultButton(setButton);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(setButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(stopButton);

		return buttonPane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (StringUtils.equals(command, ACCEPT)) {
			// Can be -1 if the combo box has no selection.
			selectedValueIndex = jComboBox.getSelectedIndex();
			dialog.setVisible(false);
		} else if (StringUtils.equals(command, CANCEL)) {
			selectedValueIndex = -1;
			cancelled.set(true);
			dialog.setVisible(false);
		} else if (StringUtils.equals(command, STOP)) {
			// Stop asks for confirmation; answering no leaves the dialog open with nothing
			// changed.
			int response = EDIMessageDialog.showDialog(null, 
					AppletLocalization.getAppletMessages().getString("dialog.button.sortir"), 
					AppletLocalization.getAppletMessages().getString("dialog.button.sortir.titol"),
					JOptionPane.YES_NO_OPTION, EDIMessageDialog.MessageIcon.CONFIRMATION);
			if (response == JOptionPane.YES_OPTION) {
				selectedValueIndex = -1;
				stopped.set(true);
				dialog.setVisible(false);
			}
		}
	}
	
	
	// CODI WINDOWLISTENER
	
	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window cancels, as the Cancel button does.
		cancelled.set(true);
		dialog.setVisible(false);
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
		// Gives keyboard focus to the combo box when the window opens.
		jComboBox.requestFocus();
	}

	public static boolean isStopped() {
		return stopped.get();
	}
	
	public static boolean isCancelled() {
		return cancelled.get();
	}
	
}
