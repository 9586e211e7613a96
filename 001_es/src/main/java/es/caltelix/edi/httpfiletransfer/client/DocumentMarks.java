/*
 * Fetches a document template's mark tree, optionally filtered and ordered, and resolves mark
 * values for a document, in both cases by posting a JSON RecuperarMarquesDTO to the server and
 * returning the parsed MarquesDocumentResponseViewModel with the elapsed HTTP time. Both public
 * methods take the same path: build the URI from pathServidor plus a configured action, add JSON
 * and authorization headers, serialise the DTO with Jackson, execute through a new wrapped
 * DefaultHttpClient, and map the body. A 500 answer is also traced on the controller's executor
 * through two instance fields shared by both methods. Non-200 answers become an AppletException,
 * and each call shows a progress bar that is closed in its finally block.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.MarquesDocumentResponseViewModel;
import es.caltelix.edi.model.dto.RecuperarMarquesDTO;
import es.caltelix.edi.model.error.ResponseError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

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
 * Class to get and resolve the marks of a document template and create the
 * mark tree.
 *
 */
public class DocumentMarks extends CommonOperations {


    private static final String CONTENT_TYPE = "Content-Type";

    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

    /**
     * Written just before a 500 trace task is submitted and read by that task only when it runs,
     * so the task sees whatever value the field holds at that moment.
     */
    private transient AppletParams currentAppletParams;

    /**
     * Request description for the 500 trace, built by getInformacioRequest and shared with the
     * executor task in the same way as currentAppletParams.
     */
    private transient String currentError500;

    /**
     * True when at least one filter has non-whitespace text: ("abc", null) gives true, while ("",
     * "  ") gives false. It only chooses the progress bar title.
     */
    private boolean isFiltrada(String filtre1, String filtre2) {
        return (StringUtils.isNotBlank(filtre1) || StringUtils.isNotBlank(filtre2));
    }

    /**
     * Result holder that pairs the server's view model with the milliseconds measured around the
     * HTTP call; as an inner class, each instance is tied to its DocumentMarks.
     */
    public class RetornDocumentMarks {

        private MarquesDocumentResponseViewModel retornViewModel;
        private long httpTime;

        public MarquesDocumentResponseViewModel getRetornViewModel() {
                return retornViewModel;
        }

        public void setRetornViewModel(MarquesDocumentResponseViewModel retornViewModel) {
                this.retornViewModel = retornViewModel;
        }

        public long getHttpTime() {
                return httpTime;
        }

        public void setHttpTime(long httpTime) {
                this.httpTime = httpTime;
        }
    }

    /**
     * Requests the mark tree of the template in ap. A SocketTimeoutException becomes an
     * AppletException with the localized timeout message, every non-200 answer throws through
     * checkResponseCode, and any other exception propagates unchanged after the finally block has
     * run.
     */
    public RetornDocumentMarks obtenirArbreMarques(AppletControllerRevised ac, AppletParams ap, String filtreNomMarca, String filtreIdMarca, String ordenacio)
                throws Exception {
        RetornDocumentMarks retorn = new RetornDocumentMarks();
        String title = "applet.marks.title";
        if (isFiltrada(filtreNomMarca, filtreIdMarca)) title = "applet.marks.title2";
        // Created before the try so that the finally block can always close it, whether the call
        // succeeds or fails.
        AppletBarProgressWorker barProgress = new AppletBarProgressWorker(title, "jprogressbar.pas3");
        HttpClient httpClient = null;
        HttpPost postMethod = null;
        HttpEntity httpEntity = null;
        String uri;
        try {
                // Plain string concatenation with no separator added, so any slash between the
                // server path and the action must come from one of the two values.
                uri = ap.get("pathServidor") + AppletConfig.getProperty("edi.applet.actions.recuperarMarcas");
                postMethod = new HttpPost(uri);
                postMethod.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
                HttpRequestUtil.addAuthorizationHeader(postMethod, ap);

                // preparem cos de la request amb el body
                RecuperarMarquesDTO recuperarMarquesDTO = new RecuperarMarquesDTO();
                recuperarMarquesDTO.setIdPlantilla(ap.get("idPlantilla"));
                recuperarMarquesDTO.setIdioma(ap.get("idiomaPlantDoc"));
                recuperarMarquesDTO.setModul(ap.get("modul"));
                recuperarMarquesDTO.setEsPlantDoc("E");

                // Blank filters are not copied, so the DTO keeps its own default for them, while
                // ordenacio is set even when it is null.
                if (StringUtils.isNotBlank(filtreNomMarca)) recuperarMarquesDTO.setFiltreNomMarca(filtreNomMarca);
                if (StringUtils.isNotBlank(filtreIdMarca)) recuperarMarquesDTO.setFiltreIdMarca(filtreIdMarca);
                recuperarMarquesDTO.setOrdenacio(ordenacio);

                ObjectMapper mapper = new ObjectMapper();
                String body = mapper.writeValueAsString(recuperarMarquesDTO);
                // The body is encoded as UTF-8, which matches the charset declared in the
                // Content-Type header.
                postMethod.setEntity(new StringEntity(body, StandardCharsets.UTF_8.displayName()));

                // Timing starts before the client is built, so httpTime also counts client
                // creation and the request and response logging, not only the network exchange.
                long callTime = System.currentTimeMillis();
                // A missing or non-numeric timeout property makes Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
                // The wrapped client replaces the original in the variable, so execute and the
                // shutdown in finally both use the wrapped one.
                httpClient = wrapClient(httpClient);
                super.imprimirRequest(postMethod);
                HttpResponse httpResponse = httpClient.execute(postMethod);
                super.imprimirResponse(httpResponse);
                long httpTime = System.currentTimeMillis() - callTime;

                // A 500 is traced with the request line on the executor, alongside the
                // checkResponseCode call below, which still throws for it.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                	// Both fields must be set before submit, because the Runnable reads them
                	// rather than capturing local values.
                	currentAppletParams = ap;
                	currentError500 = getInformacioRequest(postMethod, null);
                	// Submission returns at once, and the trace runs on the executor thread while
                	// this thread goes on to throw from checkResponseCode.
                	ac.getExecutorService().submit( new Runnable() {
						@Override
						public void run() {
							new UserExperience().traceError500(currentAppletParams, currentError500);
						}
					});
                }
                // Throws for every non-200 status before httpEntity is assigned, so the mapping
                // below runs only for a 200 answer.
                checkResponseCode(httpResponse);

                httpEntity = httpResponse.getEntity();

                // A fresh ObjectMapper with default settings is used, so malformed JSON or an
                // unknown property raises a Jackson exception, which propagates to the caller.
                MarquesDocumentResponseViewModel response = mapper.readValue(
                        EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.displayName()),
                        MarquesDocumentResponseViewModel.class);

