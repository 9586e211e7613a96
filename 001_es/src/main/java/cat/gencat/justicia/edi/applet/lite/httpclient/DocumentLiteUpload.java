/*
 * Uploads the document the controller has generated, as a multipart POST with the file and a JSON
 * description of the SSE request. uploadServletRevised shows a progress dialog for the whole call
 * and closes it in a finally block, uploading only when a generated document exists.
 * uploadDocument builds a local file path from the document URL and the configured file name,
 * sends it with the edit notes, request id and user code, and maps the HTTP status and the
 * ServletEDI-ReturnCode header to localized exceptions. Unlike the download and signature check,
 * it uses the upload timeout and shuts the client down when done.
 */
package cat.gencat.justicia.edi.applet.lite.httpclient;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.lite.AppletLiteParams;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.client.CommonOperations;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.PujadaDocumentSSEDTO;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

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

public class DocumentLiteUpload extends CommonOperations {
	
	
	private transient AppletLiteParams currentAppletParams;
	private transient String currentError500;

	public void uploadServletRevised(AppletControllerRevised appletControllerRevised, AppletLiteParams ap, String token) throws Exception {
		// Created before the document check so the finally below closes it on every outcome,
		// including an upload exception.
		AppletBarProgressWorker barProgress = new AppletBarProgressWorker("dialog.saveas.title","dialog.saveas.message.lite");
		try {
			// With no generated document nothing is sent and no error is raised; the dialog is
			// simply closed.
			if(appletControllerRevised.getGeneratedDocument() != null) {
				
				Document document = appletControllerRevised.getGeneratedDocument();
				uploadDocument(document, ap, appletControllerRevised, token);
			}

		}finally {
			barProgress.tanca();
		}
	}
	
	
	
	/**
	 * Throws error.saveas.notFile when the built path is blank or is not a regular file, before
	 * any connection is made.
	 */
	private void uploadDocument(Document document, AppletLiteParams ap, AppletControllerRevised ac, String token) throws Exception {
		String urlFilePath;
		
		urlFilePath = document.getDocumentUrl();
		ObjectMapper mapper = new ObjectMapper();
				
		urlFilePath = urlFilePath.replace("file:///", "");
		urlFilePath = urlFilePath + ap.getNomFitxer();
		HttpEntity httpEntity = null;			
		MultipartEntity mpEntity = new MultipartEntity();


		AppletLogger.warn("uploadDocument(): url=" + urlFilePath);
		PujadaDocumentSSEDTO pujadaDTO = new PujadaDocumentSSEDTO();

		if (StringUtils.isNotBlank(urlFilePath)) {
			File file = new File(urlFilePath);
			// isFile is false both for a missing path and for a directory, and both give the same
			// notFile error.
			if (file.isFile()) {
				mpEntity.addPart("document", new FileBody(file, "application/octet-stream"));
			} else {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.notFile"));
			}

			// The document id is only set when it is non-blank, so a blank id leaves the DTO field
			// at its default.
			if (StringUtils.isNotBlank(document.getDocumentId())){
				pujadaDTO.setIdDocument(document.getDocumentId());		
			}
			pujadaDTO.setObservacionsEdicio(ap.getObservacionsEdicio());
			pujadaDTO.setIdPeticioSSE(ap.getIdPeticioSSE());
			pujadaDTO.setUsuari(ap.getCodiUsuari());

			// The JSON request part is encoded with the platform default charset rather than a
			// fixed one.
			mpEntity.addPart("peticio", new StringBody(mapper.writeValueAsString(pujadaDTO), "application/json", Charset.defaultCharset()));				

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(ap.getPathServidor());
			stringBuilder.append(AppletConfig.getProperty("edi.applet.sselite.upload.pathServlet"));
			HttpPost httpPost = null;
			HttpClient httpClient = null;

			try {
				httpPost = new HttpPost(stringBuilder.toString());
				HttpRequestUtil.addAuthorizationHeader(httpPost, token);
				httpPost.setEntity(mpEntity);
				// Uses the timeout.upload property, separate from the timeout used by the download
				// and signature check.
				httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout.upload")).intValue()));
				httpClient = wrapClient(httpClient);
				super.imprimirRequest(httpPost);			

				HttpResponse httpResponse = httpClient.execute(httpPost);				

				super.imprimirResponse(httpResponse);			
							
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					currentAppletParams = ap;
					// The body of a 500 is not parsed here, so the reported text is built from the
					// request through getInformacioRequest instead of a server error field.
					currentError500 = getInformacioRequest(httpPost, null);
									
					ac.getExecutorService().submit(
						new Runnable() {									
							@Override
							public void run() {
								(new UserExperience()).traceError500Lite(currentAppletParams, currentError500);
							}
						}						
					);				
				}				
				
				// Taken before the status check, so the finally block also releases a non-200
				// response.
				httpEntity = httpResponse.getEntity();		

				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.connection"));
				}					

				// 0 = OK, 1 = SSE error, -2 = not implemented, anything else = save error
				int retornEDI = Integer.parseInt(httpResponse.getFirstHeader("ServletEDI-ReturnCode").getValue());		

				if (-2 == retornEDI) {
					throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.noimplementat"));
				}else if(1 == retornEDI) {
					throw new AppletException(AppletLocalization.getAppletMessages().getString("error.contactarSSE"));
				}else if(0 != retornEDI) {
					throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.document")); 
				}

			} catch (SocketTimeoutException  e) {
				AppletLogger.error(e.getMessage(), e);
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
			}finally {
				// The entity is consumed before the client is shut down, and both steps run on
				// success and on every exception.
				safeConsumeContent(httpEntity);
				safeShutdown(httpClient);
			}

		
		} else {
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.notFile"));
		}		
	}	
}
