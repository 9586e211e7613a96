/*
 * Collects client-side telemetry and sends it to the server: error traces, load timings, a general
 * log entry and a version query. Each reporting method builds a string map with user identifiers,
 * the host and address list from obtenirLaMevaIpV2 and the encoded OS string from
 * obtenirSistemaOperatiu. It wraps that map with a category, message and duration in a LogJWSDTO
 * and posts it through HttpRequestUtil to pathServidor plus a configured endpoint. The full
 * variants read identifiers and token from AppletParams, while the Lite variants read codiUsuari
 * and idPeticioSSE from AppletLiteParams and post with an empty or caller-supplied token. Every
 * reporting method catches all exceptions and only logs them.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.lite.AppletLiteParams;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletConstants;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.CategoriaLogJWS;
import es.caltelix.edi.model.dto.LogJWSDTO;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserExperience extends CommonOperations {
	
	/**
	 * Keys of the parameter map sent inside each LogJWSDTO.
	 */
	private static final String MAQUINA = "maquina";
	private static final String SOFTWARE = "software";
	private static final String OS = "os";
	private static final String COD_IUSUARI = "codiUsuari";
	private static final String ID_PETICIO_SSE = "idPeticioSSE";

	private static final String MODE = "mode";
	
	// PROPERTIES
	private static final String VERSIO_ENDPOINT_PROP = "edi.applet.nougdo.experienciaUsuari.versio";
	/**
	 * Configuration keys whose values are appended to the server path to form each endpoint URL;
	 * full and Lite variants of the same kind share one endpoint.
	 */
	private static final String LOG_ENDPOINT_PROP = "edi.applet.nougdo.experienciaUsuari.log";
	private static final String ERROR_ENDPOINT_PROP = "edi.applet.nougdo.experienciaUsuari.error";
	private static final String TEMPS_ENDPOINT_PROP = "edi.applet.nougdo.experienciaUsuari.temps";

	
    /**
     * Renders the full stack trace as one line by turning each '\n' into a space, though a '\r'
     * from a Windows line separator stays. With encode true the line is URL-encoded as UTF-8, so
     * spaces become '+'; every caller here passes false.
     */
    public static String throwableToString(Throwable e, boolean encode) throws UnsupportedEncodingException {

        StringWriter errors = new StringWriter();

        e.printStackTrace(new PrintWriter(errors));

        String string = String.valueOf(errors).replace("\n", " ");

        if (encode) {

            return URLEncoder.encode(string, "UTF-8");

        }

        return string;
    }
    
    /**
     * Returns os.name, os.version and os.arch joined by '#' and URL-encoded, so each '#' becomes
     * %23 and each space becomes '+'. Any failure returns null, which the callers' isNotBlank
     * checks turn into an omitted os entry.
     */
    private String obtenirSistemaOperatiu() {
    	
    	AppletLogger.warn("obtenirSistemaOperatiu()");
    	
    	try {
    		return
    			  URLEncoder.encode(System.getProperty("os.name") + "#"
    			+ System.getProperty("os.version") + "#"
    			+ System.getProperty("os.arch"), "UTF-8");
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    	
    	return null;
    	
    }
    
    /**
     * Builds a comma-terminated list that starts with the local host name and then adds each
     * resolved address of that name. It skips blank addresses, those beginning with 192.168 or
     * 203.0.113, and any containing ':', which leaves out IPv6 forms. For host pc1 with one kept
     * address, the result is "pc1," followed by that address and a comma. If a lookup fails, the
     * text built so far is returned, possibly empty.
     */
    private String obtenirLaMevaIpV2() {
    	
    	AppletLogger.warn("obtenirLaMevaIpV2()");
    	
    	StringBuilder resultat = new StringBuilder();
    	
    	try {
    		
    		String hostName = InetAddress.getLocalHost().getHostName();
    		
    		resultat.append(hostName + ",");
    		
    		InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
           
    		for (InetAddress inetAddress : inetAddresses) {
            	if (StringUtils.isNotBlank(inetAddress.getHostAddress())
            			&& !inetAddress.getHostAddress().startsWith("192.168")
            			&& !inetAddress.getHostAddress().startsWith("203.0.113")
            			&& !inetAddress.getHostAddress().contains(":") ) {
            			
            		resultat.append(inetAddress.getHostAddress() + ",");
            		
            	}
            }
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    	
    	return String.valueOf(resultat);

    
    }
    
    /**
     * Reports a connection failure for the full client, with the stack trace as the message and a
     * duration of zero. It posts to the error endpoint with the access token from params.
     */
    public void traceConnectionProblem(AppletParams ap, boolean isLibreOffice, Throwable throwable) {
    	
    	AppletLogger.warn("traceConnectionProblem()");
    	
    	try {
    		
    		// A fresh map per call; HashMap accepts null values, so any null identifier is stored
    		// as is.
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", ap.get("usuari"));
    		parametres.put("idUnitat", ap.get("idUnitat"));
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		// An empty host list leaves the maquina key out of the report entirely.
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		// Software is reported as OPENOFFICE whenever isLibreOffice is false.
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TRACE_CONNECTION_PROBLEM, throwableToString(throwable, false), parametres, 0L);
    		
    		String url = ap.get("pathServidor") + AppletConfig.getProperty(ERROR_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    		
    	} catch(Exception e) {
    		// Catches everything, including failures in throwableToString and in the post, so a
    		// telemetry problem never reaches the caller.
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Same report as traceConnectionProblem, but identified by codiUsuari and idPeticioSSE, with
     * its own category, and posted with an empty token string.
     */
    public void traceConnectionProblemLite(AppletLiteParams ap, boolean isLibreOffice, Throwable throwable) {
    	
    	AppletLogger.warn("traceConnectionProblemLite()");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put(COD_IUSUARI, ap.getCodiUsuari());
    		parametres.put(ID_PETICIO_SSE, ap.getIdPeticioSSE());
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TRACE_CONNECTION_PROBLEM_LITE, throwableToString(throwable, false), parametres, 0L);
    		
    		String url = ap.getPathServidor() + AppletConfig.getProperty(ERROR_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, "", null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Sends the given request text itself as the message rather than a stack trace, and adds no
     * software entry.
     */
    public void traceError500(AppletParams ap, String request) {
    	
    	AppletLogger.warn("traceError500()");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", ap.get("usuari"));
    		parametres.put("idUnitat", ap.get("idUnitat"));
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TRACE_ERROR_500, request, parametres, 0L);
    		
    		String url = ap.get("pathServidor") + AppletConfig.getProperty(ERROR_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Lite counterpart of traceError500, with the Lite identifiers and category, posted with an
     * empty token.
     */
    public void traceError500Lite(AppletLiteParams ap, String request) {
    	
    	AppletLogger.warn("traceError500()");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put(COD_IUSUARI, ap.getCodiUsuari());
    		parametres.put(ID_PETICIO_SSE, ap.getIdPeticioSSE());
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TRACE_ERROR_500_LITE, request, parametres, 0L);
    		
    		String url = ap.getPathServidor() + AppletConfig.getProperty(ERROR_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, "", null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Reports a load time for the full client to the timing endpoint and adds consultaEdicio from
     * params as the mode entry.
     */
    public void tempsLoad(AppletParams ap, boolean isLibreOffice, long initTime) {
    	
    	AppletLogger.info("");
    	AppletLogger.info("********************************* tempsLoad() *********************************");
    	AppletLogger.info("");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", ap.get("usuari"));
    		parametres.put("idUnitat", ap.get("idUnitat"));
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		parametres.put(MODE, ap.get("consultaEdicio"));
    		
    		// Elapsed time is taken here, after the host and OS lookups, so it includes their
    		// cost. An initTime captured 1500 ms before this line reports 1500.
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TEMPS_LOAD, "tempsLoad", parametres, System.currentTimeMillis() - initTime);
    		
    		String url = ap.get("pathServidor") + AppletConfig.getProperty(TEMPS_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Same as tempsLoad except for category and message text; the argument order differs, with
     * initTime before isLibreOffice.
     */
    public void tempsLoadEditor(AppletParams ap, long initTime, boolean isLibreOffice) {
    	
    	AppletLogger.info("");
    	AppletLogger.info("********************************* tempsLoadEditor() *********************************");
    	AppletLogger.info("");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", ap.get("usuari"));
    		parametres.put("idUnitat", ap.get("idUnitat"));
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		parametres.put(MODE, ap.get("consultaEdicio"));
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TEMPS_LOAD_EDITOR, "tempsLoadEditor", parametres, System.currentTimeMillis() - initTime);
    		
    		String url = ap.get("pathServidor") + AppletConfig.getProperty(TEMPS_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}

    }
    
    /**
     * Lite timing report. It has no mode entry and posts with the caller's token instead of one
     * read from params.
     */
    public void tempsLoadEditorLite(AppletLiteParams ap, long initTime, boolean isLibreOffice, String token) {
    	
    	AppletLogger.info("");
    	AppletLogger.info("********************************* tempsLoadEditorLite() *********************************");
    	AppletLogger.info("");

    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put(COD_IUSUARI, ap.getCodiUsuari());
    		parametres.put(ID_PETICIO_SSE, ap.getIdPeticioSSE());
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		// Duration is measured as in tempsLoad, at the moment the DTO is built.
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TEMPS_LOAD_EDITOR_LITE, "tempsLoadEditorLite", parametres, System.currentTimeMillis() - initTime);
    		
    		String url = ap.getPathServidor() + AppletConfig.getProperty(TEMPS_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, token, null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Takes a total already computed by the caller, so nothing is measured here. User and unit
     * come from arguments rather than params; only the server path and token come from ap.
     */
    public void tempsBootstrap(AppletParams ap, String usuari, String idUnitat, long totalTime, boolean isLibreOffice) {
    	
    	AppletLogger.info("");
    	AppletLogger.info("********************************* tempsBootstrap() *********************************");
    	AppletLogger.info("");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", usuari);
    		parametres.put("idUnitat", idUnitat);
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TEMPS_BOOTSTRAP, "tempsBootstrap", parametres, totalTime);
    		
    		String url = ap.get("pathServidor") + AppletConfig.getProperty(TEMPS_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }

    /**
     * Builds the URL from the pathServidor argument rather than from ap, which supplies only the
     * access token.
     */
    public void traceBootstrapProblem(String pathServidor, String usuari, String idUnitat, boolean isLibreOffice, Throwable throwable, AppletParams ap) {
    	
    	AppletLogger.warn("traceBootstrapProblem()");
    	
    	try {
    		
    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", usuari);
    		parametres.put("idUnitat", idUnitat);
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.TRACE_BOOTSTRAP_PROBLEM, throwableToString(throwable, false), parametres, 0L);
    		
    		String url = pathServidor + AppletConfig.getProperty(ERROR_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, ap.get("accessTokenJWT"), null);
    	
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
    /**
     * Posts a plain entry with message "log" and zero duration to the log endpoint, using only its
     * arguments.
     */
    public void log(String pathServidor, String usuari, String idUnitat, String token, boolean isLibreOffice) {
    	
    	AppletLogger.warn("log()");
    	
    	try {

    		Map<String,String> parametres = new HashMap<String,String>();
    		
    		parametres.put("usuari", usuari);
    		parametres.put("idUnitat", idUnitat);
    		
    		String ip = obtenirLaMevaIpV2();
    		
    		AppletLogger.warn("-ip=" + ip);
    		
    		if (StringUtils.isNotBlank(ip)) {
    			parametres.put(MAQUINA, ip);
    		}
    		
    		String os = obtenirSistemaOperatiu();
    		
    		if (StringUtils.isNotBlank(os)) {
    			parametres.put(OS, os);
    		}
    		
    		parametres.put(SOFTWARE, isLibreOffice ? AppletConstants.LIBREOFFICE : AppletConstants.OPENOFFICE);
    		
    		LogJWSDTO log = new LogJWSDTO(CategoriaLogJWS.LOG, "log", parametres, 0L);

    		String url = pathServidor + AppletConfig.getProperty(LOG_ENDPOINT_PROP);
    		
    		HttpRequestUtil.postRequest(url, log, null, token, null);
    		
    	} catch(Exception e) {
    		AppletLogger.error(e.getMessage(), e);
    	}
    }
    
	/**
	 * Unlike the reporting methods, this lets IOException reach the caller. It returns the result
	 * of a GET to the version endpoint, requested as a String.
	 */
	public String getEdiVersion(String pathServidor, String token) throws IOException {

		String url = pathServidor + AppletConfig.getProperty(VERSIO_ENDPOINT_PROP);

		return HttpRequestUtil.getRequest(url, token, String.class);

	}

}