                retorn.setRetornViewModel(response);
                retorn.setHttpTime(httpTime);

        }
        catch (SocketTimeoutException e) {
                AppletLogger.error(e.getMessage(), e);
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
        }
        finally {
                // Runs on success and on every exception: the entity is consumed first, then the
                // client is shut down, then the progress bar is closed.
                safeConsumeContent(httpEntity);
                safeShutdown(httpClient);
                barProgress.tanca();
        }

        return retorn;
    }

    /**
     * Body for mark resolution; unlike the tree request it carries idDocument and idUnitat and
     * sets neither the filters, the ordering nor esPlantDoc.
     */
    private RecuperarMarquesDTO getRecuperarMarquesBodyDocument(AppletParams ap){
        RecuperarMarquesDTO recuperarMarquesDTO = new RecuperarMarquesDTO();
        recuperarMarquesDTO.setIdPlantilla(ap.get("idPlantilla"));
        recuperarMarquesDTO.setIdDocument(ap.get("idDocument"));
        recuperarMarquesDTO.setIdioma(ap.get("idiomaPlantDoc"));
        recuperarMarquesDTO.setModul(ap.get("modul"));
		recuperarMarquesDTO.setIdUnitat(ap.get("idUnitat"));		
        return recuperarMarquesDTO;
    }

    /**
     * Resolves mark values for the document in ap, optionally limited to llistaMarquesResolucio,
     * and follows the same request, timing, tracing and cleanup path as obtenirArbreMarques.
     */
    public RetornDocumentMarks recuperarResolucioMarques(AppletControllerRevised ac,
                        AppletParams ap, Set<String> llistaMarquesResolucio) throws Exception {
        RetornDocumentMarks retorn = new RetornDocumentMarks();
        AppletBarProgressWorker barProgress = new AppletBarProgressWorker("dialog.fusion.title",
                "dialog.fusion.message");
        HttpClient httpClient = null;
        HttpPost postMethod = null;
        HttpEntity httpEntity = null;
        String uri;

        try {
                uri = ap.get("pathServidor") + AppletConfig.getProperty("edi.applet.actions.recuperarResolucioMarcas");
                postMethod = new HttpPost(uri);
                postMethod.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
                HttpRequestUtil.addAuthorizationHeader(postMethod, ap);

                RecuperarMarquesDTO recuperarMarquesDTO = getRecuperarMarquesBodyDocument(ap);
                // A null or empty set leaves the list unset, and the copied list follows the set's
                // iteration order.
                if (llistaMarquesResolucio != null && !llistaMarquesResolucio.isEmpty()) {
                    List<String> llistaMarquesParametre = new ArrayList<String>();
                    llistaMarquesParametre.addAll(llistaMarquesResolucio);
                    recuperarMarquesDTO.setLlistaMarquesParametre(llistaMarquesParametre);
                }
                // Both values must be non-empty, and they are split on commas with no trimming or
                // length check. For example, "a,b," and "1" give [a, b] and [1], because
                // String.split drops trailing empty strings, and the two lists are paired only by
                // position.
                if (StringUtils.isNotEmpty(ap.get("codisParam")) && StringUtils.isNotEmpty(ap.get("valorsParam"))) {
                    List<String> codisParamList = Arrays.asList(ap.get("codisParam").split(","));
                    recuperarMarquesDTO.setCodisParam(codisParamList);
                    List<String> valorsParamList = Arrays.asList(ap.get("valorsParam").split(","));
                    recuperarMarquesDTO.setValorsParam(valorsParamList);
                }
                // Split in the same way as the parameter codes, so spaces around the commas stay
                // in the entries.
                if (StringUtils.isNotEmpty(ap.get("destinatarisPE"))) {
                    recuperarMarquesDTO.setDestinatarisPE(Arrays.asList(ap.get("destinatarisPE").split(",")));
                }

                ObjectMapper mapper = new ObjectMapper();
                String body = mapper.writeValueAsString(recuperarMarquesDTO);
                postMethod.setEntity(new StringEntity(body, StandardCharsets.UTF_8.displayName()));

                long callTime = System.currentTimeMillis();
                httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout")).intValue()));
                httpClient = wrapClient(httpClient);
                super.imprimirRequest(postMethod);
                HttpResponse httpResponse = httpClient.execute(postMethod);
                super.imprimirResponse(httpResponse);
                long httpTime = System.currentTimeMillis() - callTime;

                // Same asynchronous 500 trace as in obtenirArbreMarques.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                	currentAppletParams = ap;
                	currentError500 = getInformacioRequest(postMethod, null);
                	ac.getExecutorService().submit( new Runnable() {
						@Override
						public void run() {
							new UserExperience().traceError500(currentAppletParams, currentError500);
						}
					});
                }
                // A non-200 answer with code -5, or with an unreadable body, gets its own message;
                // any other non-200 answer throws the generic connection error.
                checkResponseCodeResolucioMarques(httpResponse);
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.connection"));
                }

                httpEntity = httpResponse.getEntity();

                MarquesDocumentResponseViewModel response = mapper.readValue(
                        EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.displayName()),
                        MarquesDocumentResponseViewModel.class);

                retorn.setRetornViewModel(response);
                retorn.setHttpTime(httpTime);


        }
        catch (SocketTimeoutException e) {
                AppletLogger.error(e.getMessage(), e);
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
        }
        finally {
                // Here the progress bar is closed before the entity and client are released, which
                // is the reverse of the order in obtenirArbreMarques.
                if (barProgress != null) {
                        barProgress.tanca();
                }
                safeConsumeContent(httpEntity);
                safeShutdown(httpClient);
        }

        return retorn;
    }

    /**
     * Reads a non-200 body as a ResponseError and uses only the first error's code. Code -2, -3 or
     * -4 selects downloadMarks.2, .3 or .4, while any other code, or -1 when the error list is
     * empty, selects downloadMarks.1. An unreadable or non-JSON body also gives downloadMarks.1,
     * with the cause attached, so this method throws on every non-200 answer.
     */
    private void checkResponseCode(HttpResponse httpResponse) throws AppletException {
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            int codiRetorn = -1;
            try {
                String response = EntityUtils.toString(httpResponse.getEntity());
                ObjectMapper mapper = new ObjectMapper();
                ResponseError error = mapper.readValue(response, ResponseError.class);

                if (!error.getErrors().isEmpty()) {
                        codiRetorn = error.getErrors().get(0).getCode();
                }

            } catch (IOException e) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadMarks.1"), e);
            }
            if (codiRetorn == -2) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadMarks.2"));
            }
            else if (codiRetorn == -3) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadMarks.3"));
            }
            else if (codiRetorn == -4) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadMarks.4"));
            }
            else {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.downloadMarks.1"));
            }

        }

    }

    /**
     * Parses the body the same way as checkResponseCode, but failures map to the resolveMarks
     * messages; a body that cannot be read or parsed gives resolveMarks.1 with its cause.
     */
    private void checkResponseCodeResolucioMarques(HttpResponse httpResponse) throws AppletException {
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            int codiRetorn = -1;
            try {
                String response = EntityUtils.toString(httpResponse.getEntity());
                ObjectMapper mapper = new ObjectMapper();
                ResponseError error = mapper.readValue(response, ResponseError.class);

                if (!error.getErrors().isEmpty()) {
                        codiRetorn = error.getErrors().get(0).getCode();
                }

            } catch (IOException e) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.resolveMarks.1"), e);
            }
            // Only code -5 gets its own message. With any other code, including the default -1,
            // this method returns and the caller throws the generic error.
            if (codiRetorn == -5) {
                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.resolveMarks.5"));
            }
        }
    }

}
