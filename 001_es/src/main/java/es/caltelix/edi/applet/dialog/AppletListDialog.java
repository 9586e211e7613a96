/*
 * Shows a modal list in which the user picks one or more entries, and returns the picked indices,
 * or null after Cancel, a confirmed Stop or a window close. showListDialog waits for the
 * configured delay, builds the dialog into a static field and blocks on setVisible. It then
 * disposes the hidden owner frame and reads the result. The action and window handlers fill the
 * result and set the static stopped and cancelled flags, which callers read afterwards through
 * isStopped and isCancelled. The constructor clears both flags, so they describe only the latest
 * dialog.
 */
package es.caltelix.edi.applet.dialog;

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;

/**
 * Diàleg que permet escollir una o més opcions d'una llista. Exemple d'us:
 *
 * 
 * <pre>
 * String [] opcions = { "Opciones 1", "Opciones 2", "Opciones 3" };
 * int [] opcionesSelccionadas = AppletListDialog.showListDialog("Selleciona les opcions:", "El meu dialog", opcions, null);
 * </pre>
 * 
 * El resultat serà un array amb els índexs seleccionats.
 * 
 * 
 */
public class AppletListDialog extends AppletDialog implements ActionListener, WindowListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so the handlers and showListDialog reach the current dialog through it; each call
	 * replaces it.
	 */
	private static AppletListDialog dialog;

	private static final AtomicBoolean stopped = new AtomicBoolean(false);
	private static final AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * Stays null unless Accept sets it, so closing the window also yields null.
	 */
	private int[] selectedValueIndex;

	private JList<Object> list;

	/**
	 * Mostra el diàleg i retorna els índexs seleccionats, o null si es
	 * cancel·la o s'atura.
	 * 
	 */
	public static int[] showListDialog(String labelText, String title, String[] possibleValues, int[] initialValues) {
		Frame frame = JOptionPane.getFrameForComponent(new JFrame());

		try {
			// The calling thread waits for the configured delay before the dialog is built.
			Thread.sleep(AppletConfig.getTimeoutDialegs());
		} catch (InterruptedException e) {
		}
		dialog = new AppletListDialog(frame, labelText, title, possibleValues, initialValues);
		dialog.setVisible(true);
		// disposes the hidden owner frame and the dialog it owns
		frame.dispose();

		// This is read only after the modal wait ends: the Accept selection, or null after Cancel,
		// Stop or a window close.
		return dialog.selectedValueIndex;
	}

	/**
	 * data must hold at least one entry, because data[0] becomes the prototype cell and index 0 is
	 * preselected when there are no initial values.
	 */
	private AppletListDialog(Frame frame, String labelText, String title, Object[] data, int[] initialValues) {
		super(frame, title, true);

		stopped.set(false);
		cancelled.set(false);

		JButton setButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.accept"));
		setButton.setActionCommand(ACCEPT);
		setButton.addActionListener(this);

		JButton cancelButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.cancel"));
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener(this);

		JButton stopButton = new EDIButton(AppletLocalization.getAppletMessages().getString("dialog.button.stop"));
		stopButton.setActionCommand(STOP);
		stopButton.addActionListener(this);

		// ESTABLECEMOS EL BOTON COMO BOTON POR DEFECTO
		getRootPane().setDefaultButton(setButton);

		// JList
		list = new JList<Object>(data) {
			private static final long serialVersionUID = 1L;

			// Subclass JList so the scroll pane lets the user easily scroll
			// up to the beginning of the list.
			@Override
			public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
				int row;
				// When scrolling up with a visible first row, the step is the height of the row
				// above, so that row comes fully into view.
				if (orientation == SwingConstants.VERTICAL && direction < 0 && (row = getFirstVisibleIndex()) != -1) {
					Rectangle r = getCellBounds(row, row);
					// This applies only when that row starts exactly at the top edge and is not
					// row 0; otherwise the default increment is used.
					if (r.y == visibleRect.y && row != 0) {
						Point loc = r.getLocation();
						// Moving one pixel above the row's top lands in the previous row. With
						// 16-pixel rows and row 5 at y=80, the probe at y=79 finds row 4 at y=64,
						// and 16 is returned.
						loc.y--;
						int prevIndex = locationToIndex(loc);
						Rectangle prevR = getCellBounds(prevIndex, prevIndex);

						// When there is no row above, or the lookup returns a row that is not
						// above this one, there is nothing to scroll, so 0 is returned.
						if (prevR == null || prevR.y >= r.y) {
							return 0;
						}
						return prevR.height;
					}
				}
				return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
			}
		};

		// Permet seleccionar diversos valors
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Valor de referència per a la mida de les cel·les
		list.setPrototypeCellValue(data[0]);

		// Selecciona els valors inicials
		if (initialValues != null && initialValues.length > 0) {
			// JList ignores indices outside 0..size-1. With null or empty initial values, the
			// first entry is preselected instead.
			list.setSelectedIndices(initialValues);
		} else {
			list.setSelectedIndices(new int[] {0});
		}

		list.setLayoutOrientation(JList.VERTICAL);
		// Ten rows fix the preferred viewport height, and longer lists scroll inside the scroll
		// pane.
		list.setVisibleRowCount(10);

		JScrollPane listScroller = new JScrollPane(list);

		//LABEL QUE MOSTRA EL TEXTO (LABEL PARAMETRO)
		JLabel label = new JLabel(labelText);

		//PANEL DE BOTONES
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(setButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(stopButton);

		JPanel panellPrincipal = new JPanel(new BorderLayout(5, 5));
		panellPrincipal.setBorder(new EmptyBorder(5, 5, 5, 5));
		panellPrincipal.add(label, BorderLayout.PAGE_START);

		panellPrincipal.add(listScroller, BorderLayout.CENTER);
		panellPrincipal.add(buttonPane, BorderLayout.PAGE_END);

		setContentPane(panellPrincipal);

		pack();
		setResizable(false);

		Dimension dimension = getSize();
		// Widens the packed size by 40 percent using integer division: a width of 253 becomes 253
		// + 4*25 = 353.
		setSize(new Dimension(dimension.width + 4 * (dimension.width / 10), dimension.height));

		setLocationRelativeTo(null);
		// Centered on screen first, then moved 150 pixels down.
		setLocation(new Point(getLocation().x, getLocation().y + 150));
		addWindowListener(this);
	}

	// ACTIONLISTENER

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		// Accept copies the selected indices in ascending order; an empty selection gives an empty
		// array, not null.
		if (command.equals(ACCEPT)) {
			selectedValueIndex = list.getSelectedIndices();

			dialog.setVisible(false);
		} else if (command.equals(CANCEL)) {
			selectedValueIndex = null;
			cancelled.set(true);

			dialog.setVisible(false);
		} else if (StringUtils.equals(command, STOP)) {
			// Stop first asks for confirmation; answering no leaves this dialog open with its
			// result and flags unchanged.
			int response = EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages().getString("dialog.button.sortir"), AppletLocalization.getAppletMessages().getString(
					"dialog.button.sortir.titol"), JOptionPane.YES_NO_OPTION, EDIMessageDialog.MessageIcon.CONFIRMATION);
			if (response == JOptionPane.YES_OPTION) {
				selectedValueIndex = null;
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
		// Hiding the dialog ends the modal wait in showListDialog, and the result stays null.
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
		// Gives the list keyboard focus when the window opens, so arrow keys move the selection
		// and Enter fires the default Accept button.
		list.requestFocus();
	}

	/**
	 * True only when the latest dialog ended with a confirmed Stop.
	 */
	public static boolean isStopped() {
		return stopped.get();
	}

	/**
	 * True when the latest dialog ended through Cancel or by closing its window.
	 */
	public static boolean isCancelled() {
		return cancelled.get();
	}

}
