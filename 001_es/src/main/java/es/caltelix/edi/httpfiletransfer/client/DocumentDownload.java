/*
 * Downloads a document or template from the backend's downloadMP endpoint into a temporary file
 * and records the result for the applet. downloadServlet builds the body with getBodyDocument,
 * picks the temporary name with getNomFitxerTemporal and delegates the transfer to
 * HttpRequestUtil.downloadAndSave. It turns failures into AppletException and, outside block mode,
 * registers the file as the controller's generated document. esborrarFitxerBloc deletes a
 * temporary file by name from the JVM temp directory.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.exception.JusticiaBusinessException;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.RetornDocumentDownload;
import es.caltelix.edi.model.dto.DescarregaDocumentDTO;
import es.caltelix.edi.model.dto.DocumentResponseViewModel;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class DocumentDownload extends CommonOperations {

	private transient AppletParams currentAppletParams;
	private transient String currentError500;
	private ResourceBundle messages = AppletLocalization.getAppletMessages();

	/**
	 * The name is resolved against java.io.tmpdir; a missing file is ignored and the result of
	 * delete is not checked.
	 */
	public void esborrarFitxerBloc(String nomFitxerTemporal) {
		File fichero = new File(System.getProperty("java.io.tmpdir"), nomFitxerTemporal);
		if (fichero.exists())
			fichero.delete();
	}

	private DocumentResponseViewModel restDownloadAndSaveServlet(AppletParams ap, String nomFitxerTemporal)
			throws Exception {
		StringBuilder pathServeiDownload = new StringBuilder(ap.get("pathServidor"))
				.append("/ediplus/document/downloadMP");
		return HttpRequestUtil.downloadAndSave(pathServeiDownload.toString(), getBodyDocument(ap), nomFitxerTemporal,
				ap);
	}

	/**
	 * A new document ("S") being created from a template ("D" with an idPlantilla) is always
	 * requested in mode "C" without versioning. Otherwise the caller's mode and versioning flags
	 * are copied, and numVersio is sent only when versionat is "S".
	 */
	private DescarregaDocumentDTO getBodyDocument(AppletParams ap) {
		DescarregaDocumentDTO doc = new DescarregaDocumentDTO();
		if ("D".equals(ap.get("esPlantDoc")) && "S".equals(ap.get("esNou"))
				&& StringUtils.isNotBlank(ap.get("idPlantilla"))) {
			doc.setConsultaEdicio("C");
			doc.setVersionat("N");
		} else {
			doc.setConsultaEdicio(ap.get("consultaEdicio"));
			doc.setVersionat(ap.get("versionat"));
			if ("S".equals(ap.get("versionat"))) {
				doc.setNumVersio(ap.get("numVersio"));
			}
		}

		doc.setModul(ap.get("modul"));
		doc.setNomDocBase(ap.get("docBase"));
		// idDocument takes precedence over idPlantilla; when both are blank the id stays null.
		String idDocument = null;
		if (StringUtils.isNotBlank(ap.get("idDocument"))) {
			idDocument = ap.get("idDocument");
		} else if (StringUtils.isNotBlank(ap.get("idPlantilla"))) {
			idDocument = ap.get("idPlantilla");
		}
		doc.setIdDocument(idDocument);
		doc.setIdUnitat(ap.get("idUnitat"));
		doc.setUsuari(ap.get("usuari"));
		return doc;
	}

	/**
	 * With isBloc a progress dialog is shown and the file gets a timestamp name. The result
	 * carries the file name the server returned and the elapsed milliseconds of the download call.
	 */
	public RetornDocumentDownload downloadServlet(final AppletParams ap, final AppletControllerRevised ac,
			boolean isBloc) throws ClientProtocolException, IOException, AppletException {

		AppletBarProgressWorker barProgress = null;
		RetornDocumentDownload retorn = new RetornDocumentDownload();

		if (isBloc) {
			barProgress = new AppletBarProgressWorker("dialog.fusion.bloc.title", "dialog.fusion.bloc.message");
		}

		long callTime = System.currentTimeMillis();
		DocumentResponseViewModel document = null;
		try {
			document = restDownloadAndSaveServlet(ap, getNomFitxerTemporal(ap, isBloc));
		} catch (JusticiaBusinessException e) {
			// A 401 from the backend is reported with the localised token-error message; other
			// business errors keep their own message.
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new AppletException(messages.getString("error.token"));
			} else {
				throw new AppletException(e.getMessage());
			}
		} catch (Exception e) {
			throw new AppletException(e.getMessage());
		} finally {
			// The block dialog is closed whether the download succeeded or failed.
			if (isBloc && barProgress != null) {
				barProgress.tanca();
			}
		}
		String nomFitxerTemporal = document.getDoc().getNom();

		if (!Objects.isNull(document)) {
			ap.set("documentFormat", document.getDoc().getTipusFitxer());
			if (!isBloc) {
				Document doc = new Document();
				// Only an existing document ("N") carries an id, found with the same precedence as
				// in the request body.
				if (StringUtils.equals(ap.get("esNou"), "N")) {
					doc.setDocumentId(getBodyDocument(ap).getIdDocument());
				}
				doc.setDocumentUrl(ac.getBaseUrl() + nomFitxerTemporal);
				doc.setDocumentOriginal(true);
				ac.setGeneratedDocument(doc);
			}
		}

		retorn.setRetorn(nomFitxerTemporal);
		retorn.setHttpTime(System.currentTimeMillis() - callTime);
		return retorn;
	}

	/**
	 * Block downloads use the current millisecond count, such as "<millis>.odt", and new documents
	 * use the supplied nomFitxer; every other case passes null.
	 */
	private String getNomFitxerTemporal(AppletParams ap, boolean isBloc) {
		if (isBloc) {
			return System.currentTimeMillis() + ".odt";
		} else if ("S".equals(ap.get("esNou")) && StringUtils.isNotBlank(ap.get("nomFitxer"))) {
			return ap.get("nomFitxer");
		}
		return null;
	}
}
