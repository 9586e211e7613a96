/*
 * Downloads the document of an SSE request into a new file in the system temporary directory and
 * returns that file's name with the HTTP time. downloadServlet opens the output file first, posts
 * a JSON body with the file name and request id, parses the response body as JSON, and after
 * status and return-code checks writes the document bytes carried in that JSON. A 500 is reported
 * from a background task on the controller's executor, as in the signature check. The edit notes
 * header, when present, is decoded into the applet parameters, and esborrarFitxerBloc later
 * removes the temporary file by name.
 */
package cat.gencat.justicia.edi.applet.lite.httpclient;

import cat.gencat.justicia.edi.applet.lite.AppletLiteParams;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.httpfiletransfer.client.CommonOperations;
import es.caltelix.edi.httpfiletransfer.client.UserExperience;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.RetornDocumentDownload;
import es.caltelix.edi.model.dto.DescarregaDocumentSSEDTO;
import es.caltelix.edi.model.dto.RetornObtenirDocumentEdicio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DocumentLiteDownload extends CommonOperations {


	
	/**
	 * Shared with the background 500 report task, which reads them when it runs.
	 */
	private transient AppletLiteParams currentAppletParams;
	private transient String currentError500;

	/**
	 * Esborrem el fitxer temporal usat per a la descàrrega del fitxer en blocs.
	 */
	public void esborrarFitxerBloc(String nomFitxerTemporal) {
		// Looks in the same java.io.tmpdir directory that downloadServlet writes to, so the name
		// it returned deletes that file; a missing file is skipped and the result of delete is
		// ignored.
		File fichero = new File(System.getProperty("java.io.tmpdir"), nomFitxerTemporal);
		if (fichero.exists()) {
			fichero.delete();
		}
	}

	public RetornDocumentDownload downloadServlet (AppletLiteParams ap, AppletControllerRevised ac, String token) throws Exception {

		RetornDocumentDownload retorn = new RetornDocumentDownload();
		HttpPost postMethod = null;
		// The name is the current time in milliseconds plus .odt, e.g. 1234 gives 1234.odt, so two
		// downloads in the same millisecond get the same name and the later one overwrites the
		// earlier.
		String nomFitxerTemporal = System.currentTimeMillis() + ".odt";
		File fichero = new File(System.getProperty("java.io.tmpdir"), nomFitxerTemporal);
		ObjectMapper mapper = new ObjectMapper();

		HttpClient httpClient = null;
		HttpEntity httpEntity = null;

		RetornObtenirDocumentEdicio retornEn  = null;

		// Opening the stream creates or truncates the file before any request is made, so a failed
		// download still leaves an empty file; an unwritable location raises
		// FileNotFoundException, which becomes error.gravarLocal.
		try (FileOutputStream fos = new FileOutputStream(fichero);) {	
			String uri = ap.getPathServidor() + AppletConfig.getProperty("edi.applet.sselite.download.pathServlet");
			postMethod = new HttpPost(uri);
			HttpRequestUtil.addAuthorizationHeader(postMethod, token);
			
			DescarregaDocumentSSEDTO descarregaDTO = new DescarregaDocumentSSEDTO();
			descarregaDTO.setNomFitxer(ap.getNomFitxer());
			descarregaDTO.setIdPeticioSSE(ap.getIdPeticioSSE());			
			postMethod.setEntity(new StringEntity(mapper.writeValueAsString(descarregaDTO)));

			long callTime = System.currentTimeMillis();	
			
			httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));				
			httpClient = wrapClient(httpClient);

			postMethod.setHeader("Content-Type", "application/json");			
			super.imprimirRequest(postMethod);
			
			HttpResponse httpResponse = httpClient.execute(postMethod);

			super.imprimirResponse(httpResponse);

			httpEntity = httpResponse.getEntity();
			// The document content comes from a field of this JSON object, not from the raw
			// response stream, so the whole body is held in memory as a string first.
			retornEn = mapper.readValue(EntityUtils.toString(httpEntity),RetornObtenirDocumentEdicio.class);			

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				currentAppletParams = ap;
				currentError500 = retornEn.getError();
								
				ac.getExecutorService().submit(
					new Runnable() {					
						@Override
						public void run() {
							(new UserExperience()).traceError500Lite(currentAppletParams, currentError500);
						}
					}
				);				
			}
						
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.connection"));
			}

			long httpTime = System.currentTimeMillis() - callTime;
			retorn.setHttpTime(httpTime);

			// 0 = OK, 1 = SSE error, anything else = download error
			int retornEDI = Integer.parseInt(httpResponse.getFirstHeader("ServletEDI-ReturnCode").getValue());
			if( 1 == retornEDI ) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.contactarSSE"));
			}
			if( 0 != retornEDI ) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadErrno1"));
			}     

			// The value is URL-decoded as UTF-8 and stored in the parameters, where the upload
			// later reads it back; when the header is absent the previous value stays.
			if (httpResponse.getFirstHeader("observacionsEdicio") != null
					&& httpResponse.getFirstHeader("observacionsEdicio").getValue() != null) {				
				ap.setObservacionsEdicio(URLDecoder.decode(httpResponse.getFirstHeader("observacionsEdicio").getValue(), "UTF-8"));
			}		
			AppletLogger.warn("observacionsEdicio: " + ap.getObservacionsEdicio());	


			if (!fichero.exists()) {
				File directoryPath = fichero.getParentFile();		
				if (!directoryPath.exists()) {
					directoryPath.mkdirs();
				}			
			}
			// The bytes are written in a single call, and the stream is closed by the
			// try-with-resources before the finally block consumes the entity.
			fos.write(retornEn.getDadesDocumentPeticio());		


		} catch (FileNotFoundException e) {
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.gravarLocal") + "\n" + e.getMessage(), e);
		} catch (SocketTimeoutException e) {
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
		}finally {
			safeConsumeContent(httpEntity);		
		}
 
		// Only the bare file name is returned, so callers must resolve it against java.io.tmpdir,
		// as esborrarFitxerBloc does.
		retorn.setRetorn(nomFitxerTemporal);	
		return retorn;
	}
}
