/*
 * Notifies a server-side callback once the applet has stored or edited a document, and asks the
 * server whether saving may go ahead. notificarUploadDocumentum picks one of three paths from the
 * operacioAppletEDI parameter. Each path fills a NotificadorDTO with the callback URL, the cookie
 * and a parameter map, serializes it to JSON with Jackson, and POSTs it to pathServidor plus a
 * suffix read from AppletConfig. ACTION_CALL and validarPreDesar share realitzarConnexio, which
 * treats any non-empty response body as a message to show and a refusal. The two general paths
 * share notificarOperacioDocument, which posts a fixed parameter layout.
 */
package cat.gencat.justicia.edi.applet.callbacks;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.httpfiletransfer.client.CommonOperations;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.NotificadorDTO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implementacion que permite notificar al callback de que el applet ha finalizado satisfactoriamente.
 */
public class NotificadorResultats extends CommonOperations {

	private static final String INTERROGANTE = "?";
	private static final String COMA = ",";
	private static final String AMPERSAN = "&";
	private static final String IGUAL = "=";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_TEXT = "text/plain; charset=UTF-8";
	private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
	/**
	 * Prefix put before each c0-paramN value, so a first id of 123 is sent as string:123.
	 */
	private static final String STRING_VALUE = "string:";
	/**
	 * These are AppletConfig property keys, not URLs; getProperty turns each into the path
	 * appended to pathServidor.
	 */
	private static final String URL_NOTIFICADOR_VALIDAR = "edi.applet.notificador.validarPreDesar";
	private static final String URL_NOTIFICADOR_NOTIFICAR = "edi.applet.notificador.notificar";

	/**
	 * Partiendo de: /jupiter/secDoc/contol/cridarExecucioScriptDirecta.execute
	 * Devuelve: cridarExecucioScriptDirecta
	 */
	private String obtenirScriptName(String urlCallback) {
		// Takes the text after the last slash and keeps what comes before the first dot; with no
		// slash, lastIndexOf gives -1 and the whole string is used.
		return urlCallback.substring(urlCallback.lastIndexOf('/') + 1).split("\\.")[0];
	}

	/**
	 * Partiendo de: /jupiter/secDoc/contol/cridarExecucioScriptDirecta.execute
	 * Devuelve: execute
	 */
	private String obtenirMethodName(String urlCallback) {
		// Same split as obtenirScriptName but takes index 1, so a last segment with no dot throws
		// ArrayIndexOutOfBoundsException.
		return urlCallback.substring(urlCallback.lastIndexOf('/') + 1).split("\\.")[1];
	}

	public void notificarExportacioDocumentum(Object[] idPathList) {
	}

	/**
	 * Used for ALTA_GENERAL; it only logs the list and delegates, so it posts the same request as
	 * edicioDocumentGeneral.
	 */
	private void generacioDocumentGeneral(Object[] idPathList, AppletParams ap) {
		AppletLogger.warn("generacioDocumentGeneral(): " + "idPathList=" + Arrays.toString(idPathList));
		notificarOperacioDocument(ap, idPathList);
	}

	/**
	 * @param idPathList
	 *            : {@code idDocumentum}
	 */
	private void edicioDocumentGeneral(Object[] idPathList, AppletParams ap) {
		// Used for EDITA_GENERAL; it differs from generacioDocumentGeneral only in its log label.
		AppletLogger.warn("edicioDocumentGeneral(): " + "idPathList=" + Arrays.toString(idPathList));
		notificarOperacioDocument(ap, idPathList);
	}

