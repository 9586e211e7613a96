/*
 * Runs a window that prints a list of server documents through a LibreOffice instance reached over
 * UNO. init sets up the frame through the inherited commonInit, reads the parameters, builds a
 * printer chooser with print and stop buttons, and bootstraps the office desktop that later loads
 * each document. Pressing print starts a PrinterWorker thread that takes each document in list
 * order through four steps: it downloads the document, loads it hidden and read-only, inserts a
 * header and footer built from template data, interprets its marks and sends it to the chosen
 * printer, and finally closes it. The stop button only clears flags that the worker polls between
 * steps, and the shared printing flag backs isPrinting.
 */
package cat.gencat.justicia.edi.applet;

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

import es.caltelix.edi.applet.theme.EDIButton;
import es.caltelix.edi.applet.utils.AppletUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import ooo.connector.BootstrapSocketConnector;

/**
 * Impresión documentos generados desde OpenOffice con pie de página y cabecera
 * 
 */
public class AppletPrinterOpenOffice extends CommonJWS implements ActionListener, PrintServiceAttributeListener, XEventListener {

	private static final long serialVersionUID = 1L;

	/**
	 * CommonJWS parses the name:=value arguments into the map that getParameter reads; nothing is
	 * built until init runs.
	 */
	public AppletPrinterOpenOffice(String[] args) {
		super(args);
	}

	/**
	 * Stays null until startUpApplet loads it, and both validateParameters and construirMainPanel
	 * read it, so the bundle has to be loaded before either of them runs.
	 */
	private transient ResourceBundle appletMessages = null;
	/**
	 * Holds the document identifiers in print order; its length sizes each progress window.
	 */
	private String[] llistaDocuments;
	private JComboBox<Object> comboboxPrinter;
	private JButton buttonPrinter;
	private JButton buttonStop;
	/**
	 * Holds the raw desktop service; every document load queries it for XComponentLoader. It stays
	 * null if bootstrapping fails.
	 */
	private transient Object oDesktop;
	/**
	 * Holds the XDesktop view of the same service, which destroy uses to decide whether to
	 * terminate the office.
	 */
	private transient XDesktop xDesktop;

	private String docbase;
	private String codiUsuari;
	private String idUnitat;
	private String pathServidor;

	private String metodeAppletInit;
	private String metodePrintFinished;
	private String metodePrintFailed;
	private String metodeLoadFailed;

	private String entorn;

	/**
	 * Replaced on each press of the print button; the stop button acts on the latest worker.
	 */
	private transient PrinterWorker printerWorker;
	/**
	 * Set true while a worker runs and cleared by stopWorker or by the end of run; isPrinting
	 * reports it.
	 */
	private boolean printing = false;

	/**
	 * Initial settings for the application
	 */
	public void init() {
		// Shows and maximises the frame before any content is built, so the panel appears in an
		// already visible window.
		commonInit();

		AppletLogger.warn("init()");
		startUpApplet();
	}

	/**
	 * Loads the bundle first because the parameter dialogs and button labels read it. Any
	 * exception is only logged and the progress window closed, which leaves xDesktop and oDesktop
	 * null.
	 */
	private void startUpApplet() {
		AppletBarProgressWorker barProgress = null;
		try {
			printAppletInfo();

			// Applet mensajes
			appletMessages = ResourceBundle.getBundle("applicationResourcesAppletPrinter", new Locale("ca", "ES"));

			// Parameters
			validateParameters();

			// UI components
			construirMainPanel();

			// OpenOffice
			barProgress = new AppletBarProgressWorker(llistaDocuments.length, appletMessages);

			// Shows the connection message while the blocking bootstrap below runs.
			barProgress.mostraMissatgeDirecte("appletPrinter.connexio.libreoffice.pas1");
			// Uses this default install folder unless the localFolder parameter overrides it.
			String oooExeFolder = "C:/Program Files (x86)/LibreOffice 3.6/program/";
			if (getParameter("localFolder") != null) {
				oooExeFolder = getParameter("localFolder");
			}
			XComponentContext xContext = BootstrapSocketConnector.bootstrap(oooExeFolder, true);

			XMultiComponentFactory xMCF = xContext.getServiceManager();
			// The Desktop service doubles as the component loader used by barraProgresPas1.
			oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
			xDesktop = UnoRuntime.queryInterface(XDesktop.class, oDesktop);

			if (barProgress != null) {
				barProgress.tanca();
			}

		} catch (Exception e) {
			AppletLogger.error(e);
			if (barProgress != null) {
				barProgress.tanca();
			}
		}
	}

