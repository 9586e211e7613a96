/*
 * Shows a small Swing frame that prints a list of documents through a LibreOffice instance reached
 * over UNO. Startup reads the parameters, builds the panel with a printer list taken from the Java
 * print services, and bootstraps LibreOffice to get its Desktop, which later loads each document.
 * The print button starts a PrinterWorker thread that handles each document in turn: it downloads
 * the file, loads it hidden and read-only, inserts header and footer data, interprets block and
 * simple marks, prints to the chosen printer, and then closes the loaded document. The stop button
 * clears a volatile flag that processDocument checks between steps, and the shared printing flag
 * is reported as "S" or "N" by isPrinting. The close button and windowClosing both notify and then
 * end the JVM.
 */
package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.openoffice.AppletInterpretacio;
import cat.gencat.justicia.edi.applet.operations.DadesPlantillaDownload;
import cat.gencat.justicia.edi.applet.operations.PrinterDownload;
import cat.gencat.justicia.edi.applet.operations.PrinterHeaderFooter;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XPrintable;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import ooo.connector.BootstrapSocketConnector;

import org.apache.commons.lang.BooleanUtils;

public class MainImpressioMassivaJWS extends CommonJWS implements
		ActionListener, PrintServiceAttributeListener, XEventListener, WindowListener {
    
	private static final long serialVersionUID = 1L;

    /**
     * Printer-specific bundle, loaded at the start of startUpApplet; validateParameters and every
     * dialog read it, so it must be loaded before either of them runs.
     */
    private transient ResourceBundle appletMessages = null;
	
	/**
	 * Document ids split on '#': "a#b" gives ["a","b"], and an absent parameter gives an empty
	 * array. A blank value such as "  " is trimmed to "", and "".split("#") yields one empty id.
	 */
	private String[] llistaDocuments;
	
	private JComboBox<String> comboboxPrinter;
	private JButton buttonPrinter;
	private JButton buttonStop;
	private JButton finalitzaButton;

	/**
	 * Raw UNO Desktop, used to query an XComponentLoader for every document; it stays null if the
	 * bootstrap fails.
	 */
	private transient Object oDesktop;
	/**
	 * Same Desktop seen as XDesktop, used only by destroy to terminate LibreOffice.
	 */
	private transient XDesktop xDesktop;
	
	private String docbase;
	private String codiUsuari;
	private String idUnitat;
	private String pathServidor;
	private String entorn;

	/**
	 * Created anew on each print click and null until the first one; buttonStop is enabled only at
	 * that click, so stopWorker always has a worker to reach.
	 */
	private transient PrinterWorker printerWorker;
	
	/**
	 * Set true when a worker starts, and false by stopWorker and by the finally block of run; read
	 * by isPrinting.
	 */
	private boolean printing = false;
	private transient Thread threadkeepJWTToken = null;

	public MainImpressioMassivaJWS(String[] args) {
		super(args);
	}
	
	/**
	 * Localization is loaded first because the accept option and the title both read its bundle; a
	 * look-and-feel failure is only logged.
	 */
	public void init() {
		setUndecorated(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		AppletLocalization.localizeApplet("applicationResources",
				new Locale("ca", "ES"));
		AppletUtils.setAcceptOption(
				JOptionPane.OK_OPTION,
				AppletLocalization.getAppletMessages().getString(
						"dialog.button.accept"));
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
            AppletLogger.error(e.getMessage(),e);
		}

		setTitle(AppletLocalization.getAppletMessages().getString(
				"applet.mainTitle")
				+ " "
				+ AppletConfig.getProperty("applet.versionLO"));

		AppletLogger.warn("init()");
		
		startUpApplet();
	}

	/**
	 * Carga los recursos, valida los parámetros, construye el panel y
	 * conecta con LibreOffice.
	 */
	private void startUpApplet() {
		// Declared outside the try so the catch can close the bar when bootstrap or setup fails.
		AppletBarProgressWorker barProgress = null;

		// Any exception here is logged and swallowed, and because callAppletLoaded is the last
		// step of the try, a failed startup never shows the frame.
		try {
			printAppletInfo();
	        appletMessages = ResourceBundle.getBundle("applicationResourcesAppletPrinter",
	        		new Locale("ca", "ES"));

			validateParameters();

			// Needs llistaDocuments from validateParameters, because the progress bar below is
			// sized by the document count.
			construirMainPanel();

			// Mostrem la barra de progrés
			barProgress = new AppletBarProgressWorker(llistaDocuments.length,
					appletMessages);
			barProgress.mostraMissatgeDirecte("appletPrinter.connexio.libreoffice.pas1");
			
			// Default LibreOffice program folder; a localFolder parameter replaces it.
			String oooExeFolder = "C:/Program Files (x86)/LibreOffice 3.6/program/";
			if (getParameter("localFolder") != null) {
				oooExeFolder = getParameter("localFolder");
			}

			XComponentContext xContext = BootstrapSocketConnector.bootstrap(
					oooExeFolder, true);

			XMultiComponentFactory xMCF = xContext.getServiceManager();
			// Creates the Desktop service, through which every document is loaded later.
			oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
			xDesktop = UnoRuntime.queryInterface(XDesktop.class,	oDesktop);

			// s'ocultara la barra de progres si no hi ha errors
			if (barProgress != null) {
				// Hides the connection bar once LibreOffice is reachable.
				barProgress.tanca();
			}
			
			// Fills appletParams, which the token check below reads, so it must come first.
			loadAppletParams();
            // appletParams.get gives "" for an absent token, so a run without tokens shows the frame too.
            if(!appletParams.get("accessTokenJWT").isEmpty() && !appletParams.get("refreshTokenJWT").isEmpty()) {
                CommonJWS.KeepJWTTokenRunnable runnableKeepJWTToken = new CommonJWS.KeepJWTTokenRunnable();
                this.threadkeepJWTToken = new Thread(runnableKeepJWTToken);
                // Daemon, so the refresh thread alone does not keep the JVM alive.
                threadkeepJWTToken.setDaemon(true);
                threadkeepJWTToken.start();
            }else {
            	AppletLogger.warn("**> No se ejecuta daemon KeepJWTToken");
            }

            // Reached only after a successful bootstrap.
            callAppletLoaded();

		} catch (Exception e) {
			AppletLogger.error(e);

			if (barProgress != null) {
				barProgress.tanca();
			}

            AppletLogger.error(e.getMessage(),e);
		}
	}

	/**
	 * Terminates LibreOffice only when its Desktop holds no open components, so an instance that
	 * still has documents open is left running.
	 */
	public void destroy() {
		if (xDesktop != null) {
			XEnumeration xEnumeration = xDesktop.getComponents()
					.createEnumeration();
			if (!xEnumeration.hasMoreElements()) {
				xDesktop.terminate();
			}
		}
	}

	/**
	 * Returns the trimmed value, or null when the parameter is absent.
	 */
	private String llegirParametre(String parametre) {
		if (getParameter(parametre) != null) {
			return getParameter(parametre).trim();
		}
		return null;
	}

	/**
	 * True for null and for strings made only of whitespace.
	 */
	private boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
	
    /**
     * Notifies first, then shows the frame; pack sizes it and setLocationRelativeTo(null) centres
     * it on screen.
     */
    private  void callAppletLoaded() {
    	notificador.notificarAppletLoaded();
    	setVisible(true);
	    pack();
	    setLocationRelativeTo(null);
    }
    
	/**
	 * finalitzar ends the JVM right after this call.
	 */
	private void callAppletClosed()  {
    	notificador.notificarAppletClosed();
	}

	/**
	 * Each missing parameter shows an error dialog but does not stop startup; without
	 * llistaDocuments the list is empty.
	 */
	private void validateParameters() {
		String documents = llegirParametre("llistaDocuments");
		if (isEmpty(documents)) {
			EDIMessageDialog
					.showDialog(
							new JFrame(),
							appletMessages
									.getString("appletPrinter.parametres.llistaDocuments"),
							appletMessages.getString("appletPrinter.error"),
							JOptionPane.OK_CANCEL_OPTION,
							EDIMessageDialog.MessageIcon.ERROR);
		}
		// Split runs even when the error dialog above was shown, so a blank value still gives one
		// empty id.
		llistaDocuments = documents == null ? new String[0] : documents.split("#");

		docbase = llegirParametre("docBase");
		if (isEmpty(docbase)) {
			EDIMessageDialog.showDialog(new JFrame(),
					appletMessages.getString("appletPrinter.parametres.docbase"),
					appletMessages.getString("appletPrinter.error"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		}

		idUnitat = llegirParametre("idUnitat");
		if (isEmpty(idUnitat)) {
			EDIMessageDialog.showDialog(new JFrame(),
					appletMessages.getString("appletPrinter.parametres.idUnitat"),
					appletMessages.getString("appletPrinter.error"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		}

		pathServidor = llegirParametre("pathServidor");
		if (isEmpty(pathServidor)) {
			EDIMessageDialog.showDialog(new JFrame(),
					appletMessages.getString("appletPrinter.parametres.pathServidor"),
					appletMessages.getString("appletPrinter.error"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		}

		entorn = llegirParametre("entorn");
		if (isEmpty(entorn)) {
			EDIMessageDialog.showDialog(new JFrame(), appletMessages.getString(
					"appletPrinter.parametres.entorn"),
					appletMessages.getString("appletPrinter.error"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		}

		codiUsuari = llegirParametre("usuari");
		if (isEmpty(codiUsuari)) {
			EDIMessageDialog.showDialog(new JFrame(),
					appletMessages.getString("appletPrinter.parametres.codiUsuari"),
					appletMessages.getString("appletPrinter.error"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		}
	}

	private void construirMainPanel() {
		JPanel pImpressora = new JPanel(new BorderLayout(25, 25));

		Color colorBackGround = new Color(225, 244, 255);

		// listPrinters also registers this frame as an attribute listener on each service it
		// lists.
		comboboxPrinter = new JComboBox<String>(listPrinters().toArray(new String[0]));
		pImpressora.setBorder(new CompoundBorder(new TitledBorder(
				appletMessages
						.getString("appletPrinter.titolImpressora")),
				new EmptyBorder(5, 12, 5, 12)));
		pImpressora.add(comboboxPrinter, BorderLayout.CENTER);

		buttonPrinter = new EDIButton(
				appletMessages.getString("appletPrinter.botoImpressora"));
		buttonStop = new EDIButton(
				appletMessages.getString("appletPrinter.botoAtura"));
		buttonPrinter.addActionListener(this);
		buttonStop.addActionListener(this);

		// Stays disabled until printing starts, and is disabled again when the worker finishes the
		// list.
		buttonStop.setEnabled(false);

		// Only the print button is placed in this grid; buttonStop is handed to the progress bar
		// in PrinterWorker.run.
		JPanel pBotons = new JPanel(new GridLayout(1, 2, 15, 15));
		pBotons.add(buttonPrinter);

		pImpressora.add(pBotons, BorderLayout.LINE_END);

		JLabel cabecero = new JLabel(AppletLocalization.getAppletMessages().getString("jsp.impressora.titol"));
		JPanel pCabecero = new JPanel();
		Border borderLine = BorderFactory.createLineBorder( new Color( 0, 51, 153 ));      

		pCabecero.setBackground(colorBackGround);
		pCabecero.setBorder(borderLine);
		pCabecero.add(cabecero);

		finalitzaButton = new JGradientButton(
				AppletLocalization.getAppletMessages().getString(
						"applet.button.tanca"));
		finalitzaButton.addActionListener(this);
		
		JPanel pFinalitza = new JPanel();
		pFinalitza.setBackground(colorBackGround);
		pFinalitza.setBorder(borderLine);
		pFinalitza.add(finalitzaButton);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBackground(java.awt.Color.WHITE);
		contentPanel.setBorder(new javax.swing.border.CompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createEmptyBorder(10,10,10,10)));
		
		contentPanel.add(pCabecero, BorderLayout.NORTH);
		
		JPanel pCenter = new JPanel();
		pCenter.setBorder(new EmptyBorder(5, 25, 5, 25));
		pCenter.add(pImpressora);
		pCenter.setBackground(Color.white);
		
		contentPanel.add(pCenter, BorderLayout.CENTER);
		contentPanel.add(pFinalitza, BorderLayout.PAGE_END);

		getContentPane().add(contentPanel);
		getContentPane().validate();
	}

	/**
	 * Dispatches by comparing the event source with each button reference. The print button locks
	 * the printer controls until the end of PrinterWorker.run.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonPrinter) {
			buttonPrinter.setEnabled(false);
			buttonStop.setEnabled(true);
			comboboxPrinter.setEnabled(false);

			printerWorker = new PrinterWorker();
			printerWorker.start();
		} else if (e.getSource() == buttonStop) {
			printerWorker.stopWorker();
		} else if (e.getSource() == finalitzaButton) {
			finalitzar();
		}
	}

	/**
	 * One thread per print run. It reads llistaDocuments, the printer selection and oDesktop from
	 * the frame.
	 */
	private class PrinterWorker extends Thread {

		
		/**
		 * Holds a stop marker, the loaded document that the caller must close, or both.
		 */
		private class PrinterWorkerProcessResult {
			/**
			 * Null when the result was built from a document, and BooleanUtils.isTrue treats null
			 * as false, so the loop goes on.
			 */
			private Boolean isBreak;
			private XComponent xComponent;

			public PrinterWorkerProcessResult(Boolean isBreak) {
				super();
				this.isBreak = isBreak;
			}

			public PrinterWorkerProcessResult(XComponent xComponent) {
				super();
				this.xComponent = xComponent;
			}

			public Boolean getBreak() {
				return isBreak;
			}

			public XComponent getxComponent() {
				return xComponent;
			}
			
			
		}

		/**
		 * Written by the Swing thread and read by the worker, hence volatile.
		 */
		private volatile boolean doWork = true;

		/**
		 * Runs on the Swing thread. printing drops to false at once, while the worker only stops
		 * at its next check of doWork.
		 */
		public void stopWorker() {
			this.doWork = false;
			printing = false;
		}
		
		public PrinterWorker() {
		}

		public void run() {

			printing = true;
			
			try{
			
			// Created inside the worker so the bar and its stop button live only for this run.
			AppletBarProgressWorker barProgress;
			barProgress = new AppletBarProgressWorker(llistaDocuments.length,
					appletMessages, buttonStop);

			// Download and interpretation helpers are built once and reused for every document in
			// the list.
			PrinterDownload printerDownload = new PrinterDownload(pathServidor,
					docbase, idUnitat, codiUsuari, "IJU");
			PrinterHeaderFooter printerHeaderFooter = new PrinterHeaderFooter();
			DadesPlantillaDownload dadesPlantillaDownload = new DadesPlantillaDownload(
					pathServidor);
			AppletInterpretacio appletInterpretacio = new AppletInterpretacio(
					pathServidor, "IJU", docbase, idUnitat, codiUsuari, llegirParametre("accessTokenJWT"));

			for (String idDocument : llistaDocuments) {
				
				PrinterWorkerProcessResult processResult = null;
				
				try {
					processResult = 
							processDocument(idDocument, barProgress,
									printerDownload, dadesPlantillaDownload,
									printerHeaderFooter, appletInterpretacio);
					
					// A true break ends the whole list, and the finally block still closes any
					// document loaded before the stop.
					if (!BooleanUtils.isTrue(processResult.isBreak)) {
						barProgress
								.mostraMissatgeDocument("appletPrinter.impressio.pas4");
						barProgress.incrementaDocument();
					} else {
						break;
					}
				} 
				catch (Exception e) {
					// The downloads throw keys of the printer bundle as their messages; any other
					// message shows the bundle's generic error. After the dialog the list goes on
					// with the next document.
					AppletLogger.error(e.getMessage(),e);
					EDIMessageDialog.showDialog(
							new JFrame(),
							appletMessages.getString(e.getMessage() != null && appletMessages.containsKey(e.getMessage()) ? e.getMessage() : "appletPrinter.error"),
							appletMessages
									.getString("appletPrinter.error"),
									JOptionPane.OK_CANCEL_OPTION,
							EDIMessageDialog.MessageIcon.ERROR);
                    AppletLogger.error(e.getMessage(),e);
				}finally{                 
					// Runs after every document, whether it was printed or stopped. A forced close
					// is tried first, and if that throws, dispose is the fallback.
					if (processResult != null
							&& processResult.getxComponent() != null) {
						try {
							XCloseable xcloseable = UnoRuntime.queryInterface(
									XCloseable.class,
									processResult.getxComponent());
							xcloseable.close(true);
						} catch (Exception ex) {
							processResult.getxComponent().dispose();
						}
					}
				}
			}
			
			// The bar, with its stop button, stays up for the whole list.
			barProgress.tanca();

			// Reached after the loop or a stop; re-enables the controls that actionPerformed
			// locked.
			buttonPrinter.setEnabled(true);
			buttonStop.setEnabled(false);
			comboboxPrinter.setEnabled(true);
			}finally{
				printing = false;
			}

		}

		/**
		 * Runs each step in a fixed order: download, load, header and footer data, block marks,
		 * simple marks, print. It checks doWork before each step, so a stop takes effect only
		 * between steps.
		 */
		@SuppressWarnings("deprecation")
		private PrinterWorkerProcessResult processDocument(String idDocument,
				AppletBarProgressWorker barProgress,
				PrinterDownload printerDownload,
				DadesPlantillaDownload dadesPlantillaDownload,
				PrinterHeaderFooter printerHeaderFooter,
				AppletInterpretacio appletInterpretacio) throws Exception {

			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas1");
			
			// After loadComponentFromURL, an early return carries the loaded document as well, so
			// the caller closes it.
			if(!this.doWork){
				return new PrinterWorkerProcessResult(true);
			}

			// Descaregem el document
			final String absoluteFilePath = "file:///"
					+ printerDownload.downloadDocument(30000, idDocument, false, llegirParametre("accessTokenJWT"));

			if(!this.doWork){
				return new PrinterWorkerProcessResult(true);
			}
			
			XComponentLoader xCompLoader = UnoRuntime
					.queryInterface(XComponentLoader.class, oDesktop);

			// Hidden keeps LibreOffice from opening a window for the document, and ReadOnly opens
			// it without edit rights.
			PropertyValue[] loadDesc = new PropertyValue[2];
			loadDesc[0] = new PropertyValue();
			loadDesc[0].Name = "Hidden";
			loadDesc[0].Value = new Boolean( true );

			loadDesc[1] = new PropertyValue();
			loadDesc[1].Name = "ReadOnly";
			loadDesc[1].Value = new Boolean( true );
			
			if(!this.doWork){
				return new PrinterWorkerProcessResult(true);
			}

			// Cargamos el documento descargado de eDI
			XComponent xComponent = xCompLoader.loadComponentFromURL(
					absoluteFilePath, "_blank", 0, loadDesc);
			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas2");

			if(!this.doWork){
				PrinterWorkerProcessResult resultat = new PrinterWorkerProcessResult(
						true );
				resultat.xComponent = xComponent;
				return resultat;
			}
			
			// Descargamos la header y footer de ese doc
			String valor = dadesPlantillaDownload.downloadDadesPlantilla("IJU", idDocument, llegirParametre("accessTokenJWT"));
			// The third "###" field is the template language, used by both interpretation calls:
			// "a###b###ca" gives "ca". A value with fewer than three fields throws, and run shows
			// the error dialog.
			String idiomaPlantilla = valor.split("###")[2];

			if(!this.doWork){
				PrinterWorkerProcessResult resultat = new PrinterWorkerProcessResult(
						true );
				resultat.xComponent = xComponent;
				return resultat;
			}
			// Each "###" becomes ": ", so "a###b###ca" is inserted as "a: b: ca".
			printerHeaderFooter.insertHeaderFooter(xComponent,				valor.replace("###", ": "));
			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas3");

			if(!this.doWork){
				PrinterWorkerProcessResult resultat = new PrinterWorkerProcessResult(
						true );
				resultat.xComponent = xComponent;
				return resultat;
			}
			
			// Interpreto las marcas de bloque
			appletInterpretacio.interpretacioMarquesBlocAction(idiomaPlantilla, xComponent);

			if(!this.doWork){
				PrinterWorkerProcessResult resultat = new PrinterWorkerProcessResult(
						true );
				resultat.xComponent = xComponent;
				return resultat;
			}
			// Interpreto las marcas simples
			appletInterpretacio.interpretacioMarquesMB(idiomaPlantilla, xComponent);

			if(!this.doWork){
				PrinterWorkerProcessResult resultat = new PrinterWorkerProcessResult(
						true );
				resultat.xComponent = xComponent;
				return resultat;
			}
			// Imprimimos el documento
	        XTextDocument aTextDocument = UnoRuntime.queryInterface( XTextDocument.class, xComponent );
	        XPrintable xPrintable = UnoRuntime.queryInterface( XPrintable.class,  aTextDocument);
			// The printer name comes from the combo box; with no selection, String.valueOf yields
			// "null".
			xPrintable.setPrinter(AppletUtils.getPrinterProperties(String.valueOf(comboboxPrinter
					.getSelectedItem())));
			xPrintable.print(AppletUtils.getPrintingProperties());
			
			// A normal result carries the document and a null break marker, so run counts it and
			// closes it.
			return new PrinterWorkerProcessResult(xComponent);
		}
	}

	private List<String> listPrinters() {
		// Null flavor and attributes ask for every installed print service.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null,
				null);
		List<String> availablePrinters = new ArrayList<String>();
		for (PrintService printService : services) {
			availablePrinters.add(printService.getName());
			printService.addPrintServiceAttributeListener(this);
		}
		return availablePrinters;
	}

    /**
     * Only logs printer attribute changes for the services registered in listPrinters.
     */
    public void attributeUpdate(PrintServiceAttributeEvent psae)  {
    	AppletLogger.warn("attributeUpdate(): " + psae.getSource());
    }

    /**
     * Reports "S" while a print run is active and "N" otherwise.
     */
    public String isPrinting(){
    	return printing ? "S" : "N";
    }
    
	/**
	 * UNO XEventListener callback; only logs the event.
	 */
	public void disposing(EventObject event) {
		AppletLogger.warn("Disposing :" + event);
	}
	
    /**
     * Surt de l'aplicació.
     */
    private void desconnexio() {
    	System.exit(0);
    }
    
    public void windowOpened(WindowEvent e) {
	}

	/**
	 * Same path as the close button: notify, then end the JVM.
	 */
	public void windowClosing(WindowEvent e) {
		finalitzar();
	}

	private void finalitzar() {
		callAppletClosed();
		desconnexio();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Button whose background is a vertical gradient with a dark outline.
	 */
	private static class JGradientButton extends JButton {
		
		private static final long serialVersionUID = 1L;

		private JGradientButton(String text) {
			super(text);
			// Turns off the look-and-feel fill so that it does not cover the gradient painted
			// below.
			setContentAreaFilled(false);
		}

		protected void paintComponent(Graphics g) {
			// Paints on a copy of the Graphics, which is disposed afterwards, so the paint changes
			// do not leak into super.paintComponent.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setPaint(new GradientPaint(new Point(0, 0),
					new Color(220, 237, 255),  new Point(0, getHeight()),
					new Color(99, 192, 223)));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setPaint(new Color(0, 51, 153));
			// Width and height minus one keep the outline inside the button's bounds.
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			g2.dispose();
			// Called last so the label is drawn on top of the gradient.
			super.paintComponent(g);
		}		
	}

}
