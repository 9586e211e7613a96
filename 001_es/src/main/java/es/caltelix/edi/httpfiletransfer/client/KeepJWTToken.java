/*
 * Renews the JWT pair held in the shared AppletParams. It posts the current refresh token as JSON
 * to the server's refresh endpoint. On a 200 reply carrying a non-blank access token, it stores
 * the new access token back into the same params for later requests, and also the new refresh
 * token when one is present.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.AccessRefreshTokenResponse;
import es.caltelix.edi.model.dto.RefreshRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class KeepJWTToken extends CommonOperations {

	public void execute(AppletParams params) throws IOException, AppletException {

		HttpPost postMethod = new HttpPost(
									  params.get("pathServidor")
									+ AppletConfig.getProperty("backend.porplus.refreshJWT"));
		HttpRequestUtil.addAuthorizationHeader(postMethod, params);
		postMethod.addHeader("content-type", "application/json");
		
		RefreshRequest objectBody = new RefreshRequest();
		objectBody.setRefreshToken(params.get("refreshTokenJWT"));

		ObjectMapper mapper = new ObjectMapper();
        String body = mapper.writeValueAsString(objectBody);
 
        postMethod.setEntity(new StringEntity(body));		
        
        // The timeout property must hold an integer; a missing or non-numeric value makes
        // Integer.valueOf throw before any request is sent.
        HttpClient httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
		
		httpClient = wrapClient(httpClient);
		
        super.imprimirRequest(postMethod);
        
		try {
			HttpResponse httpResponse = httpClient.execute(postMethod);

			super.imprimirResponse(httpResponse);

			HttpEntity httpEntity = httpResponse.getEntity();
		
			// The body is parsed before the status is checked, so a reply that is not valid JSON for
			// the DTO throws even on an error status.
			AccessRefreshTokenResponse response = mapper.readValue(EntityUtils.toString(httpEntity), AccessRefreshTokenResponse.class);

			AppletLogger.warn("KeepJWTToken " + httpResponse.getStatusLine().getStatusCode());
		
			// Any status other than 200 returns without changing params or throwing.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		
				if (StringUtils.isNotBlank(response.getAccessToken())) {
				
					params.set("accessTokenJWT", response.getAccessToken());
				
					// A blank refresh token in the reply keeps the previous one in params.
					if (StringUtils.isNotBlank(response.getRefreshToken())) {

						params.set("refreshTokenJWT", response.getRefreshToken());
					
					}
				
				} else {
			
					throw new AppletException(AppletLocalization.getAppletMessages().getString("error.jwt.refresh"));
				
				}
			}
		} finally {
			safeShutdown(httpClient);
		}
	}
}
