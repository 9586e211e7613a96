/*
 * Pings the server's keep-alive endpoint and keeps the session cookies in AppletParams current.
 * execute first reads JSESSIONID and cookieSSO from the stored cookie string into two fields, then
 * posts the request. It then overwrites those fields with any values from the reply's Set-Cookie
 * headers and rewrites the stored cookie with them. Failures never propagate: a non-200 status
 * shows an error dialog and any exception is only logged.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;

import javax.swing.JOptionPane;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class KeepSessionAlive extends CommonOperations {
	
	private static final String JSESSION_ID = "JSESSIONID";
	private static final String COOKIE_SSO = "cookieSSO";

	/**
	 * Shared between the two private helpers. The parse step must run first, so that a reply
	 * without Set-Cookie still writes the original values back.
	 */
	private String jSessionID;
	private String cookieSSO;
	
	
	public void execute(AppletParams params) {
		
		String cookie = params.get("cookie");
		
		obtenerCookiesOriginales(cookie);
		
		HttpPost postMethod = new HttpPost(params.get("pathServidor") + params.get("ediKeepAlive"));
		HttpRequestUtil.addAuthorizationHeader(postMethod, params);
       
        HttpClient httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
		
		httpClient = wrapClient(httpClient);
		
        super.imprimirRequest(postMethod);
        		
		try {
			HttpResponse httpResponse = httpClient.execute(postMethod);
			
			super.imprimirResponse(httpResponse);
			
			// Runs before the status check, so the cookie string is rewritten even when the reply
			// is not 200.
			reconstruirCookie(httpResponse, params);
			
			HttpEntity httpEntity = httpResponse.getEntity();
			
			String missatjeResultat = EntityUtils.toString(httpEntity);
			
			// Si el codi de retorn de la crida POST no és OK
			AppletLogger.warn("KeepSessionAlive " + missatjeResultat);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				
				EDIMessageDialog.showDialog(null, "Error de conexi\u00f3 mantenint la sessi\u00f3", "", JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.ERROR);
				
			}
		
		} catch (Exception e) {
			AppletLogger.warn("Error KeepSessionAlive");
		} finally {
			safeShutdown(httpClient);
		}

	}
	
	private void obtenerCookiesOriginales(String cookie) {
		
		String[] cookieSplit = cookie.split(";");
		
		String[] cookieKeyValor;
		
		for (String value : cookieSplit) {
			
			// Split at the first '=' only, so a value may hold '=' (Base64 padding) or be empty.
			cookieKeyValor = value.split("=", 2);
			
			// Segments with other names are ignored; if neither name appears, the fields keep
			// whatever they held before.
			if (JSESSION_ID.equalsIgnoreCase(cookieKeyValor[0])) {
				
				jSessionID = cookieKeyValor[1];
				
			} else if (COOKIE_SSO.equalsIgnoreCase(cookieKeyValor[0])) {
				
				cookieSSO = cookieKeyValor[1];
				
			}
		}
	}
	
	private void reconstruirCookie(HttpResponse httpResponse, AppletParams params) {
		
		// Every Set-Cookie header is read (a server sends each cookie in its own), and each of its
		// elements is matched by name without regard to case.
		// The response may not send new cookies; the original values are kept then
		for (Header receivedCookie : httpResponse.getHeaders("Set-Cookie")) {
			
			HeaderElement[] headerElements = receivedCookie.getElements();
			
			for (HeaderElement headerElement : headerElements) {
				
				if (JSESSION_ID.equalsIgnoreCase(headerElement.getName())) {
					
					jSessionID = headerElement.getValue();
					
				} else if (COOKIE_SSO.equalsIgnoreCase(headerElement.getName())) {
					
					cookieSSO = headerElement.getValue();
					
				}
			}
		}
	
		String cookie = params.get("cookie");
		String[] cookieSplit = cookie.split(";");
		
		String[] cookieKeyValor;
		
		StringBuilder sb = new StringBuilder();
		
		// Every segment is written back followed by ';', and only the two tracked names get new
		// values. For example, "a=1;JSESSIONID=old" with a new session id "new" becomes
		// "a=1;JSESSIONID=new;".
		for (String value : cookieSplit) {
			
			cookieKeyValor = value.split("=");
			
			if (JSESSION_ID.equalsIgnoreCase(cookieKeyValor[0])) {
				
				sb.append(cookieKeyValor[0] + "=" + jSessionID);
				
			} else if (COOKIE_SSO.equalsIgnoreCase(cookieKeyValor[0])) {
				sb.append(cookieKeyValor[0] + "=" + cookieSSO);
			} else {
				sb.append(value);
			}
			
			sb.append(";");
		
		}
		
		params.set("cookie", sb.toString());
	}
}
