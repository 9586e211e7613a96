/*
 * Sends document unlock and lock requests to the backend as JSON POSTs built from the applet's
 * user, module, unit and document-base parameters. Unlocking posts one request per id over a
 * single wrapped client, while locking sends every id in one request. Both shut the client down
 * when done, even on failure.
 */
package es.caltelix.edi.httpfiletransfer.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.BloqueigDocumentsDTO;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DocumentControlBlock extends CommonOperations {

	/**
	 * Each id gets its own POST to pathServidor plus the configured unlock action, and an empty
	 * set sends nothing. A failing request throws out of the loop, so later ids are not unlocked.
	 */
	public void unblockServlet(Set<String> setDocuments, AppletParams ap) throws Exception {
		HttpClient httpClient = null;
		HttpPost postMethod = null;
		HttpEntity httpEntity = null;

		try {
			String uri = ap.get("pathServidor") + AppletConfig.getProperty("edi.applet.actions.desbloquejarDocument");
			// The "timeout" property must parse as an integer, otherwise Integer.valueOf throws
			// before any request is made.
			httpClient = new DefaultHttpClient(
					obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
			httpClient = wrapClient(httpClient);
			for (String id : setDocuments) {
				JSONObject json = new JSONObject();
				json.put("idDocument", id);
				json.put("usuari", ap.get("usuari"));
				json.put("modul", ap.get("modul"));
				json.put("idUnitat", ap.get("idUnitat"));
				json.put("nomDocBase", ap.get("docBase"));
				postMethod = new HttpPost(uri);
				postMethod.addHeader("Content-type", "application/json");
				HttpRequestUtil.addAuthorizationHeader(postMethod, ap);
				httpEntity = new StringEntity(json.toString());
				postMethod.setEntity(httpEntity);
				imprimirRequest(postMethod);
				HttpResponse httpResponse = httpClient.execute(postMethod);
				imprimirResponse(httpResponse);
				// Releasing each response entity frees the connection before the next iteration
				// reuses the same client.
				safeConsumeContent(httpResponse.getEntity());
			}

		} finally {
			safeConsumeContent(httpEntity);
			safeShutdown(httpClient);
		}
	}

	/**
	 * Serialises a BloqueigDocumentsDTO with Jackson and posts it once. Response codes are not
	 * inspected, so only transport or serialisation failures reach the caller.
	 */
	public void blockServlet(Set<String> setDocuments, AppletParams ap) throws Exception {
		HttpClient httpClient = null;

		String url = ap.get("pathServidor") + AppletConfig.getProperty("backend.ediplus.document.lock.endpoint");

		BloqueigDocumentsDTO objectBody = new BloqueigDocumentsDTO();

		objectBody.setNomDocBase(ap.get("docBase"));
		objectBody.setIdUnitat(ap.get("idUnitat"));
		objectBody.setModul(ap.get("modul"));
		objectBody.setUsuari(ap.get("usuari"));
		objectBody.setIdDocuments(new ArrayList<>());
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Accept", "application/json");
		ObjectMapper mapper = new ObjectMapper();

		httpPost.setHeader("Content-type", "application/json");
		HttpRequestUtil.addAuthorizationHeader(httpPost, ap);

		httpClient = new DefaultHttpClient(
				obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
		httpClient = wrapClient(httpClient);
		// One POST carries every id; for ids {a, b} the body holds [a, b].
		for (String id : setDocuments) {
			objectBody.getIdDocuments().add(id);
		}
		try {
			String body = mapper.writeValueAsString(objectBody);
			httpPost.setEntity(new StringEntity(body));
			imprimirRequest(httpPost);
			safeConsumeContent(httpClient.execute(httpPost).getEntity());
		} finally {
			safeShutdown(httpClient);
		}
	}
}
