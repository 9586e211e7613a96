/*
 * Shared helpers for the HTTP client classes that call the EDI backend. They set connection
 * timeouts, wrap a client so HTTPS uses TLSv1.2 with the JVM's default trust plus a certificate
 * date check, and log requests and responses. They also read the ServletEDI-* return headers and
 * release entities and connection managers. A subclass creates a DefaultHttpClient with
 * obtenirConnectionParams, passes it through wrapClient, executes and logs, then calls
 * safeConsumeContent and safeShutdown in finally. The static SecureRandom is the only shared
 * state.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import es.caltelix.edi.applet.utils.AppletException;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommonOperations {

	/**
	 * Shared by every call to generarRandom; being a SecureRandom, earlier outputs do not let
	 * later ones be predicted.
	 */
	private static Random random = new SecureRandom();

	/**
	 * Draws 20 characters, each uniformly from 26 lowercase letters and 10 digits, then
	 * upper-cases them, so the result holds only A-Z and 0-9 (36^20 possible values).
	 */
	protected static String generarRandom() {
		char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * The same timeout in milliseconds bounds both connection setup and waiting for socket data;
	 * in HttpClient a value of 0 means wait indefinitely.
	 */
	protected HttpParams obtenirConnectionParams(int timeout) {
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);

		return params;
	}

	/**
	 * Logs the request line and headers of a POST, masking credential headers through valorLog;
	 * the body is never logged.
	 */
	protected void imprimirRequest(HttpPost httpPost) {

		AppletLogger.info("");
		AppletLogger.info("********************************* Request BE *********************************");
		AppletLogger.info("URI: " + httpPost.getRequestLine().getUri());
		AppletLogger.info("METHOD: " + httpPost.getRequestLine().getMethod());

		String headers = "";

		for (Header header : httpPost.getAllHeaders()) {
			// Every header is followed by ", ", so the logged list ends with a trailing separator;
			// an empty header set logs an empty string. The credentials (token, cookies) are masked.
			headers += header.getName() + " : " + valorLog(header) + ", ";
		}

		AppletLogger.info("HEADERS: " + headers);
		AppletLogger.info("");

	}

	protected void imprimirRequest(HttpGet httpGet) {

		AppletLogger.info("");
		AppletLogger.info("********************************* Request BE *********************************");
		AppletLogger.info("URI: " + httpGet.getRequestLine().getUri());
		AppletLogger.info("METHOD: " + httpGet.getRequestLine().getMethod());

		String headers = "";

		for (Header header : httpGet.getAllHeaders()) {
			headers += header.getName() + " : " + valorLog(header) + ", ";
		}

		AppletLogger.info("HEADERS: " + headers);
		AppletLogger.info("");

	}

	/**
	 * The name comparison ignores case, so "authorization" or "COOKIE" are masked as well; any
	 * other header value is logged as sent.
	 */
	private static String valorLog(Header header) {
		return "Authorization".equalsIgnoreCase(header.getName()) || "Cookie".equalsIgnoreCase(header.getName()) ? "****" : header.getValue();
	}

	/**
	 * Logs the status code and response headers without reading the entity, so the caller can
	 * still read or consume it afterwards.
	 */
	protected void imprimirResponse(HttpResponse httpResponse) throws AppletException {

		AppletLogger.info("");
		AppletLogger.info("********************************* Response BE *********************************");
		AppletLogger.info("CODE: " + httpResponse.getStatusLine().getStatusCode());

		String headers = "";

		for (Header header : httpResponse.getAllHeaders()) {
			headers += header.getName() + " : " + header.getValue() + ", ";
		}

		AppletLogger.info("HEADERS: " + headers);
		AppletLogger.info("");

	}

	/**
	 * Consuming the remaining content lets the connection be released; a null entity is skipped
	 * and any exception is swallowed, so the method never throws and cannot hide an earlier
	 * exception when run from finally.
	 */
	protected void safeConsumeContent(HttpEntity httpEntity) {
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
			}
		}
	}

	/** Shuts the client's connection manager down, releasing its connections; null is left alone. */
	protected void safeShutdown(HttpClient httpClient) {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * getFirstHeader returns null when ServletEDI-ReturnCode is absent, and that case and a
	 * non-numeric value both land in the catch: "0" gives 0, while a missing header or "abc" gives
	 * -1.
	 */
	protected int getCodiRetorn(HttpResponse httpResponse) {
		try {
			return Integer.parseInt(httpResponse.getFirstHeader("ServletEDI-ReturnCode").getValue());
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Returns the raw ServletEDI-ReturnValues value, or null when the header is absent.
	 */
	protected String getValorRetorn(HttpResponse httpResponse) {
		try {
			return httpResponse.getFirstHeader("ServletEDI-ReturnValues").getValue();
		} catch (Exception ex) {
			return null;
		}
	}
	
	protected String getTipusRetorn(HttpResponse httpResponse) {
		try {
			return httpResponse.getFirstHeader("ServletEDI-ReturnType").getValue();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Builds "URI METHOD PROTOCOL [name=value ...]"; a null list omits the brackets and an empty
	 * list gives "[]". For {a=1} the tail is "[a=1 ]".
	 */
	protected String getInformacioRequest(HttpPost httpPost, List<NameValuePair> list) {
		StringBuilder missatge = new StringBuilder();
		missatge.append(httpPost.getRequestLine().getUri());
		missatge.append(" ");
		missatge.append(httpPost.getRequestLine().getMethod());
		missatge.append(" ");
		missatge.append(httpPost.getRequestLine().getProtocolVersion());
		missatge.append(" ");
		if (list != null) {
			missatge.append("[");
			for (NameValuePair nameValuePair : list) {
				missatge.append(nameValuePair.getName() + "=" + nameValuePair.getValue());
				missatge.append(" ");
			}
			missatge.append("]");
		}
		return missatge.toString();
	}
	
	/**
	 * Returns a new client that shares base's connection manager and params. On that client, https
	 * on port 443 uses a TLSv1.2 context. The scheme is registered in the registry owned by base's
	 * manager, so base sees it too. If building the context fails, the error is logged and base is
	 * returned unchanged, so the caller still gets a usable client.
	 */
	protected static HttpClient wrapClient(HttpClient base) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");

            // Server chains are also validated against the JVM's default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Index 0 is cast to the X509 manager of the default factory, which supplies both the
            // chain check and the accepted issuers below.
            final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

            X509TrustManager tm = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
                	for (X509Certificate xc : xcs) {
                    	xc.checkValidity();
                    }
                }

                // Any expired or not-yet-valid certificate in the chain is rejected before the
                // path and trust check is delegated to the default manager.
                public void checkServerTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
                	
					for (X509Certificate xc : xcs) {
                    	xc.checkValidity();
                    }
					defaultTm.checkServerTrusted(xcs, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };

            X509HostnameVerifier verifier = new BrowserCompatHostnameVerifier();

            // Null key managers mean no client certificate is presented; a null SecureRandom lets
            // JSSE choose its default.
            ctx.init(null, new TrustManager[] {tm}, null);
            SSLSocketFactory ssf = new SSLSocketFactory(ctx);
            ssf.setHostnameVerifier(verifier);

            ClientConnectionManager ccm = base.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Registering under "https" replaces any earlier https entry in this registry and
            // leaves other schemes as they were.
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, base.getParams());

        } catch (Exception ex) {
        	AppletLogger.error(ex.getMessage(), ex);
            return base;
        }
    }
}