	/**
	 * Terminates the office only when it holds no open components, so an office that still has
	 * documents open keeps running.
	 */
	public void destroy() {
		if (xDesktop != null) {
			XEnumeration xEnumeration = xDesktop.getComponents().createEnumeration();
			if (!xEnumeration.hasMoreElements()) {
				xDesktop.terminate();
			}
		}
	}

	/**
	 * Returns the trimmed value, or null when the argument was not given.
	 */
	private String llegirParametre(String parametre) {
		if (getParameter(parametre) != null) {
			return getParameter(parametre).trim();
		} else {
			return null;
		}
	}

	/**
	 * Treats null and whitespace-only values alike.
	 */
	private boolean isEmpty(String value) {
		return ((value == null) || (value.trim().length() == 0));
	}

	/**
	 * A missing required value shows an error dialog, but execution carries on with that field
	 * left null or empty. The metode values are read without any check.
	 */
	private void validateParameters() {
		String value;

		metodeAppletInit = llegirParametre("metodeAppletInit");
		metodePrintFinished = llegirParametre("metodePrintFinished");
		metodePrintFailed = llegirParametre("metodePrintFailed");
		metodeLoadFailed = llegirParametre("metodeLoadFailed");

		value = llegirParametre("llistaDocuments");
		if (isEmpty(value)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.llistaDocuments"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		// Documents are identifiers joined by "#", for example "a#b#c" gives three documents
		// printed in that order; without the parameter the list is empty.
		llistaDocuments = value == null ? new String[0] : value.split("#");

		docbase = llegirParametre("docbase");
		if (isEmpty(docbase)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.docbase"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}

		idUnitat = llegirParametre("idUnitat");
		if (isEmpty(idUnitat)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.idUnitat"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}

		pathServidor = llegirParametre("pathServidor");
		if (isEmpty(pathServidor)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.pathServidor"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}

		entorn = llegirParametre("entorn");
		if (isEmpty(entorn)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.entorn"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}

		codiUsuari = llegirParametre("codiUsuari");
		if (isEmpty(codiUsuari)) {
			javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString("appletPrinter.parametres.codiUsuari"), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Puts the printer names in the centre with the print and stop buttons beside them; stop stays
	 * disabled until a print starts.
	 */
	private void construirMainPanel() {
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

		// listPrinters also registers this frame as a listener on each print service.
		comboboxPrinter = new JComboBox<Object>(listPrinters().toArray());
		mainPanel.setBorder(new CompoundBorder(new TitledBorder(appletMessages.getString("appletPrinter.titolImpressora")), new EmptyBorder(2, 2, 2, 2)));
		mainPanel.add(comboboxPrinter, BorderLayout.CENTER);

		buttonPrinter = new EDIButton(appletMessages.getString("appletPrinter.botoImpressora"));
		buttonStop = new EDIButton(appletMessages.getString("appletPrinter.botoAtura"));
		buttonPrinter.addActionListener(this);
		buttonStop.addActionListener(this);
		buttonStop.setEnabled(false);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));

		buttonPanel.add(buttonPrinter);
		buttonPanel.add(buttonStop);

		mainPanel.add(buttonPanel, BorderLayout.AFTER_LINE_ENDS);

		setContentPane(mainPanel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonPrinter) {
			buttonPrinter.setEnabled(false);
			buttonStop.setEnabled(true);
			comboboxPrinter.setEnabled(false);
			printerWorker = new PrinterWorker(this);
			printerWorker.start();
		} else if (e.getSource() == buttonStop) {
			printerWorker.stopWorker();
		}
	}

	/**
	 * An inner thread, so it reads the outer llistaDocuments, comboboxPrinter and oDesktop fields
	 * directly and writes the outer printing flag.
	 */
	private class PrinterWorker extends Thread {

		/**
		 * Once cleared it is never set again for this worker; the next print creates a new worker
		 * with the flag true.
		 */
		private volatile boolean doWork = true;
		/**
		 * Step 2 fills this per document, and step 3 passes it to the mark interpretation.
		 */
		private String idiomaPlantilla = "";

		/**
		 * Only sets flags; the worker notices them at its next check (doWork is volatile), so the
		 * current UNO call finishes first.
		 */
		public void stopWorker() {
			doWork = false;
			printing = false;
		}

		/**
		 * The parent argument is ignored; the inner class already reaches the outer instance.
		 */
		public PrinterWorker(AppletPrinterOpenOffice parent) {
		}

		@Override
		public void run() {
			printing = true;
			try {

				// These helpers are built once per run and reused for every document in the list.
				AppletBarProgressWorker barProgress = new AppletBarProgressWorker(llistaDocuments.length, appletMessages);
				PrinterDownload printerDownload = new PrinterDownload(pathServidor, docbase, idUnitat, codiUsuari, "IJU");
				PrinterHeaderFooter printerHeaderFooter = new PrinterHeaderFooter();
				DadesPlantillaDownload dadesPlantillaDownload = new DadesPlantillaDownload(pathServidor);
				AppletInterpretacio appletInterpretacio = new AppletInterpretacio(pathServidor, "IJU", docbase, idUnitat, codiUsuari, llegirParametre("accessTokenJWT"));

				// The loop stops early whenever a step returns false.
				for (String idDocument : llistaDocuments) {
					XComponent xComponent = null;
					try {
						boolean flagWork = true;

						// el document carregat es retorna a loadedComponent
						XComponent[] loadedComponent = new XComponent[1];
						flagWork = barraProgresPas1(barProgress, printerDownload, idDocument, loadedComponent);
						xComponent = loadedComponent[0];
						// A false result ends the whole list, not just the current document.
						if (!flagWork) {
							break;
						}

						flagWork = barraProgresPas2(barProgress, dadesPlantillaDownload, idDocument, printerHeaderFooter, xComponent);
						if (!flagWork) {
							break;
						}

						flagWork = barraProgresPas3(barProgress, appletInterpretacio, xComponent);

						if (!flagWork) {
							break;
						}

						barraProgresPas4(barProgress);

					} catch (Exception e) {
						// The exception is shown for this document only; the loop then moves on to
						// the next identifier.
						AppletLogger.error(e.getMessage(), e);
						// A message that is not a key of the bundle shows its generic error.
						String clau = e.getMessage() != null && appletMessages.containsKey(e.getMessage()) ? e.getMessage() : "appletPrinter.error";
						javax.swing.JOptionPane.showConfirmDialog(new JFrame(), appletMessages.getString(clau), appletMessages.getString("appletPrinter.error"), JOptionPane.DEFAULT_OPTION,
								javax.swing.JOptionPane.ERROR_MESSAGE);
					} finally {
						// Runs for every document, including on break, so each loaded office
						// document is closed.
						handleFinally(barProgress, xComponent);
					}
				}
				// The progress window stays up for the whole list.
				barProgress.tanca();
				buttonPrinter.setEnabled(true);
				buttonStop.setEnabled(false);
				comboboxPrinter.setEnabled(true);

			} finally {
				// Clears the flag even if an exception escapes the loop.
				printing = false;
			}
		}

		/**
		 * Checks the stop flag before the download, after it, and just before the load. It returns
		 * true only after the document is loaded.
		 */
		private boolean barraProgresPas1(AppletBarProgressWorker barProgress, PrinterDownload printerDownload, String idDocument, XComponent[] loadedComponent) throws Exception {
			// Download del document
			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas1");
			if (!doWork) {
				return false;
			}
			// The download gets a 30000 ms timeout; the returned local path is turned into a file
			// URL so the office loader can open it.
			String absoluteFilePath =  "file:///" + printerDownload.downloadDocument(30000 , idDocument, false, llegirParametre("accessTokenJWT"));
			
	      if (!doWork) {
	        return false;
	      }
			XComponentLoader xCompLoader = UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);

			// Hidden keeps the office window off screen, and ReadOnly opens the file without
			// allowing edits.
			PropertyValue[] loadDesc = new PropertyValue[2];
			loadDesc[0] = new PropertyValue();
			loadDesc[0].Name = "Hidden";
			loadDesc[0].Value = new Boolean(true);
			loadDesc[1] = new PropertyValue();
			loadDesc[1].Name = "ReadOnly";
			loadDesc[1].Value = new Boolean(true);
      if (!doWork) {
        return false;
      }
			// The "_blank" target with search flags 0 opens the document in a new frame.
			loadedComponent[0] = xCompLoader.loadComponentFromURL(absoluteFilePath, "_blank", 0, loadDesc);
			return true;
		}

		private boolean barraProgresPas2(AppletBarProgressWorker barProgress, DadesPlantillaDownload dadesPlantillaDownload, String idDocument, PrinterHeaderFooter printerHeaderFooter, XComponent xComponent)
				throws Exception {
			// Recuperación del pie de página
			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas2");
			if (!doWork) {
				return false;
			}
			String valor = dadesPlantillaDownload.downloadDadesPlantilla("IJU", idDocument, llegirParametre("accessTokenJWT"));
			// Takes the third ###-separated field; for example, "a###b###c" gives "c". Data with
			// fewer than three fields throws here, and the loop's catch handles that document.
			idiomaPlantilla = valor.split("###")[2];
			if (!doWork) {
				return false;
			}
			// Pie de página
			printerHeaderFooter.insertHeaderFooter(xComponent, valor.replace("###", ": "));

			return true;
		}

		/**
		 * Runs the block-mark interpretation before the content marks and only then prints,
		 * checking the stop flag between each step.
		 */
		private boolean barraProgresPas3(AppletBarProgressWorker barProgress, AppletInterpretacio appletInterpretacio, XComponent xComponent) throws Exception {
			// Interpretación de marcas de bloque y de contenido

			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas3");
      if (!doWork) {
        return false;
      }
			appletInterpretacio.interpretacioMarquesBlocAction(idiomaPlantilla, xComponent);
      if (!doWork) {
        return false;
      }
			appletInterpretacio.interpretacioMarquesMB(idiomaPlantilla, xComponent);

      if (!doWork) {
        return false;
      }
			// Imprimir
			XTextDocument aTextDocument = UnoRuntime.queryInterface(XTextDocument.class, xComponent);
			XPrintable xPrintable = UnoRuntime.queryInterface(XPrintable.class, aTextDocument);

			// Uses whichever printer the combo shows; the combo is disabled during the run, so the
			// choice is fixed for the whole list.
			xPrintable.setPrinter(AppletUtils.getPrinterProperties(String.valueOf(comboboxPrinter.getSelectedItem())));
			xPrintable.print(AppletUtils.getPrintingProperties());

			return true;
		}

		/**
		 * Advances the progress window's document count once a document has been sent to print.
		 */
		private boolean barraProgresPas4(AppletBarProgressWorker barProgress) {
			// Fin descarga
			barProgress.mostraMissatgeDocument("appletPrinter.impressio.pas4");
			barProgress.incrementaDocument();
			return true;
		}

		/**
		 * Tries a close first; if that throws, it falls back to dispose. A null component, meaning
		 * the document never loaded, is skipped.
		 */
		private void handleFinally(AppletBarProgressWorker barProgress, XComponent xComponent) {
			if (xComponent != null) {
				try {
					XCloseable xcloseable = UnoRuntime.queryInterface(XCloseable.class, xComponent);
					xcloseable.close(true);
				} catch (Exception e) {
					xComponent.dispose();
				}
			}
		}

	}

	/**
	 * Returns the service names in lookup order, or an empty list when no print service is found.
	 */
	private List<String> listPrinters() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		List<String> availablePrinters = new ArrayList<String>();
		for (PrintService printService : services) {
			availablePrinters.add(printService.getName());
			printService.addPrintServiceAttributeListener(this);
		}
		return availablePrinters;
	}

	@Override
	public void attributeUpdate(PrintServiceAttributeEvent psae) {
		// Only logs the change; the printer list is not refreshed.
		AppletLogger.warn("attributeUpdate(): " + psae.getSource());
	}

	/**
	 * Answers "S" while a print run is active and "N" otherwise.
	 */
	public String isPrinting() {
		return (printing ? "S" : "N");
	}

	@Override
	public void disposing(EventObject event) {
		AppletLogger.warn("Disposing :" + event);
	}

}
