/*
 * Runs the lite editor as a window that opens one request's document in an embedded LibreOffice
 * bean. init builds the controller and then hands start-up to a background thread. That thread
 * loads parameters, starts the bean, builds the GUI, checks the signature, downloads and opens the
 * document, and any failure ends the program. Saving stores the document locally, checks the
 * signature again and uploads the file. Closing asks for confirmation only when there are unsaved
 * changes. Both failure and close go through desconnexio, which cleans up and calls
 * System.exit(0).
 */
package cat.gencat.justicia.edi.applet.lite;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocSignatLiteCheck;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocumentLiteDownload;
import cat.gencat.justicia.edi.applet.lite.httpclient.DocumentLiteUpload;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.applet.utils.SwingWorker;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;
import es.caltelix.edi.model.RetornDocumentDownload;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor lite: obre el document d'una petició SSE a LibreOffice i el desa a la mateixa petició
 * mentre no estigui signada.
 */
public class MainEditorLiteJWS extends CommonJWS implements ActionListener, WindowListener {

	private static final long serialVersionUID = 1L;

	private AppletControllerRevised appletControllerRevised = null;
	private AppletLiteParams appletLiteParams = new AppletLiteParams();
	private JTextField documentURLTextField = new JTextField();
	private JLabel observacionsLabel = new JLabel();
	private JButton saveAsButton;
	private AppletBarProgressWorker barProgress;
	/**
	 * Start time in milliseconds, passed to tempsLoadEditorLite after the document opens.
	 */
	private long initTime = 0;
	/**
	 * Lets the anonymous Runnable submitted from the start-up catch block read the failure;
	 * transient keeps it out of serialization.
	 */
	private transient Throwable currentException = null;

	public MainEditorLiteJWS(String[] args) {
		super(args);
	}

	public void init() {
		AppletLogger.warn("MainEditorLiteJWS::init()");
		// Taken before commonInit, so the reported load time includes all of start-up.
		initTime = System.currentTimeMillis();
		commonInit();
		addWindowListener(this);
		// Created here, before the start-up thread begins, because that thread and windowClosing
		// use the controller.
		appletControllerRevised = new AppletControllerRevised(true, isLO6, documentURLTextField);
		printAppletInfoLite();

		// Start-up runs on its own thread, so init returns at once and the slow steps never block
		// the caller.
		Thread threadPrincipal = new Thread(new ControlPrincipalRunnable());
		threadPrincipal.start();
	}

	/**
	 * Read from appletParams on every call, not cached, so each request sends the value current at
	 * that moment.
	 */
	private String getToken() {
		return appletParams.get("accessTokenJWT");
	}

	/**
	 * True when the server reports the request as signed; the check runs at start-up and again
	 * before every upload.
	 */
	private boolean isPeticioSignada() throws Exception {
		return new DocSignatLiteCheck().checkDocServlet(appletLiteParams, appletControllerRevised, getToken()).getRetorn();
	}

	/**
	 * Inicia LibreOffice, comprova la signatura, descarrega el document de la petició i l'obre
	 * (només lectura si la petició ja està signada).
	 */
	class ControlPrincipalRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// Must run first: appletParams is read just below for the token pair and later by
				// getToken.
				loadAppletParams();
				appletLiteParams.setPathServidor(getParameter("pathServidor"));
				appletLiteParams.setCodiUsuari(getParameter("codiUsuari"));
				appletLiteParams.setIdPeticioSSE(getParameter("idPeticioSSE"));

				// The token thread starts only when both tokens are non-empty; as a daemon it
				// never keeps the JVM alive on its own.
				if (!appletParams.get("accessTokenJWT").isEmpty() && !appletParams.get("refreshTokenJWT").isEmpty()) {
					Thread threadkeepJWTToken = new Thread(new KeepJWTTokenRunnable());
					threadkeepJWTToken.setDaemon(true);
					threadkeepJWTToken.start();
				}

