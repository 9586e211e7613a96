package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletFileFilter;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.applet.utils.OpenOfficeUtils;
import es.caltelix.edi.httpfiletransfer.client.DocumentUpload;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

public class AppletExport {

	/**
	 * Saves each generated document as the target format next to its source and then uploads.
	 * Documents are copied first so the URL rewrite does not touch the controller's list. Returns
	 * null when there is nothing to export.
	 */
	private Object[] exportDefault(String format, AppletControllerRevised ac, AppletParams ap,
			PropertyValue[] loadPropsHidden, XComponent xComponent, PropertyValue[] storeProps, String urlOriginalDoc)
					throws Exception {

		boolean reloadFirstDoc = false;
		Collection<Document> exportedDocuments = new LinkedList<Document>();

		// With no generated document, the original document is treated as the single one to
		// export.
		if (ac.getGeneratedDocument() == null) {
			Document originalDocument = new Document(urlOriginalDoc);
			ac.setGeneratedDocument(originalDocument);
		}

		// copia dels documents generats
		Iterator<Document> it = ac.getGeneratedDocuments();
		while (it.hasNext()) {
			Document document = it.next();
			exportedDocuments.add(new Document(document));
		}

		int j = 0;
		Iterator<Document> exportedIt = exportedDocuments.iterator();
		while (exportedIt.hasNext()) {
			Document document = exportedIt.next();

			// Saving and uploading the saved document
			String url = document.getDocumentUrl();
			if (StringUtils.isNotBlank(url)) {
				// Hem de modificar el nom original per fer el save
				String saveAsPathUrl = AppletUtils.damePath(url) + "." + format;
				document.setDocumentUrl(saveAsPathUrl);

				// The first document is already open in the office component, and each later one
				// must be loaded hidden before saving. This replaces the open document, so the
				// original is reloaded afterwards.
				if (j > 0) {
					// Recarregar el document si hi ha mes de un
					reloadFirstDoc = true;
					ac.loadFromURL(url, loadPropsHidden);
				}

				// Update new loaded document
				xComponent = ac.getXCurrentComponent();
				OpenOfficeUtils.saveTo(xComponent, saveAsPathUrl, storeProps);
			}
			j++;
		}

		if (reloadFirstDoc) {
			// recarregar el primer document
			ac.loadFromURL(urlOriginalDoc, loadPropsHidden);
		}

		if (!exportedDocuments.isEmpty()) {
			// upload
			DocumentUpload documentUpload = new DocumentUpload();
			documentUpload.uploadServletRevised(ac, ap);
			// The response describes the main generated document, not each exported copy.
			return getResponseArray(ac.getGeneratedDocument());
		}
		return null;

	}

	// Mostra un missatge de confirmacio a l'usuari per si esta d'acord amb que
	// es baixin 'n' fitxers al sistema de fitxers

	private boolean confirmContinue(boolean checkContinue, AppletControllerRevised ac) {

		boolean confirm = true;
		if (checkContinue) {
			// Asks once, after the first file is saved, whether the remaining documents should be
			// written; any answer other than yes stops the loop.
			int numDocuments = AppletUtils.countDocuments(ac.getGeneratedDocument());

			int opcion = EDIMessageDialog.showDialog(new JFrame(),
					AppletLocalization.getAppletMessages().getString("dialog.export.pedocuments.message"),
					StringUtils.replace(
							AppletLocalization.getAppletMessages().getString("dialog.export.pedocuments.title"), "{0}",
							new Integer(numDocuments).toString()),
					JOptionPane.YES_NO_OPTION, EDIMessageDialog.MessageIcon.CONFIRMATION);

			if (opcion != JOptionPane.YES_OPTION) {

				confirm = false;
			}
		}
		return confirm;
	}