	/**
	 * Posts the fixed parameter set to the notificar endpoint. The method returns nothing, so a
	 * failure reaches the user only through the error dialog in the catch.
	 */
	private void notificarOperacioDocument(AppletParams ap, Object[] idPathList) {
		HttpPost postMethod = null;
		HttpClient httpClient = null;
		HttpEntity httpEntity = null;
		try {
			NotificadorDTO notificadorDTO = new NotificadorDTO();
			notificadorDTO.setUrl(ap.get("urlCallback"));
			notificadorDTO.setCookie(ap.get("cookie"));

			Map<String, String> params = new HashMap<String, String>();
			params.put("callCount", "1");
			params.put("page", "1");
			params.put("httpSessionId", "");
			params.put("scriptSessionId", "");
			// c0-scriptName and c0-methodName are derived from urlCallback; callCount, batchId,
			// page and c0-id are fixed. For example, ".../cridarExecucioScriptDirecta.execute"
			// gives scriptName cridarExecucioScriptDirecta and methodName execute.
			params.put("c0-scriptName", obtenirScriptName(ap.get("urlCallback")));
			params.put("c0-methodName", obtenirMethodName(ap.get("urlCallback")));
			params.put("c0-id", "0");
			// Only the first entry of idPathList is sent. An empty array throws here, and the
			// catch below logs and shows it, so nothing is posted.
			params.put("c0-param0", STRING_VALUE + String.valueOf(idPathList[0]));
			// Both values are concatenated as they stand, so a missing parameter is sent as the
			// text string:null.
			params.put("c0-param1", STRING_VALUE + ap.get("indUrgencia"));
			params.put("c0-param2", STRING_VALUE + ap.get("usuari"));
			params.put("batchId", "1");
			notificadorDTO.setParams(params);

			String endpointUrl = ap.get("pathServidor") + AppletConfig.getProperty(URL_NOTIFICADOR_NOTIFICAR);
			postMethod = new HttpPost(endpointUrl);

			ObjectMapper mapper = new ObjectMapper();
			String body = mapper.writeValueAsString(notificadorDTO);
			postMethod.setEntity(new StringEntity(body, "UTF-8"));

			// A new client is built for each call; the wrapped client replaces it, so the finally
			// block shuts down the wrapped one.
			httpClient = new DefaultHttpClient(obtenirConnectionParams(3000));
			httpClient = wrapClient(httpClient);
			postMethod.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
			// Both headers are added before imprimirRequest, so the request it receives is the one
			// that is sent.
			HttpRequestUtil.addAuthorizationHeader(postMethod, ap);
			super.imprimirRequest(postMethod);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			super.imprimirResponse(httpResponse);
			httpEntity = httpResponse.getEntity();
			// The body is read before the status is checked, so error responses are logged too;
			// reading it consumes the entity.
			AppletLogger.warn("resultat=" + EntityUtils.toString(httpEntity));
			// Any status other than 200, other 2xx codes included, becomes an AppletException
			// whose localized text gets the status code and the modul parameter.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new AppletException(String.format(AppletLocalization.getAppletMessages().getString("error.conexioActionCallBack"),
						httpResponse.getStatusLine().getStatusCode(), ap.get("modul")));
			}
		} catch (Exception e) {
			// Every failure, including a bad urlCallback or a status other than 200, is logged and
			// shown to the user: the module has not been notified.
			AppletLogger.error(e.getMessage(), e);
			// AppletException text is shown as it is; any other exception shows the generic
			// error.crida.std message.
			EDIMessageDialog.showDialog(null, e instanceof AppletException ? e.getMessage()
					: AppletLocalization.getAppletMessages().getString("error.crida.std"),
					AppletLocalization.getAppletMessages().getString("error.title"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
		} finally {
			// Runs even if the request was never built or sent, so httpEntity and httpClient can
			// still be null here.
			safeConsumeContent(httpEntity);
			safeShutdown(httpClient);
		}
	}

	/**
	 * Sends the ACTION_CALL notification: idDocument comes from idPathList, the listed callback
	 * parameters are copied, and the boolean from realitzarConnexio is ignored.
	 */
	private void actionCall(String[] idPathList, AppletParams ap) {
		AppletLogger.info("");
		AppletLogger.info("********************************* actionCall(idPathList, ap) *********************************");
		AppletLogger.warn("idPathList=" + Arrays.toString(idPathList));
		AppletLogger.warn("llamamos al action " + ap.get("urlCallback"));
		// Only whether a cookie is present is logged, never its value.
		AppletLogger.warn("con cookie " + (ap.get("cookie") != null ? "[****]" : null));
		AppletLogger.info("");
		NotificadorDTO notificadorDTO = new NotificadorDTO();
		notificadorDTO.setUrl(ap.get("urlCallback"));
		notificadorDTO.setCookie(ap.get("cookie"));
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder idDocs = new StringBuilder();
		if (idPathList.length > 0) {
			idDocs.append(idPathList[0]);
		}
		// The second entry is trimmed and Base64-encoded as UTF-8 before it is joined with a
		// comma, and Base64 output has no commas. Example: {"123", "a,b"} gives idDocument
		// 123,YSxi.
		if (idPathList.length > 1 && !idPathList[1].trim().isEmpty()) {
			String idAmbNomList = new String(Base64.encodeBase64(StringUtils.trimToEmpty(idPathList[1]).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			idDocs.append(COMA).append(idAmbNomList);
		}
		// The idDocument applet parameter is used only when idPathList yields nothing: an empty
		// array, or an empty first entry with no usable second one.
		if (idDocs.length() > 0) {
			params.put("idDocument", idDocs.toString());
		} else {
			String value = ap.get("idDocument");
			if (value != null) {
				params.put("idDocument", value);
			}
		}
		// Runs after idDocument is set, and afegirCallBackParameters skips that name, so the value
		// chosen above is kept.
		afegirCallBackParameters(ap, params);
		notificadorDTO.setParams(params);

		String endpointUrl = ap.get("pathServidor") + AppletConfig.getProperty(URL_NOTIFICADOR_NOTIFICAR);
		realitzarConnexio(endpointUrl, ap.get("modul"), notificadorDTO, ap);
	}

	private void afegirCallBackParameters(AppletParams ap, Map<String, String> paramsMap) {
		// callbackParameters is a comma-separated list of applet parameter names. Each trimmed
		// name with a non-null value is copied, so "modul, usuari" copies both. A null list makes
		// split throw.
		String[] callBackParametres = ap.get("callbackParameters").split(COMA);
		for (String param : callBackParametres) {
			String paramTrim = param.trim();
			if (!paramTrim.equals("idDocument")) {
				String value = ap.get(paramTrim);
				if (value != null) {
					paramsMap.put(paramTrim, value);
				}
			}
		}
	}

	/**
	 * Only ACTION_CALL, ALTA_GENERAL and EDITA_GENERAL are handled; any other value, or none,
	 * sends nothing.
	 */
	public void notificarUploadDocumentum(String[] idPathList, AppletParams ap) {

		if ("ACTION_CALL".equals(ap.get("operacioAppletEDI"))) {
			actionCall(idPathList, ap);
		} else if ("ALTA_GENERAL".equals(ap.get("operacioAppletEDI"))) {
			generacioDocumentGeneral(idPathList, ap);
		} else if ("EDITA_GENERAL".equals(ap.get("operacioAppletEDI"))) {
			edicioDocumentGeneral(idPathList, ap);
		}

	}

	public void notificarAppletLoaded() {
		AppletLogger.info("");
		AppletLogger.info("********************************* JWT LOADED *********************************");
		AppletLogger.info("");
	}

	public void notificarAppletClosed() {
		AppletLogger.info("");
		AppletLogger.info("********************************* JWT CLOSED *********************************");
		AppletLogger.info("");
	}

	/**
	 * Only logs the error; nothing is sent to the server.
	 */
	public void notificarAppletError(String error) {
		AppletLogger.info("");
		AppletLogger.info("********************************* JWT ERROR *********************************");
		AppletLogger.error("ERROR: " + error);
		AppletLogger.info("");
	}

	/**
	 * Mediante el campo idDocument se comprobar los documentos existentes. Este metodo devuelve "true" si se permite continuar o "false" en
	 * caso contrario.
	 * 
	 * @return {@link Boolean}
	 */
	public boolean validarPreDesar(AppletParams appletParams) {
		String pathServidor = appletParams.get("pathServidor");
		// This parameter becomes the DTO url, while the POST itself goes to pathServidor plus the
		// configured validarPreDesar suffix.
		String url = appletParams.get("validarPreDesar");
		String idDocument = appletParams.get("idDocument");
		String cookie = appletParams.get("cookie");
		String modul = appletParams.get("modul");

		NotificadorDTO notificadorDTO = new NotificadorDTO();
		notificadorDTO.setUrl(url);
		notificadorDTO.setCookie(cookie);
		Map<String, String> params = new HashMap<String, String>();
		// Put even when null, because HashMap accepts null values.
		params.put("idDocument", idDocument);
		afegirCallBackParameters(appletParams, params);
		notificadorDTO.setParams(params);

		String endpointUrl = pathServidor + AppletConfig.getProperty(URL_NOTIFICADOR_VALIDAR);
		return realitzarConnexio(endpointUrl, modul, notificadorDTO, appletParams);
	}

	/**
	 * Envia la peticio i mostra el missatge retornat, si n'hi ha. Retorna false si hi ha missatge o error.
	 */
	private boolean realitzarConnexio(String uri, String modul, NotificadorDTO notificadorDTO, AppletParams ap) {
		AppletLogger.info("");
		AppletLogger.info("********************************* realitzarConnexio(String uri, String cookie, String modul) *********************************");

		// Stays true unless the body is non-empty or an exception is thrown.
		boolean result = true;

		HttpPost postMethod = null;
		HttpClient httpClient = null;
		HttpEntity httpEntity = null;
		try {

			AppletLogger.warn("uri=" + uri);
			postMethod = new HttpPost(uri);

			ObjectMapper mapper = new ObjectMapper();
			String body = mapper.writeValueAsString(notificadorDTO);
			postMethod.setEntity(new StringEntity(body, "UTF-8"));

			httpClient = new DefaultHttpClient(obtenirConnectionParams(3000));

			httpClient = wrapClient(httpClient);
			postMethod.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
			HttpRequestUtil.addAuthorizationHeader(postMethod, ap);
			super.imprimirRequest(postMethod);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			super.imprimirResponse(httpResponse);
			httpEntity = httpResponse.getEntity();
			String missatjeResultat = EntityUtils.toString(httpEntity);
			AppletLogger.warn("missatjeResultat=" + missatjeResultat);
			// The status is checked only inside this branch, so an empty body leaves result true
			// whatever the status code.
			if (missatjeResultat != null && !missatjeResultat.isEmpty()) {
				int infMessagaType = JOptionPane.INFORMATION_MESSAGE;
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						// On 200 the body is read as Base64 of UTF-8 text and decoded for display;
						// if decoding throws, the generic error.applet text is shown instead.
						missatjeResultat = new String(Base64.decodeBase64(missatjeResultat.getBytes()), "UTF-8");
						AppletLogger.warn("missatjeResultat = " + missatjeResultat);
					} catch (Exception ex) {
						AppletLogger.error("Error decodificant missatje. Potser es tracta d'un html?", ex);
						missatjeResultat = AppletLocalization.getAppletMessages().getString("error.applet");
					}
				} else {
					// A non-200 response with a body has that body replaced by the localized
					// connection error, filled with the status code and modul.
					missatjeResultat = String.format(AppletLocalization.getAppletMessages().getString("error.conexioActionCallBack"), httpResponse
							.getStatusLine().getStatusCode(), modul);
					infMessagaType = JOptionPane.ERROR_MESSAGE;
				}
				EDIMessageDialog.showDialog(null, missatjeResultat, AppletLocalization.getAppletMessages().getString("error.title"),
						JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
				// Any message shown means the server objected, so the caller gets false.
				result = false;
			}

		} catch (Exception e) {
			// Network or serialization errors also return false, so validation fails closed, and
			// are shown to the user.
			AppletLogger.error(e.getMessage(), e);
			EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages().getString("error.crida.std"),
					AppletLocalization.getAppletMessages().getString("error.title"), JOptionPane.OK_CANCEL_OPTION,
					EDIMessageDialog.MessageIcon.ERROR);
			result = false;
		} finally {
			safeConsumeContent(httpEntity);
			safeShutdown(httpClient);
		}
		AppletLogger.info("");
		return result;
	}

}
