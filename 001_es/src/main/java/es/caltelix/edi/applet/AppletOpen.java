package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;
import cat.gencat.justicia.edi.applet.utils.time.LoadEditorTime;

import com.sun.star.beans.PropertyValue;

import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletMessage;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.httpfiletransfer.client.DocumentDownload;
import es.caltelix.edi.model.RetornDocumentDownload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Obtencio del document a editar
 */
public class AppletOpen {

	/**
	 * Descarrega el document
	 * @param appletControllerRevised Controller principal de l'aplicació en el projecte
	 * @param ap Parametres de l'applet
	 * @param appletMessages Missatges internacionalitzats
	 * @param barProgress Barra de progres
	 * @param isLibreOffice
	 * @throws AppletException
	 */
	public RetornOpenAction openAction(AppletControllerRevised appletControllerRevised, AppletParams ap, Collection<AppletMessage> appletMessages, AppletBarProgressWorker barProgress, boolean isLibreOffice) throws Exception {
		// Downloads or creates the document, opens it in the office frame, and records how long
		// the download and the load take.
		String documentPath = null;
		RetornOpenAction retorn = new RetornOpenAction();
		
		// At least one of idPlantilla, idDocument or nomFitxer must be given.
		if(StringUtils.isBlank(ap.get("idPlantilla"))
			&& StringUtils.isBlank(ap.get("idDocument")) 
			&& StringUtils.isBlank(ap.get("nomFitxer")))
		{
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.id"));
		}
	
		long time = System.currentTimeMillis();
		documentPath = this.getDocument(appletControllerRevised,ap);
		LoadEditorTime.setDownloadTime(System.currentTimeMillis()-time);

		if (StringUtils.isBlank(documentPath)) {
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.download"));
		}
	
		time = System.currentTimeMillis();
		abrirDocUrlLocal(appletControllerRevised,documentPath,ap, barProgress, isLibreOffice);
		AppletUtils.setLoadURLTime(System.currentTimeMillis()-time);

		retorn.setPathDocument(documentPath);
		return retorn;
	}

	public class RetornOpenAction{
		private String pathDocument;

		public String getPathDocument() {
			return pathDocument;
		}

		public void setPathDocument(String pathDocument) {
			this.pathDocument = pathDocument;
		}

	}

	/**
	 * Descarrega el document o en crea un de nou en blanc
	 * @param ac Controller principal de l'aplicació en el projecte
	 * @param ap Parametres de l'applet
	 */
	private String getDocument(AppletControllerRevised ac, AppletParams ap) throws Exception {
		String documentPath = null;
		
		// A new document with no template is created locally from the packaged blank template and
		// is always treated as odt.
		if("S".equals(ap.get("esNou")) && StringUtils.isBlank(ap.get("idPlantilla"))){
			//Document amb nom passat per parametre i en blanc
			this.saveAsBlankTemplate(ap.get("nomFitxer"), ac.getBaseUrl());
			documentPath = ac.getBaseUrl() + ap.get("nomFitxer");
			ap.set("documentFormat", "odt");
						
		} else {
			//Retenim la resposta de l'objecte DocumentDownload que ha obtingut del servidor
			DocumentDownload documentDownload = new DocumentDownload();
			RetornDocumentDownload retorn = documentDownload.downloadServlet(ap, ac, false);
			// The server returns a path relative to the controller's base URL.
			documentPath = ac.getBaseUrl() + retorn.getRetorn();
		}
		return documentPath;
	}

	/**
	 * Obre una URL en la connexio creada
	 * @param appletControllerRevised Controller principal de l'aplicació en el projecte
	 * @param url URL a obrir
	 * @param ap Parametres de l'applet
	 * @param barProgress
	 * @param isLibreOffice
	 * @throws Exception Excepcio de tractament de l'aplicació
	 */
	private void abrirDocUrlLocal(AppletControllerRevised appletControllerRevised, String url, AppletParams ap, AppletBarProgressWorker barProgress, boolean isLibreOffice) throws Exception {
		PropertyValue[] loadProps = null;

		// Si es consulta o PV
		if (ap.get("consultaEdicio").matches("C|PV")){
			loadProps = new PropertyValue[1];

			// Marca de nomes lectura pels documents en consulta.
			loadProps[0] = new PropertyValue();
			loadProps[0].Name = "ReadOnly";
			loadProps[0].Value = new Boolean(true);
		}
		// LIMPIEM FRAME EXISTENTS
		appletControllerRevised.clear();


		//Problema en linux obrint url's
		url = url.replaceAll("[\\\\]", "/");

		if(!isLibreOffice){
			barProgress.canviaText("jprogressbar.pas4");
		}else{
			barProgress.canviaText("jprogressbar.pas4.libreoffice");
		}
		// OBRIM DOCUMENT
		appletControllerRevised.loadFromURL(url, loadProps);
		// With LibreOffice, the system window is taken only after the load.
		if(isLibreOffice){
			appletControllerRevised.aquireSystemWindow();
		}
	}

	
	private void saveAsBlankTemplate(String localSaveAsPath, String baseUrl) throws Exception {
		File fichero = null;
		InputStream is = null;

		// Fitxer desti
		fichero = new File(((baseUrl + localSaveAsPath).replace("file:///", "")));

		// Directori desti
		File directoryPath = new File(baseUrl.replace("file:///", ""));
		// El fitxer desti ha de quedar dins del directori desti
		java.nio.file.Path directoriCanonic = directoryPath.getCanonicalFile().toPath();
		java.nio.file.Path fitxerCanonic = fichero.getCanonicalFile().toPath();
		// Rejects a nomFitxer that would resolve outside the base directory, for example through
		// "..", or that resolves to the directory itself.
		if (!fitxerCanonic.startsWith(directoriCanonic) || fitxerCanonic.equals(directoriCanonic)) {
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.download"));
		}
		// Verifiquem el directori i el creem si cal
		if (!directoryPath.exists()) {

			directoryPath.mkdirs();
		}

		// Any earlier file is replaced, and the blank template always overwrites it.
		if (fichero.exists()) {
			fichero.delete();
		}

		fichero.createNewFile();

		is = this.getClass().getResourceAsStream(AppletConfig.getNomPlantillaEnBlanc());
		try(BufferedInputStream bis = new BufferedInputStream(is);
 			FileOutputStream fos = new FileOutputStream(fichero)){

			byte[] buffer = new byte[4096];

			int length;

			length = -1;

			// Escriu el contingut d'una plantilla en blanc
			while ((length = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(),e);
			throw e;
		} finally {
			// Es tanca el flux d'entrada
			if (is != null) {
				is.close();
			}
		}

	}

}