	/**
	 * The first document is saved as path.format, and document n as path_n.format, for example
	 * "out_2.odt". Returns true when a document other than the first was loaded, so the original
	 * must be restored.
	 */
	private boolean saveToSistemaFitxers(int numDocument, String url, String saveAsPath, String format,
			AppletControllerRevised ac, PropertyValue[] loadPropsHidden, XComponent xComponent,
			PropertyValue[] storeProps) throws Exception {

		boolean reloadFirstDoc = false;

		String saveAsUrl = null;
		if (numDocument == 0) {
			saveAsUrl = saveAsPath + "." + format;
		} else {
			reloadFirstDoc = true;
			saveAsUrl = saveAsPath + "_" + numDocument + "." + format;
			// Carrega el document de la copia local
			ac.loadFromURL(url, loadPropsHidden);
		}

		xComponent = ac.getXCurrentComponent();
		OpenOfficeUtils.saveTo(xComponent, saveAsUrl, storeProps);

		return reloadFirstDoc;
	}

	private Object[] exportSistemaFitxers(String format, AppletControllerRevised ac, PropertyValue[] loadPropsHidden,
			XComponent xComponent, PropertyValue[] storeProps, String urlOriginalDoc) throws Exception {

		// Si esta activat el check 'Guardar en un sistema de ficheros' es
		// descarrega tots els documents que componen el tram
		boolean reloadFirstDoc = false;

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(AppletLocalization.getAppletMessages().getString("dialog.export.local.title"));
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.addChoosableFileFilter(
				new AppletFileFilter(format, OpenOfficeUtils.getFilterNameDescription(format)));

		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();

			// La URL de sortida, li treiem l'extensio
			String saveAsPathUrl = "file:///" + file.getCanonicalPath().replace('\\', '/');
			String saveAsPath = AppletUtils.damePath(saveAsPathUrl);

			int j = 0;

			if (ac.getGeneratedDocument() == null) {
				Document originalDocument = new Document(urlOriginalDoc);
				ac.setGeneratedDocument(originalDocument);
			}

			reloadFirstDoc = exportSistemaFitxersDocuments(format, ac, loadPropsHidden, xComponent, storeProps,
					reloadFirstDoc, saveAsPath, j);

			if (reloadFirstDoc) {
				// recarregar el primer document
				ac.loadFromURL(urlOriginalDoc, loadPropsHidden);
			}

		} else {
			return null;
		}

