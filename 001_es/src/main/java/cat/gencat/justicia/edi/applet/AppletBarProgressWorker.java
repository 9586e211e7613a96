package cat.gencat.justicia.edi.applet;

import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;

/**
 * Classe que encapsula una barra de progres utilitzada en el si del applet pere
 * completar les seves opercaions bàsiques
 */
public class AppletBarProgressWorker extends SwingWorker<Void, Void> implements Serializable {

	private static final long serialVersionUID = -3662603494431245089L;

	/**
	 * Propietat per actualitzar el texte
	 */
	public static final String ACTUALITZA_TEXT = "actualitzaText";

	public static final String TANCA_FRAME = "tancaFrame";

	/**
	 * Variable per guardar lo de pas
	 */
	private String tradPas;

	/**
	 * Variable per guardar lo de de
	 */
	private String tradDe;

	/**
	 * Pas actual del procediment
	 */
	private int pasActual;

	private int numPasos;

	/**
	 * JprogressBar que necessitarem per generar el dialog
	 */
	private JProgressBar jProgressBar;

	/**
	 * Diàleg que conté la barra de progrés
	 */
	private JDialog jDialog;

	/**
	 * Properties amb les traduccions del applet
	 */
	private transient ResourceBundle appletMessages;

	/**
	 * Boto per parar l'us de la barra de progres
	 */
	private JButton buttonStop;

	/**
	 * Mètode Constructor de la classe
	 */
	public AppletBarProgressWorker() {

	}

