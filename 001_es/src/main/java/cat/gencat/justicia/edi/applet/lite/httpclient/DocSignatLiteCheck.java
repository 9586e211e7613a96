/*
 * Asks the server whether the SSE request named in the applet parameters has been signed, and
 * reports the answer as a boolean plus the time the HTTP call took. checkDocServlet posts a JSON
 * body with the request id to a configured servlet path, with an authorization header and a client
 * whose timeout comes from configuration. It parses the response body as JSON, hands a 500's error
 * text to a background report task, and rejects any other non-200 status. The signed state itself
 * comes from the ServletEDI-ReturnCode response header, not from the body.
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
import es.caltelix.edi.model.dto.ComprovaDocumentSignatSSEDTO;
import es.caltelix.edi.model.dto.RetornComprovarPeticioSignada;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DocSignatLiteCheck extends CommonOperations {

	
	/**
	 * Written just before a 500 report is submitted and read by the background task when it runs;
	 * the task reads the fields at that moment rather than copies taken at submit time.
	 */
	private transient AppletLiteParams currentAppletParams;
	private transient String currentError500;


	/**
	 * The result starts as not signed, so only return code 1 sets it to true; every error path
	 * throws instead of returning.
	 */
	public RetornDocumentCheck checkDocServlet(AppletLiteParams ap, AppletControllerRevised ac,String token) throws Exception {
		RetornDocumentCheck retorn = new RetornDocumentCheck();
		retorn.setRetorn(false);

		HttpPost postMethod = null;
		HttpClient httpClient = null;
		HttpEntity httpEntity = null;

		try {
			// The server base path and the configured servlet path are joined with no separator
			// added, so one of them has to supply the slash.
			String uri = ap.getPathServidor() + AppletConfig.getProperty("edi.applet.sselite.comprovarSignat.pathServlet");
			postMethod = new HttpPost(uri);
			HttpRequestUtil.addAuthorizationHeader(postMethod, token);

			ComprovaDocumentSignatSSEDTO signaDTO = new ComprovaDocumentSignatSSEDTO();
			signaDTO.setIdPeticioSSE(ap.getIdPeticioSSE());
			ObjectMapper mapper = new ObjectMapper();
			postMethod.setEntity(new StringEntity(mapper.writeValueAsString(signaDTO)));
			
			long callTime = System.currentTimeMillis();	
			
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric timeout
			// property, before any request is sent.
			httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));				
			httpClient = wrapClient(httpClient);

			super.imprimirRequest(postMethod);		

			// The JSON content type is set after imprimirRequest has already been called with the
			// request.
			postMethod.setHeader("Content-Type", "application/json");
			HttpResponse httpResponse = httpClient.execute(postMethod);

			super.imprimirResponse(httpResponse);	

			httpEntity = httpResponse.getEntity();		
			RetornComprovarPeticioSignada retornEn = mapper.readValue(EntityUtils.toString(httpEntity), RetornComprovarPeticioSignada.class);			

			// On a 500 the report runs on the controller's executor, so this thread goes on to the
			// non-200 check below and throws error.open.connection.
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

			// The time counts from before the client was built to after the body was read and
			// parsed, so it includes client setup as well as the network call.
			long httpTime = System.currentTimeMillis() - callTime;
			retorn.setHttpTime(httpTime);

			// 0 = not signed, 1 = signed, 2 = SSE error, anything else = check error
			int retornEDI = Integer.parseInt(httpResponse.getFirstHeader("ServletEDI-ReturnCode").getValue());			
			if (0 == retornEDI) {
				retorn.setRetorn(false);
			}else if (2 == retornEDI) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.contactarSSE"));
			}else if (1 == retornEDI) {
				retorn.setRetorn(true);
			}else {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.comprovarSignat"));
			}

		} catch (SocketTimeoutException e) {
			AppletLogger.error(e.getMessage(), e);
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
		}finally {
			// Runs on success and on every exception; httpEntity is still null if the call failed
			// before a response arrived.
			safeConsumeContent(httpEntity);
		}

		return retorn;
	}

	/**
	 * A non-static inner class, so each instance keeps a reference to the DocSignatLiteCheck that
	 * created it.
	 */
	public class RetornDocumentCheck {			
		private boolean retorn;
		private long httpTime;
			
		public boolean getRetorn() {
			return retorn;
		}

		public void setRetorn(boolean retorn) {
			this.retorn = retorn;
		}
		
		public long getHttpTime() {
			return httpTime;
		}

		public void setHttpTime(long httpTime) {
			this.httpTime = httpTime;
		}
	}
	

	
	
}
