package es.caltelix.edi.httpfiletransfer.utils;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.httpfiletransfer.exception.JusticiaBusinessException;
import es.caltelix.edi.model.dto.DocumentDocResponseViewModel;
import es.caltelix.edi.model.dto.DocumentResponseViewModel;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared HTTP calls to the back end: the Authorization header, POST/GET whose answer is JSON or
 * plain text, and the download of a document into the temporary folder. Every call uses a new
 * client; any status other than 200 is an error.
 */
public final class HttpRequestUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private HttpRequestUtil() {
	}

	/**
	 * Reads accessTokenJWT now, so a token refreshed in the same params is used.
	 */
	public static void addAuthorizationHeader(HttpRequestBase request, AppletParams ap) {
		addAuthorizationHeader(request, ap.get("accessTokenJWT"));
	}

	/**
	 * Adds "Authorization: Bearer token"; a null or blank token adds nothing.
	 */
	public static void addAuthorizationHeader(HttpRequestBase request, String token) {
		if (StringUtils.isNotBlank(token)) {
			request.setHeader("Authorization", "Bearer " + token);
		}
	}

	/**
	 * POSTs body as JSON or, when body is null, params as a form. A null responseClass returns
	 * null, String.class the raw text, any other class the JSON answer read into it. The only
	 * caller that reads the message shows it through a message bundle, so a non-200 answer throws
	 * the key "error.dadesPlantilla" and a read timeout "error.timeout".
	 */
	public static <T> T postRequest(String url, Object body, List<NameValuePair> params, String token,
			Class<T> responseClass) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		if (body != null) {
			httpPost.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
		} else if (params != null) {
			httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		}
		try {
			return executa(httpPost, token, timeout(), responseClass);
		} catch (HttpResponseException e) {
			throw new JusticiaBusinessException(e.getStatusCode(), "error.dadesPlantilla");
		} catch (SocketTimeoutException e) {
			throw new Exception("error.timeout");
		}
	}

	/**
	 * GET with the same answer handling as postRequest; every failure, a non-200 status included,
	 * is an IOException.
	 */
	public static <T> T getRequest(String url, String token, Class<T> responseClass) throws IOException {
		return executa(new HttpGet(url), token, timeout(), responseClass);
	}

	/**
	 * The full editor's download: a non-200 answer throws JusticiaBusinessException with the status
	 * code and reason phrase, which DocumentDownload shows as it is.
	 */
	public static DocumentResponseViewModel downloadAndSave(String url, Object body, String nomFitxer,
			AppletParams ap) throws Exception {
		try {
			return descarrega(url, body, nomFitxer, timeout(), ap.get("accessTokenJWT"));
		} catch (HttpResponseException e) {
			throw new JusticiaBusinessException(e.getStatusCode(), e.getReasonPhrase());
		}
	}

	/**
	 * Bulk printing's download: its caller shows the message through the printer bundle, so a
	 * non-200 answer throws the key "error.descarregaDocument" and a read timeout "error.timeout".
	 */
	public static DocumentResponseViewModel downloadAndSave(String url, Object body, String nomFitxer,
			int timeout, String token) throws Exception {
		try {
			return descarrega(url, body, nomFitxer, timeout, token);
		} catch (HttpResponseException e) {
			throw new JusticiaBusinessException(e.getStatusCode(), "error.descarregaDocument");
		} catch (SocketTimeoutException e) {
			throw new Exception("error.timeout");
		}
	}

	/**
	 * POSTs body as JSON; the answer is a DocumentResponseViewModel whose doc.dades holds the file
	 * in base64. The file is written into java.io.tmpdir under nomFitxer or, when that is null,
	 * under the name the server gives (without any folder part). The returned doc.nom is that
	 * local name and doc.dades is emptied.
	 */
	private static DocumentResponseViewModel descarrega(String url, Object body, String nomFitxer, int timeout,
			String token) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
		DocumentResponseViewModel document = executa(httpPost, token, timeout, DocumentResponseViewModel.class);
		DocumentDocResponseViewModel doc = document.getDoc();
		String nom = nomFitxer != null ? nomFitxer : new File(doc.getNom()).getName();
		Files.write(new File(System.getProperty("java.io.tmpdir"), nom).toPath(),
				Base64.getDecoder().decode(doc.getDades()));
		doc.setNom(nom);
		doc.setDades(null);
		return document;
	}

	private static int timeout() {
		return Integer.parseInt(AppletConfig.getProperty("timeout"));
	}

	/**
	 * Sends the request with connect and read timeouts of timeout ms. A non-200 status throws
	 * HttpResponseException; the body is read as UTF-8.
	 */
	private static <T> T executa(HttpRequestBase request, String token, int timeout, Class<T> responseClass)
			throws IOException {
		addAuthorizationHeader(request, token);
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			if (responseClass == null) {
				return null;
			}
			String text = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (responseClass == String.class) {
				return responseClass.cast(text);
			}
			return MAPPER.readValue(text, responseClass);
		}
	}

}
