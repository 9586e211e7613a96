/*
 * Uploads a generated document and each of its copies to a server as multipart HTTP POSTs, then
 * writes any server-assigned id back into the applet state. uploadServletRevised walks the
 * generated document and its getDocumentsPe copies, calling uploadDocument for each while a
 * progress dialog is shown. uploadDocument builds a PujadaDocumentDTO from the document and the
 * AppletParams, serializes it to JSON as the "peticio" part, attaches the file as the "document"
 * part, and sends it. checkResponseCode turns any non-200 status into an AppletException, and only
 * for new documents does updateAppletData parse the body. The same AppletParams instance is passed
 * to every upload of one call, and updateAppletData writes into it.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.exception.EdiPlusI18nBusinessException;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.DadesProcedimentDTO;
import es.caltelix.edi.model.dto.DocumentUploadResponseViewModel;
import es.caltelix.edi.model.dto.PujadaDocumentDTO;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Classe encarregada de pujar al GDO les versions noves de documents o
 * modificacions als
 * documents ja existents.
 * A partir del a partir del path del document a pujar i dels valors dels
 * paràmetres informats en l'applet es construeixen les dades del document que
 * s'enviaran al servidor com a part de la
 * petició HTTP.
 * 
 *
 */
public class DocumentUpload extends CommonOperations {
	
	/*
	 * Constants
	 */
	private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_JSON_UTF_8 = "application/json; charset=UTF-8"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_JSON = "application/json"; //$NON-NLS-1$
	
	/**
	 * Paràmetres de l'applet.
	 */
	private transient AppletParams currentAppletParams;
	/**
	 * Missatge d'error a loggejar
	 */
	private transient String currentError500;
	