				// The bar's text changes before each phase, and it is closed either after the
				// document opens or in the catch block.
				barProgress = new AppletBarProgressWorker(3);
				barProgress.canviaText("jprogressbar.pas1.libreoffice");
				// The bean must exist before inicialitzarGUI, which adds getOooBean() to the
				// content panel.
				appletControllerRevised.createOOOBean(getUnoPath());
				inicialitzarGUI();

				// Checked before the download so obrirDocument knows whether to open the document
				// read-only.
				boolean signada = isPeticioSignada();
				barProgress.canviaText("jprogressbar.pas2");
				RetornDocumentDownload retorn = new DocumentLiteDownload().downloadServlet(appletLiteParams, appletControllerRevised, getToken());
				// The download's return value is the local file name that obrirDocument and
				// desconnexio use.
				appletLiteParams.setNomFitxer(retorn.getRetorn());
				observacionsLabel.setText(appletLiteParams.getObservacionsEdicio());

				barProgress.canviaText("jprogressbar.pas4.libreoffice");
				obrirDocument(signada);
				barProgress.tanca();

				// The load-time report runs on the controller's executor, so it does not delay the
				// editor.
				appletControllerRevised.getExecutorService().submit(new Runnable() {
					@Override
					public void run() {
						new UserExperience().tempsLoadEditorLite(appletLiteParams, initTime, true, getToken());
					}
				});
			} catch (UnsatisfiedLinkError | Exception e) {
				// UnsatisfiedLinkError is an Error, so catching Exception alone would miss a
				// native library that fails to load.
				AppletLogger.error(e);
				currentException = e;
				if (appletControllerRevised != null) {
					appletControllerRevised.getExecutorService().submit(new Runnable() {
						@Override
						public void run() {
							new UserExperience().traceConnectionProblemLite(appletLiteParams, true, currentException);
						}
					});
				}
				if (barProgress != null) {
					barProgress.tanca();
				}
				// An AppletException already carries a user message and is shown as it is; any
				// other failure gets the generic "error.open.init" text.
				String missatge = e instanceof AppletException ? e.getMessage()
						: AppletLocalization.getAppletMessages().getString("error.open.init");
				mostraError(missatge);
				// desconnexio ends in System.exit(0), so any start-up failure closes the
				// application once the dialog is dismissed.
				desconnexio();
			}
		}
	}

	private void inicialitzarGUI() {
		// The button starts disabled; only obrirDocument enables it, and only for an unsigned
		// request.
		saveAsButton = new EDIButton(AppletLocalization.getAppletMessages().getString("applet.button.save"));
		saveAsButton.setEnabled(false);
		saveAsButton.addActionListener(this);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		bottomPanel.setBackground(Color.WHITE);
		bottomPanel.add(observacionsLabel, BorderLayout.CENTER);
		bottomPanel.add(saveAsButton, BorderLayout.EAST);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.add(appletControllerRevised.getOooBean(), BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.PAGE_END);
		getContentPane().add(contentPanel);
		// Sizes the bean to the window's current width and height; validate then lays out the
		// added panels.
		appletControllerRevised.setOOOBeanPreferredSize(getWidth(), getHeight());
		getContentPane().validate();
	}

	/**
	 * A signed request is loaded with ReadOnly=true; otherwise loadProps stays null and the load
	 * uses no extra properties.
	 */
	private void obrirDocument(boolean signada) throws Exception {
		PropertyValue[] loadProps = null;
		if (signada) {
			loadProps = new PropertyValue[1];
			loadProps[0] = new PropertyValue();
			loadProps[0].Name = "ReadOnly";
			loadProps[0].Value = Boolean.TRUE;
		}
		String url = (appletControllerRevised.getBaseUrl() + appletLiteParams.getNomFitxer()).replaceAll("[\\\\]", "/");
		appletControllerRevised.clear();
		appletControllerRevised.loadFromURL(url, loadProps);
		appletControllerRevised.aquireSystemWindow();
		documentURLTextField.setText(url);

		// The upload sends the file documentUrl + nomFitxer, so the document holds the folder URL.
		appletControllerRevised.setGeneratedDocument(new Document(appletControllerRevised.getBaseUrl()));
		// Edit mode is on only when the request is unsigned; a signed one also loses its context
		// menus.
		appletControllerRevised.setIsEdicion(!signada);
		if (signada) {
			appletControllerRevised.disableContextMenus();
		}
		saveAsButton.setEnabled(!signada);
	}

	/**
	 * Desa el document, torna a comprovar la signatura i, si la petició no està signada, el puja
	 * amb les observacions.
	 */
	private void saveAsAction() {
		try {
			// With no current component there is nothing to store, so the user gets the
			// "error.saveas.xdocument" message.
			XComponent xComponent = appletControllerRevised.getXCurrentComponent();
			if (xComponent == null) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.xdocument"));
			}
			XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
			// Writes the edits to the local file before the signature check, so the local copy is
			// saved even when the upload is refused.
			xStorable.store();

			// Checked again because the request may have been signed since the document was
			// opened; a signed request is never uploaded.
			if (isPeticioSignada()) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.peticioSignada"));
			}
			new DocumentLiteUpload().uploadServletRevised(appletControllerRevised, appletLiteParams, getToken());
			EDIMessageDialog.showDialog(
					null, AppletLocalization.getAppletMessages().getString("ok.saveas.document"),
					AppletLocalization.getAppletMessages().getString("information.title"),
					JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.INFO);
		} catch (AppletException e) {
			AppletLogger.error(e.getMessage(), e);
			mostraError(e.getMessage());
		} catch (Exception e) {
			// Failures that are not AppletException are logged in full, but the user sees only the
			// generic "error.saveas.document" text.
			AppletLogger.error(e.getMessage(), e);
			mostraError(AppletLocalization.getAppletMessages().getString("error.saveas.document"));
		}
	}

	private void mostraError(String missatge) {
		EDIMessageDialog.showDialog(
				null, missatge,
				AppletLocalization.getAppletMessages().getString("error.title"),
				JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
	}

	/**
	 * Cleanup order: destroy the components, disconnect LibreOffice, stop the executor, then
	 * delete the downloaded file. Any cleanup error is only logged, and System.exit(0) runs in
	 * every case.
	 */
	private void desconnexio() {
		if (appletControllerRevised != null) {
			try {
				appletControllerRevised.destruirAssociatedComponents();
				synchronized (getTreeLock()) {
					appletControllerRevised.disconnectOpenOffice();
				}
				// shutdownNow discards queued tasks that have not started, so a pending experience
				// report can be lost on exit.
				appletControllerRevised.getExecutorService().shutdownNow();
				if (appletLiteParams.getNomFitxer() != null) {
					new DocumentLiteDownload().esborrarFitxerBloc(appletLiteParams.getNomFitxer());
				}
			} catch (Exception e) {
				AppletLogger.error(e.getMessage(), e);
			}
		}
		System.exit(0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The save runs on a SwingWorker thread, off the event thread. The button is disabled for
		// the duration and re-enabled in finally, even if saveAsAction throws.
		if (e.getSource() == saveAsButton) {
			new SwingWorker() {
				@Override
				public Object construct() {
					saveAsButton.setEnabled(false);
					try {
						saveAsAction();
					} finally {
						saveAsButton.setEnabled(true);
					}
					// The SwingWorker shown ignores this return value.
					return 0;
				}
			};
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Only unsaved changes trigger the question. Any answer other than YES, including closing
		// the dialog, keeps the window open.
		if (appletControllerRevised.verificarCanvisComponents()) {
			int resposta = EDIMessageDialog.showDialog(
					this, AppletLocalization.getAppletMessages().getString("applet.tancar.warning"),
					AppletLocalization.getAppletMessages().getString("applet.info"),
					JOptionPane.YES_NO_OPTION, EDIMessageDialog.MessageIcon.CONFIRMATION);
			if (resposta != JOptionPane.YES_OPTION) {
				return;
			}
		}
		desconnexio();
	}

	/**
	 * The remaining WindowListener events need no action.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