	/**
	 * Mètode Constructor de la classe
	 * 
	 * @param pTitle
	 *            Títol de la nova barra
	 */
	public AppletBarProgressWorker(String pTitle, String pMissage) {

		jDialog = new JDialog();
		jDialog.setTitle(AppletLocalization.getAppletMessages().getString(pTitle));

		JPanel panell = new JPanel();
		panell.setLayout(new BorderLayout(2, 2));
		panell.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(5, 5, 5, 5)));
		panell.add(new JLabel(AppletLocalization.getAppletMessages().getString("jprogressbar.estatActual") + ":"), BorderLayout.PAGE_START);

		jProgressBar = new JProgressBar();
		// The bar is indeterminate and never gets a value. Progress is shown only through the
		// painted text.
		jProgressBar.setIndeterminate(true);
		jProgressBar.setStringPainted(true);
		// CREEM BARRA DE PROGRESS
		jProgressBar.setString(AppletLocalization.getAppletMessages().getString(pMissage));
		jProgressBar.setBackground(new Color(250, 250, 250));
		jProgressBar.setForeground(new Color(100, 100, 250));
		panell.add(jProgressBar, BorderLayout.CENTER);

		jDialog.setContentPane(panell);
		int width = 400;
		int height = 90;
		jDialog.setSize(width, height);
		jDialog.setResizable(false);
		jDialog.setLocationRelativeTo(null);
		jDialog.setAlwaysOnTop(true);
		// The dialog is shown as soon as the object is created, before any work starts. The caller
		// must call tanca() to hide it.
		jDialog.setVisible(true);

		// Steps are counted from 1. numPasos is never set by this constructor and stays 0, so
		// canviaText would always report step 0 of 0.
		pasActual = 1;

		tradPas = AppletLocalization.getAppletMessages().getString("jprogressbar.pas");
		tradDe = AppletLocalization.getAppletMessages().getString("jprogressbar.de");

		final AppletBarProgressWorker barra = this;

		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				// Only TANCA_FRAME is handled here. An ACTUALITZA_TEXT event sent to a bar built
				// with this constructor leaves the text unchanged.
				if (TANCA_FRAME.equals(evt.getPropertyName()) && barra.getJDialog() != null) {
					barra.getJDialog().dispose();
				}

			}
		});

	}
	
	/**
	 * Mètode Constructor de la classe
	 * 
	 * @param pTitle
	 *            Títol de la nova barra
	 */
	public AppletBarProgressWorker(String pTitle, String pMissage, String pVersio) {

		jDialog = new JDialog();
		jDialog.setTitle(AppletLocalization.getAppletMessages().getString(pTitle));

		JPanel panell = new JPanel();
		panell.setLayout(new BorderLayout(2, 2));
		panell.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(5, 5, 5, 5)));
		panell.add(new JLabel(AppletLocalization.getAppletMessages().getString("jprogressbar.estatActual") + ":"), BorderLayout.PAGE_START);

		jProgressBar = new JProgressBar();
		jProgressBar.setIndeterminate(true);
		jProgressBar.setStringPainted(true);
		// CREEM BARRA DE PROGRESS
		jProgressBar.setString(AppletLocalization.getAppletMessages().getString(pMissage) + pVersio);
		jProgressBar.setBackground(new Color(250, 250, 250));
		jProgressBar.setForeground(new Color(100, 100, 250));
		panell.add(jProgressBar, BorderLayout.CENTER);

		jDialog.setContentPane(panell);
		int width = 400;
		int height = 90;
		jDialog.setSize(width, height);
		jDialog.setResizable(false);
		jDialog.setLocationRelativeTo(null);
		jDialog.setAlwaysOnTop(true);
		jDialog.setVisible(true);

		pasActual = 1;

		tradPas = AppletLocalization.getAppletMessages().getString("jprogressbar.pas");
		tradDe = AppletLocalization.getAppletMessages().getString("jprogressbar.de");

		final AppletBarProgressWorker barra = this;

		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				if (TANCA_FRAME.equals(evt.getPropertyName()) && barra.getJDialog() != null) {
					barra.getJDialog().dispose();
				}

			}
		});

	}

	/**
	 * Mètode Constructor de la classe
	 * 
	 * @param totalPasos
	 *            Nombre total de passos
	 */
	public AppletBarProgressWorker(int totalPasos) {

		jDialog = new JDialog();
		jDialog.setTitle(AppletLocalization.getAppletMessages().getString("jprogressbar.title"));

		JPanel panell = new JPanel();
		panell.setLayout(new BorderLayout(2, 2));
		panell.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(5, 5, 5, 5)));
		panell.add(new JLabel(AppletLocalization.getAppletMessages().getString("jprogressbar.estatActual") + ":"), BorderLayout.PAGE_START);

		jProgressBar = new JProgressBar();
		jProgressBar.setIndeterminate(true);
		jProgressBar.setStringPainted(true);
		// CREEM BARRA DE PROGRESS
		jProgressBar.setBackground(new Color(250, 250, 250));
		jProgressBar.setForeground(new Color(100, 100, 250));
		panell.add(jProgressBar, BorderLayout.CENTER);

		jDialog.setContentPane(panell);
		int width = 400;
		int height = 90;
		jDialog.setSize(width, height);
		jDialog.setResizable(false);
		jDialog.setLocationRelativeTo(null);
		jDialog.setAlwaysOnTop(true);
		jDialog.setVisible(true);

		pasActual = 1;
		// The total number of steps, used both as the ceiling for pasActual and in the "of N" part
		// of the text.
		numPasos = totalPasos;

		tradPas = AppletLocalization.getAppletMessages().getString("jprogressbar.pas");
		tradDe = AppletLocalization.getAppletMessages().getString("jprogressbar.de");

		final AppletBarProgressWorker barra = this;

		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				// The new value of an ACTUALITZA_TEXT event must be a String, because it is cast
				// before being set as the bar text.
				if (ACTUALITZA_TEXT.equals(evt.getPropertyName()) && barra.getJProgressBar() != null) {
					barra.getJProgressBar().setString((String) evt.getNewValue());
				}

				if (TANCA_FRAME.equals(evt.getPropertyName()) && barra.getJDialog() != null) {
					barra.getJDialog().dispose();
				}

			}
		});

	}

	/**
	 * Constructor
	 * 
	 * @param totalDocuments
	 * @param appletMessages
	 */
	public AppletBarProgressWorker(int totalDocuments, ResourceBundle appletMessages) {
		// Delegates with no stop button, so the dialog shows no bottom panel.
		this(totalDocuments, appletMessages, null);
	}

	/**
	 * Constructor
	 * 
	 * @param totalDocuments
	 * @param appletMessages
	 * @param buttonStop
	 */
	public AppletBarProgressWorker(int totalDocuments, ResourceBundle appletMessages, JButton buttonStop) {
		this.buttonStop = buttonStop;
		jDialog = new JDialog();
		this.appletMessages = appletMessages;
		jDialog.setTitle(appletMessages.getString("appletPrinter.titol"));

		JPanel panell = new JPanel();
		panell.setLayout(new BorderLayout(2, 2));
		panell.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(5, 5, 5, 5)));
		panell.add(new JLabel(appletMessages.getString("appletPrinter.progressBar2") + ":"), BorderLayout.PAGE_START);

		jProgressBar = new JProgressBar();
		jProgressBar.setIndeterminate(true);
		jProgressBar.setStringPainted(true);
		// CREEM BARRA DE PROGRESS
		jProgressBar.setBackground(new Color(250, 250, 250));
		jProgressBar.setForeground(new Color(100, 100, 250));
		panell.add(jProgressBar, BorderLayout.CENTER);

		// A stop button is optional. When one is given it sits in the bottom area of the layout,
		// and the dialog is taller (120 instead of 90) to make room for it.
		if (buttonStop != null) {
			JPanel panelStopB = new JPanel();
			panelStopB.add(buttonStop);
			panell.add(panelStopB, BorderLayout.SOUTH);
		}

		jDialog.setContentPane(panell);
		int width = 400;
		int height = 120;
		jDialog.setSize(width, height);
		jDialog.setResizable(false);
		jDialog.setLocationRelativeTo(null);
		jDialog.setAlwaysOnTop(true);
		jDialog.setVisible(true);

		pasActual = 1;
		numPasos = totalDocuments;

		tradPas = appletMessages.getString("appletPrinter.impressio.document");
		tradDe = appletMessages.getString("appletPrinter.impressio.de");

		final AppletBarProgressWorker barra = this;

		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				if (ACTUALITZA_TEXT.equals(evt.getPropertyName()) && barra.getJProgressBar() != null) {
					barra.getJProgressBar().setString((String) evt.getNewValue());
				}

				// This constructor disposes the dialog and clears the reference. After that,
				// tanca() does nothing, because it only fires when jDialog is not null.
				if (TANCA_FRAME.equals(evt.getPropertyName()) && barra.getJDialog() != null) {
					barra.getJDialog().setVisible(false);
					barra.getJDialog().dispose();
					barra.setJDialog(null);
				}

			}
		});

	}

	/**
	 * Mètode per canviar el texte d'estat actual de la barra
	 * 
	 * @param missatge
	 *            Clau del missatge a mostrar
	 */
	public void canviaText(String missatge) {

		if (jProgressBar != null) {

			if (StringUtils.isNotBlank(missatge)) {

				// The argument is a message key. It is looked up in the shared localization
				// bundle, not in the bundle passed to a constructor.
				missatge = AppletLocalization.getAppletMessages().getString(missatge);

				StringBuilder stringBuilder = new StringBuilder();

				// Once every step has been numbered, later messages keep showing the last step
				// instead of running past the total. With numPasos = 3, a fourth call still reads
				// "step 3 of 3".
				if (pasActual > numPasos) {
					stringBuilder.append(tradPas).append(" ").append(numPasos).append(" ");
				}
				else {
					// The post-increment makes the text show the current step and then moves the
					// counter on. Each call to this method therefore uses up one step.
					stringBuilder.append(tradPas).append(" ").append(pasActual++).append(" ");
				}

				stringBuilder.append(tradDe).append(" ").append(numPasos).append(": ");

				stringBuilder.append(missatge);

				// The old value is null, so SwingWorker always fires the event, even when the text
				// is the same as before. The listener registered in the constructor then applies
				// it to the bar.
				firePropertyChange(ACTUALITZA_TEXT, null, stringBuilder.toString());

			}
		}
	}

	/**
	 * Mètode que mostra el missatge a la barra sense prejudici del seu número de document
	 * 
	 * @param missatge
	 */
	public void mostraMissatgeDirecte(String missatge) {

		// This is used only by the constructors that take a ResourceBundle. With any other
		// constructor appletMessages stays null, and the call does nothing.
		if (jProgressBar != null && appletMessages != null) {

			if (StringUtils.isNotBlank(missatge)) {

				// The argument is a key in the bundle given to the constructor, not display text.
				missatge = appletMessages.getString(missatge);

				firePropertyChange(ACTUALITZA_TEXT, null, missatge);

			}
		}
	}

	/**
	 * Mètode que mostra el missatge a la barra indicant que és el missatge del número de document
	 * 
	 * @param missatge
	 */
	public void mostraMissatgeDocument(String missatge) {

		// Same precondition as mostraMissatgeDirecte: a ResourceBundle must have been passed to
		// the constructor.
		if (jProgressBar != null && appletMessages != null) {

			if (StringUtils.isNotBlank(missatge)) {

				StringBuilder stringBuilder = new StringBuilder();

				// Unlike canviaText, this reads pasActual without changing it. The document number
				// only moves forward through incrementaDocument.
				stringBuilder.append(tradPas).append(" ").append(pasActual).append(" ");
				stringBuilder.append(tradDe).append(" ").append(numPasos).append(". ");

				missatge = appletMessages.getString(missatge);

				stringBuilder.append(missatge);

				firePropertyChange(ACTUALITZA_TEXT, null, stringBuilder.toString());
			}
		}
	}

	/**
	 * Mètode que canvia el text de la barra de progres
	 * 
	 * @param pMissatge
	 *            Missatge a modificar de la barra de progres
	 */
	public void canviaText(String pMissatge, boolean pasActual) {

		if (jProgressBar != null) {

			if (StringUtils.isNotBlank(pMissatge)) {
				// The text is shown exactly as given, with no lookup and no step prefix.
				firePropertyChange(ACTUALITZA_TEXT, null, pMissatge);
			}
		}
	}

	/**
	 * Mètode que incrementa el número de document
	 */
	public void incrementaDocument() {
		// The counter stops at numPasos, so the shown document number never goes past the total.
		if (pasActual < numPasos)
			++pasActual;
	}

	/**
	 * Mètode per tancar el gestor de la barra de progres
	 */
	public void tanca() {
		if (jDialog != null) {
			// Closing goes through a property change rather than touching the dialog directly; the
			// listener each constructor registers disposes the dialog.
			firePropertyChange(TANCA_FRAME, null, null);
		}
	}

	/**
	 * No background work is done. The worker is used only for its property change support, so the
	 * event that closes or updates the dialog can be fired.
	 */
	@Override
	protected Void doInBackground() throws Exception {

		return null;
	}

	/**
	 * @return the jProgressBar
	 */
	public JProgressBar getJProgressBar() {
		return jProgressBar;
	}

	/**
	 * @param jProgressBar
	 *            the jProgressBar to set
	 */
	public void setJProgressBar(JProgressBar jProgressBar) {
		this.jProgressBar = jProgressBar;
	}

	/**
	 * @return the jDialog
	 */
	public JDialog getJDialog() {
		return jDialog;
	}

	/**
	 * @param jDialog
	 *            the jDialog to set
	 */
	public void setJDialog(JDialog jDialog) {
		this.jDialog = jDialog;
	}
}