	/**
	 * Puja el document generat i les seves còpies, sense marques.
	 * @param appletControllerRevised el GeneratedDocumentList
	 * @param ap els AppletParams
	 * @exception Exception si hi ha algun error
	 */
	public void uploadServletRevised(AppletControllerRevised appletControllerRevised, AppletParams ap) throws Exception {
		// Passes null for idMarques, so the request carries no marks; the dialog, the copy loop
		// and the error handling are those of the three-argument overload.
		uploadServletRevised(appletControllerRevised, ap, null);
		
	}
	
	
	/**
	 * Mètode especialitzat per a poder indicar les marques.
	 * @param appletControllerRevised el GeneratedDocumentList
	 * @param ap els AppletParams
	 * @param idMarques les marques a informar.
	 * @throws Exception Si hi ha algun error.
	 */
	public void uploadServletRevised(AppletControllerRevised appletControllerRevised, AppletParams ap, Set<Long> idMarques) throws Exception {
		
		// This dialog covers the main document; the loop replaces it for each copy and the finally
		// block closes whichever one is current, so one dialog is open at a time and none outlives
		// an exception.
		AppletBarProgressWorker barProgress = new AppletBarProgressWorker("dialog.saveas.title","dialog.saveas.message"); //$NON-NLS-1$ //$NON-NLS-2$
		try{
			// With no generated document nothing is uploaded and the method only closes the
			// dialog.
			if (appletControllerRevised.getGeneratedDocument() != null) {
				
				Document document = appletControllerRevised.getGeneratedDocument();
				
				// The main document is sent first; if it throws, none of its copies is attempted.
				uploadDocument(document, ap, appletControllerRevised, idMarques);
				
				if(document.getDocumentsPe().size() > 0){
				
					int i = 1;
						
					// Copies are sent in list order, each as a separate POST; a failure stops the
					// loop, and copies sent before it are not undone.
					for(Document copiaPE: document.getDocumentsPe()){
						barProgress.tanca();
						// The counter fills the suffix, e.g. with three copies the dialogs read ":
						// (1/3)", ": (2/3)" and ": (3/3)".
						barProgress = new AppletBarProgressWorker("dialog.saveas.title","dialog.saveas.messagePE",": (" + i + "/"+ document.getDocumentsPe().size() +")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

						uploadDocument(copiaPE, ap, appletControllerRevised, idMarques);
							
						i++;
					}
				}
			}

		}
		finally{
			barProgress.tanca();

		}
		
	}

	/**
	 * 
	 * @param document
	 * @param ap
	 * @param ac
	 * @throws Exception
	 * @throws IOException
	 */
	private void uploadDocument(Document document, AppletParams ap, AppletControllerRevised ac, Set<Long> idMarques) throws Exception {
		
		// True when the server is asked to create a new document; it decides later whether the
		// response body is parsed for the new id.
		boolean heCreat = false;
		
		ObjectMapper mapper = new ObjectMapper();
		
		// Add the document.
		PujadaDocumentDTO pujadaDocumentDTO = new PujadaDocumentDTO();
		// An existing document is identified by its id alone, a new one by its file name.
		addDocumentData(document, pujadaDocumentDTO);
		
		pujadaDocumentDTO.setIdUnitat(ap.get("idUnitat")); //$NON-NLS-1$
		pujadaDocumentDTO.setNomDocBase("_"); //$NON-NLS-1$
		pujadaDocumentDTO.setUsuari(ap.get("usuari")); //$NON-NLS-1$
		pujadaDocumentDTO.setModul(ap.get("modul")); //$NON-NLS-1$
		pujadaDocumentDTO.setEsPlantDoc(ap.get("esPlantDoc")); //$NON-NLS-1$
		// Obtindre si hi ha canvi de versió.
		pujadaDocumentDTO.setCanviVersio("S".equals(ap.get("versionat"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		pujadaDocumentDTO.setTipusPropietari(ap.get("tipusPropietari"));

		// Donar d'alta les marques des de l'applet
		pujadaDocumentDTO.setIdMarques(idMarques);
		
		// Valor de l'idioma de la plantilla.
		pujadaDocumentDTO.setCodiIdioma(ap.get("idiomaPlantDoc")); //$NON-NLS-1$
		
		// Optional procedure data parsed from the '#'-separated dadesPropietari parameter.
		addPropietaryData(ap, pujadaDocumentDTO);
		
		// The returned flag mirrors the esNou value written into the DTO: true for "S", false for
		// "N".
		heCreat = addNewOrExistingDocumentURL(document, ap, pujadaDocumentDTO);
	
		// Preparar la petició POST al servelt.
		String url = ap.get("pathServidor") + AppletConfig.getProperty("edi.applet.nougdo.upload.pathServlet"); //$NON-NLS-1$ //$NON-NLS-2$
	
		HttpPost httpPost = null;
		HttpClient httpClient = null;
		// Stays null unless a response arrives, so the finally block only has a body to release
		// when the server answered.
		HttpEntity httpEntity = null;
		
		try {
			httpPost = new HttpPost(url);
			HttpRequestUtil.addAuthorizationHeader(httpPost, ap);
			
			// The DTO is serialized here once, so changes made to it afterwards would not reach
			// the request.
			String body = mapper.writeValueAsString(pujadaDocumentDTO);
			
			// Create request to server and receive response.
			StringBody peticio = new StringBody(body, CONTENT_TYPE_JSON, StandardCharsets.UTF_8);
		    MultipartEntity reqEntity = new MultipartEntity();
		    reqEntity.addPart("peticio", peticio ); //$NON-NLS-1$
		    
		    
			String urlFilePath = document.getDocumentUrl();
			urlFilePath = urlFilePath.replace("file:///", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// getFileEntity checks existence and size before anything is sent, so an empty or
			// oversized file fails without a network call.
			reqEntity.addPart("document", new FileBody(getFileEntity(urlFilePath)) ); //$NON-NLS-1$
		    
		    
		    httpPost.setEntity(reqEntity);
		    
		    // The timeout comes from the timeout.upload property; a non-numeric value throws
		    // NumberFormatException, which the generic catch logs and rethrows.
		    httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout.upload")).intValue())); //$NON-NLS-1$
	        httpClient = wrapClient(httpClient);
	        

	        // Imprimir informació debug.
	        imprimirRequest(httpPost);
	        HttpResponse httpResponse = httpClient.execute(httpPost);
	        imprimirResponse(httpResponse);
	        
	        
			// Si el servidor retorna un error 500, es traça de forma asíncrona.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR){
				// The 500 trace runs on the controller's executor so the upload does not wait for
				// it; the task reads these two fields when it executes, not when it is submitted.
				currentAppletParams = ap;
				currentError500 = getInformacioRequest(httpPost, null);
				
				ac.getExecutorService().submit(new Runnable() {
					@Override
					public void run() {
						new UserExperience().traceError500(currentAppletParams, currentError500);
					}
				});
			}

        	// Runs after the 500 trace is queued, so a 500 is both traced and reported to the user
        	// as an AppletException.
        	checkResponseCode(httpResponse);

        	httpEntity = httpResponse.getEntity();

			// The file name links the server's id back to the matching entry of the generated
			// document.
			updateAppletData(ap, ac, mapper, heCreat, httpEntity, document.getNomFitxer());
	        
		} catch (SocketTimeoutException e) {
			// A timeout is reported with the localized error.timeout message, keeping the original
			// exception as cause.
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e); //$NON-NLS-1$
		} catch (BindException e) {
			// BindException, ConnectException, NoRouteToHostException and PortUnreachableException
			// extend SocketException, so they must be caught before it or their specific messages
			// would never be chosen.
			AppletLogger.error("Signals that an error occurred while attempting to bind a socket to a local address and port. Typically, the port is in use, or the requested local address could not be assigned."); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.BindException"), e); //$NON-NLS-1$
		} catch (ConnectException e) {
			AppletLogger.error("Signals that an error occurred while attempting to connect a socket to a remote address and port. Typically, the connection was refused remotely (e.g., no process is listening on the remote address/port)."); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.ConnectException"), e); //$NON-NLS-1$
		} catch (NoRouteToHostException e) {
			AppletLogger.error("Signals that an error occurred while attempting to connect a socket to a remote address and port. Typically, the remote host cannot be reached because of an intervening firewall, or if an intermediate router is down."); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.NoRouteToHostException"), e); //$NON-NLS-1$
		} catch (PortUnreachableException e) {
			AppletLogger.error("Signals that an ICMP Port Unreachable message has been received on a connected datagram."); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.PortUnreachableException"), e); //$NON-NLS-1$
		} catch (SocketException e) {
			AppletLogger.error("Socket Exception."); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.socketException"), e); //$NON-NLS-1$
		} catch (Exception e) {
			AppletLogger.error("No era l'excepci\u00ef\u00bf\u00bd esperada"); //$NON-NLS-1$
			AppletLogger.error(e.getMessage(), e);
			// Anything not network-related, including the AppletException from getFileEntity or
			// checkResponseCode, is logged here and rethrown unchanged.
			throw e;
		}finally{
			// Releases the response body whether the upload succeeded or failed, so its content is
			// not left unread.
			safeConsumeContent(httpEntity);
			safeShutdown(httpClient);
		}
	}


	private void addDocumentData(Document document, PujadaDocumentDTO pujadaDocumentDTO) {
		// A blank id (null, empty or whitespace) marks a new document, and then only nomFitxer is
		// sent.
		if (StringUtils.isNotBlank(document.getDocumentId())) {
			pujadaDocumentDTO.setIdDocument(document.getDocumentId());
		}else {
			pujadaDocumentDTO.setNomFitxer(document.getNomFitxer());
		}
	}


	private void addPropietaryData(AppletParams ap, PujadaDocumentDTO pujadaDocumentDTO) {
		if (StringUtils.isNotBlank(ap.get("dadesPropietari"))) { //$NON-NLS-1$
			String[] dadesPropietari = ap.get("dadesPropietari").split("#"); //$NON-NLS-1$ //$NON-NLS-2$
		
			// At least five fields are needed and extra ones are ignored, e.g.
			// "123#2020#ABC#ORG#1" gives number "123", year 2020, type "ABC", organ "ORG" and
			// order 1; a non-numeric year or order throws NumberFormatException.
			if(dadesPropietari.length > 4){
				DadesProcedimentDTO dadesProcediment = new DadesProcedimentDTO();
				dadesProcediment.setNumProcediment(dadesPropietari[0]); 
				dadesProcediment.setAnyProcediment(Long.parseLong(dadesPropietari[1])); 
				dadesProcediment.setTipusProcediment(dadesPropietari[2]); 
				dadesProcediment.setOrganProductor(dadesPropietari[3]);
				dadesProcediment.setOrdre(Long.parseLong(dadesPropietari[4])); 
				
				pujadaDocumentDTO.setDadesProcediment(dadesProcediment);
			}else {
				// Fewer than five fields only log a warning, and the upload goes on without
				// procedure data.
				AppletLogger.warn("La informaci\u00ef\u00bf\u00bd del propietari no t\u00ef\u00bf\u00bd el format correcte: "+ ap.get("dadesPropietari")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}


	/**
	 * Obté el fitxer a pujar i en valida l'existència i la mida.
	 * @return el fitxer a pujar
	 * @throws AppletException si el fitxer no existeix o la seva mida no és vàlida
	 */
	private File getFileEntity(String urlFilePath) throws AppletException {
		
		if (StringUtils.isNotBlank(urlFilePath)) {
			
			File file = new File (urlFilePath);
			
			// A directory or a missing path fails with the same message as a blank path.
			if (!file.isFile()) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.notFile")); //$NON-NLS-1$
			}
			// Control de tamany de document.
			if(file.length() < 1) {
				// Zero-length files are refused before the upper limit is checked.
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.upload.fileTamanyCero")); //$NON-NLS-1$
			}
			// 31457280 is 30 × 1024 × 1024 bytes, so a file of exactly that size is accepted and
			// one byte more is refused.
			if(file.length() > 31457280l) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.upload.fileTamany30")); //$NON-NLS-1$
			}
			
			return file;
		} else {
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.notFile")); //$NON-NLS-1$
		}
	}


	/**
	 * @param document
	 * @param ap
	 * @param pujadaDocumentDTO
	 * @return
	 */
	private boolean addNewOrExistingDocumentURL(Document document, AppletParams ap, PujadaDocumentDTO pujadaDocumentDTO) {
		boolean heCreat;
		// Existing documents never send a title; titolDocument is applied only to new documents,
		// and only when it is not blank.
		if (StringUtils.isNotBlank(document.getDocumentId())) {
			// Si el document ja té identificador, és un document ja existent.
			pujadaDocumentDTO.setEsNou("N"); //$NON-NLS-1$
			heCreat = false;

		} else {
			// Si el document no té identificador, és un document nou.
			pujadaDocumentDTO.setEsNou("S"); //$NON-NLS-1$
			heCreat = true;
			
			if (StringUtils.isNotBlank(ap.get("titolDocument"))) { //$NON-NLS-1$
				pujadaDocumentDTO.setTitolDocument(ap.get("titolDocument")); //$NON-NLS-1$
			}
			
		}
		return heCreat;
	}


	/**
	 * @param ap
	 * @param ac
	 * @param mapper
	 * @param heCreat
	 * @param httpEntity
	 * @throws IOException
	 */
	private void updateAppletData(AppletParams ap, AppletControllerRevised ac, ObjectMapper mapper, boolean heCreat, HttpEntity httpEntity, String nomFitxer) throws IOException {
		if (heCreat) {
			
			// Only new documents parse the body, since only they need the id assigned by the
			// server; the entity content is read here.
			DocumentUploadResponseViewModel response = mapper.readValue(EntityUtils.toString(httpEntity), DocumentUploadResponseViewModel.class);

			
			// After creation the applet parameters mark the document as no longer new.
			ap.set("esNou", "N"); //$NON-NLS-1$ //$NON-NLS-2$
			
			if(StringUtils.isNotBlank(response.getIdDoc())){
				// esPlantDoc picks the target: "D" stores the id as idDocument, "P" as
				// idPlantilla, and any other value stores neither; a blank id leaves both
				// unchanged.
				if("D".equals(ap.get("esPlantDoc"))){
					ap.set("idDocument", response.getIdDoc()); //$NON-NLS-1$
				}else if ("P".equals(ap.get("esPlantDoc"))){
					ap.set("idPlantilla", response.getIdDoc()); //$NON-NLS-1$
				}
			}
			
			Document d = ac.getGeneratedDocument();
			
			// The id is recorded on the generated document entry whose name matches, so a copy is
			// looked up by its own file name.
			if(d.hasNom(nomFitxer)){
				d.afegirId(nomFitxer,response.getIdDoc()); 
			}
		}
	}


	private void checkResponseCode(HttpResponse httpResponse) throws AppletException {
		// Any status other than 200 is treated as an error, including other 2xx codes.
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        
	        ObjectMapper mapper = new ObjectMapper();
	        try {
				// The error body is read as JSON into EdiPlusI18nBusinessException, and its code
				// selects the localized message.
				EdiPlusI18nBusinessException error = mapper.readValue(EntityUtils.toString(httpResponse.getEntity()), EdiPlusI18nBusinessException.class);
				
				switch(error.getCode()){
				
					case -9:
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.expedientnoexisteix")); //$NON-NLS-1$
					case -8:
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.documentjaexisteix3")); //$NON-NLS-1$
					case 2:
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.parametres")); //$NON-NLS-1$
					case 3: //Bloqueig de document
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.bloqueig")); //$NON-NLS-1$
					case 4:
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.contactarGDO")); //$NON-NLS-1$
						
					// Code -1 and any unlisted code fall through to the generic save error.
					case -1 :
					default:
						throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.documents")); //$NON-NLS-1$
				}  
				
			} catch (IOException e) {
				// An unreadable or non-JSON error body also ends in the generic save error,
				// without the cause attached.
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.documents")); //$NON-NLS-1$
			}
		
		}
	}


}