		// A non-null empty array tells the caller the save was approved, while null means the
		// dialog was cancelled.
		return new Object[4];
	}

	private boolean exportSistemaFitxersDocuments(String format, AppletControllerRevised ac,
			PropertyValue[] loadPropsHidden, XComponent xComponent, PropertyValue[] storeProps, boolean reloadFirstDoc,
			String saveAsPath, int j) throws Exception {
		boolean confirm;
		// Saving the documents to the file system
		Iterator<Document> it = ac.getGeneratedDocuments();
		while (it.hasNext()) {
			Document document = it.next();
			String url = document.getDocumentUrl();
			if (StringUtils.isNotBlank(url)) {

				reloadFirstDoc = saveToSistemaFitxers(j, url, saveAsPath, format, ac, loadPropsHidden, xComponent,
						storeProps);

				// en el cas de que hi hagi mes d'un doc comprova si s'ha
				// confirmat la descarrega del primer
				boolean checkContinue = j == 0 && it.hasNext();
				confirm = confirmContinue(checkContinue, ac);

				if (!confirm) {
					break;
				}

			}
			j++;
		}
		// This returns only the value from the last saved document, so a break after the first
		// leaves it false.
		return reloadFirstDoc;
	}

	/**
	 * Exporta el document actual al format seleccionat, al sistema de fitxers
	 * o al servidor.
	 * 
	 * @throws Exception
	 */
	public Object[] exportAction(String formatSelected, boolean sistemaFicherosCheckBox,
			AppletControllerRevised ac, AppletParams ap, String urlOriginalDoc) throws Exception {
		AppletLogger.info("=>exportAction");

		// Primer salvem el document actualitzat.
		XComponent xComponent = ac.getXCurrentComponent();
		// The current edits are stored first, so every export starts from the saved state.
		if (xComponent != null) {
			XStorable xStorable = UnoRuntime.queryInterface(XStorable.class,
					ac.getXCurrentComponent());
			xStorable.store();
		}

		// propietats hidden
		PropertyValue[] loadPropsHidden = new PropertyValue[1];
		loadPropsHidden[0] = new PropertyValue();
		loadPropsHidden[0].Name = "Hidden";
		loadPropsHidden[0].Value = new Boolean(true);

		String format = StringUtils.lowerCase(formatSelected);
		PropertyValue[] storeProps = new PropertyValue[2];

		// A l'hora de desar establim dos parametres, el primer es el filtre
		// corresponent al format, el segon la propietat Overwrite, ja que
		// si existeix ja un fitxer amb aquest nom avortaria la seguent
		// operacio.

		try {

			storeProps[0] = OpenOfficeUtils.getFilterNameProperty(format);

			// propietat Overwrite
			storeProps[1] = new PropertyValue();
			// Overwrite avoids a failure when the target file already exists, which can happen on
			// repeated exports.
			storeProps[1].Name = "Overwrite";
			storeProps[1].Value = new Boolean(true);

		} catch (Exception e) {
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.export.format"),
					e);
		}

		// Depenent de si esta seleccionat el check guardar en sistema de
		// ficheros es descarreguen els documents i finalitza
		if (sistemaFicherosCheckBox) {
			return exportSistemaFitxers(format, ac, loadPropsHidden, xComponent, storeProps,
					urlOriginalDoc);
		} else {
			// Altrament s'envien al servidor
			return exportDefault(format, ac, ap, loadPropsHidden, xComponent, storeProps,
					urlOriginalDoc);

		}

	}

	// Construeix els elements documentats associats al document
	private void buildResponseArrayPE(Document document, StringBuffer peDocumentIds, StringBuffer peDocumentPaths) {
		// If there are associated documents to export
		boolean firstDocumentPe = true;
		Iterator<Document> it = document.getDocumentsPe().iterator();
		while (it.hasNext()) {
			Document documentPe = it.next();

			String sdocumentIdPe = documentPe.getDocumentId();
			if (StringUtils.isNotBlank(sdocumentIdPe)) {

				if (firstDocumentPe) {
					// The ids form ",[a|b|c]", PE documents with a blank id left out. The closing
					// bracket is added once the list is opened, and the paths buffer only ever
					// gets "]".
					peDocumentIds.append(",[").append(sdocumentIdPe);
					firstDocumentPe = false;
				} else {
					peDocumentIds.append("|").append(sdocumentIdPe);
				}
			}
		}
		if (!firstDocumentPe) {
			peDocumentIds.append("]");
			peDocumentPaths.append("]");
		}
	}

	private Object[] getResponseArray(Document document) {

		Object[] responseArray = null;
		StringBuffer documentId = new StringBuffer();
		StringBuffer documentPath = new StringBuffer();
		StringBuffer peDocumentIds = new StringBuffer();
		StringBuffer peDocumentPaths = new StringBuffer();

		// If there is a main document to export
		String sdocumentId = document.getDocumentId();
		if (StringUtils.isNotBlank(sdocumentId)) {
			documentId.append(",").append(sdocumentId);
		} else {
			documentId.append(",[]");
			documentPath.append(",[]");
		}

		if (document.getDocumentsPe().size() > 0) {
			buildResponseArrayPE(document, peDocumentIds, peDocumentPaths);
		} else {
			peDocumentIds.append(",[]");
			peDocumentPaths.append(",[]");
		}

		responseArray = new Object[4];
		// Each buffer starts with a leading comma, which substring(1) removes. A blank main id
		// yields "[]".
		responseArray[0] = documentId.length() > 0 ? documentId.substring(1) : ""; // arr[0]:
																					// documentId
		responseArray[1] = documentPath.length() > 0 ? documentPath.substring(1) : ""; // arr[1]:
																						// documentPath
		responseArray[2] = peDocumentIds.length() > 0 ? peDocumentIds.substring(1) : ""; // arr[2]:
																							// documentIdsPE
		responseArray[3] = peDocumentPaths.length() > 0 ? peDocumentPaths.substring(1) : ""; // arr[3]:
																								// documentPathPEs

		return responseArray;
	}

}
