/*
 * Calls the server for template data and to interpret or preview marks. downloadDadesPlantilla
 * posts form fields through HttpRequestUtil and returns the answer as a string. The three mark
 * methods share one pattern: they build a JSON body from the module, language and mark ids, POST
 * it to pathServidor plus an endpoint read from AppletConfig, reject any status but 200, and map
 * the UTF-8 body to a view model with Jackson. A socket timeout surfaces as Exception
 * "error.timeout", and a bad status surfaces as "error.dadesPlantilla".
 */
package cat.gencat.justicia.edi.applet.operations;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.httpfiletransfer.client.CommonOperations;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.InterpretacioMarquesBlocResponseViewModel;
import es.caltelix.edi.model.InterpretacioMarquesMBResponseViewModel;
import es.caltelix.edi.model.dto.RecuperarInterpretacioMarquesBlocDTO;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Connection parameters, client wrapping, request/response logging and shutdown come from the
 * inherited CommonOperations helpers.
 */
public class DadesPlantillaDownload extends CommonOperations {
    
    /** Path base del servidor */
    private String pathServidor;

    /**
     * pathServidor is the prefix of every URL built here, and endpoint paths are appended to it
     * directly, so a base ending in /app gives /app/ediplus/plantilles/dadesPlantilla.
     */
    public DadesPlantillaDownload(String pathServidor) {
        this.pathServidor = pathServidor;
    }
    
    /**
     * Descarrega les dades de la plantilla.
     * @throws Exception 
     */
    public String downloadDadesPlantilla(String codiModul, String idDocumentum) throws Exception {
        // Makes the same call without a token.
        return downloadDadesPlantilla(codiModul, idDocumentum, null);
    }

    /**
     * Descarrega les dades de la plantilla.
     * @throws Exception 
     */
    public String downloadDadesPlantilla(String codiModul, String idDocumentum, String token) throws Exception {
        
        // Form fields sent to the server: _id carries the document identifier and codiModul
        // carries the module code.
        List <NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("_id", idDocumentum));
        params.add(new BasicNameValuePair("codiModul", codiModul));
        
        // The initial "" is never returned: either postRequest's answer is, or its failure is
        // rethrown as AppletException carrying just the original message.
        String resultat = "";

        try {
            // Sends the document id and module code as form parameters; a null token, as the
            // two-argument overload passes, sends no Authorization header.
            resultat = HttpRequestUtil.postRequest(pathServidor.concat("/ediplus/plantilles/dadesPlantilla"), null, params, token, String.class);
        }catch (Exception e1) {
           throw new AppletException(e1.getMessage());
        }
          
        return resultat;
    }
    
    /**
     * Envia a executar la crida al servei REST per interpretar o previsualitzar marques de tipus MB.
     * @param interpretar true per interpretar, false per previsualitzar
     * @param timeout timeout de la connexió
     * @throws Exception 
     */
    public InterpretacioMarquesMBResponseViewModel interpretarPrevisualitzarTipusMB(boolean interpretar,int timeout, String codiIdioma, String codiModul, Set<String> idMarca, String token) throws Exception {
        HttpPost postMethod = null;
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        InterpretacioMarquesMBResponseViewModel retorn = null;

        try {
            String url;
            // interpretar only picks between two configured endpoints; the body, headers and
            // response type are the same for both.
            if(interpretar){
                url =  pathServidor + AppletConfig.getProperty("backend.ediplus.marques.interpretar.marquesTipusMB");
            }else{
                url =  pathServidor + AppletConfig.getProperty("backend.ediplus.marques.previsualitzar.marquesTipusMB");
            }

            // Jackson writes the mark id Set as a JSON array in the Set's own iteration order, and
            // an empty set sends an empty array.
            RecuperarInterpretacioMarquesBlocDTO objectBody = new RecuperarInterpretacioMarquesBlocDTO();
            objectBody.setCodiModul(codiModul);
            objectBody.setCodiIdioma(codiIdioma);
            objectBody.setIdMarques(idMarca);

            postMethod = new HttpPost(url);
            postMethod.setHeader("Accept", "application/json");
            ObjectMapper mapper = new ObjectMapper();
            postMethod.setHeader("Content-type", "application/json");
            HttpRequestUtil.addAuthorizationHeader(postMethod, token);

            // A new client is built per call with the caller's timeout applied through the
            // connection parameters, and its connections are shut down in the finally block.
            httpClient = new DefaultHttpClient(super.obtenirConnectionParams(timeout));
            // The wrapped client replaces the original in the same variable, so the finally block
            // shuts down the client that was actually used.
            httpClient = wrapClient(httpClient);

            String body = mapper.writeValueAsString(objectBody);
            postMethod.setEntity(new StringEntity(body));
            // The request and the response are handed to the inherited logging helpers on either
            // side of execute.
            super.imprimirRequest(postMethod);
            HttpResponse httpResponse = httpClient.execute(postMethod);
            super.imprimirResponse(httpResponse);

            // The entity is captured before the status check so that the finally block consumes it
            // even when a non-200 answer throws.
            httpEntity = httpResponse.getEntity();
            
            // Any other code, including other 2xx codes, counts as a failure, and the body is not
            // parsed.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("error.dadesPlantilla");
            }
            // A default ObjectMapper fails on JSON properties that the view model lacks, so such a
            // response throws instead of returning.
            retorn = mapper.readValue(EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.displayName()), InterpretacioMarquesMBResponseViewModel.class);

        } catch (SocketTimeoutException e) {
            // Only a socket timeout is translated, and the original timeout exception is not kept.
            // The status exception, JSON errors and other I/O errors leave the method as they were
            // thrown.
            throw new Exception("error.timeout");

        } finally {
            if (httpEntity != null) {
                // Draining the entity releases the connection before the client is shut down.
                httpEntity.consumeContent();
            }
            // httpClient is still null here if the failure came before the client was built.
            safeShutdown(httpClient);
        }
        // retorn is assigned only on the 200 path, because every other path throws.
        return retorn;
    }
    
    /**
     * Envia a executar la crida al servei REST per interpretar marques de tipus Bloc.
     * @param timeout timeout de la connexió
     * @throws Exception 
     */
    public InterpretacioMarquesBlocResponseViewModel interpretarMarcaTipusBloc(int timeout, String codiIdioma, String codiModul, Set<String> idMarca, String token) throws Exception {
        HttpPost postMethod = null;
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        InterpretacioMarquesBlocResponseViewModel retorn = null;

        try {
            // Bloc interpretation has its own configured endpoint and no preview switch;
            // previsualitzarMarcaTipusBloc covers the preview case.
            String url =  pathServidor + AppletConfig.getProperty("backend.ediplus.marques.interpretar.marquesTipusBloc");

            RecuperarInterpretacioMarquesBlocDTO objectBody = new RecuperarInterpretacioMarquesBlocDTO();
            objectBody.setCodiModul(codiModul);
            objectBody.setCodiIdioma(codiIdioma);
            objectBody.setIdMarques(idMarca);

            postMethod = new HttpPost(url);
            postMethod.setHeader("Accept", "application/json");
            ObjectMapper mapper = new ObjectMapper();
            postMethod.setHeader("Content-type", "application/json");
            HttpRequestUtil.addAuthorizationHeader(postMethod, token);

            // As in the MB method, each call builds its own client and shuts it down.
            httpClient = new DefaultHttpClient(super.obtenirConnectionParams(timeout));
            httpClient = wrapClient(httpClient);

            String body = mapper.writeValueAsString(objectBody);
            postMethod.setEntity(new StringEntity(body));
            super.imprimirRequest(postMethod);
            HttpResponse httpResponse = httpClient.execute(postMethod);
            super.imprimirResponse(httpResponse);

            httpEntity = httpResponse.getEntity();
            
            // Same rule as for MB marks: only 200 is accepted, with the same error key.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("error.dadesPlantilla");
            }
            // The answer maps to the Bloc view model, which is the only other difference from the
            // MB method.
            retorn = mapper.readValue(EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.displayName()), InterpretacioMarquesBlocResponseViewModel.class);

        } catch (SocketTimeoutException e) {
            throw new Exception("error.timeout");

        } finally {
            if (httpEntity != null) {
                httpEntity.consumeContent();
            }
            safeShutdown(httpClient);
        }
        return retorn;
    }
    
    /**
     * Envia a executar la crida al servei REST per previsualitzar marques de tipus Bloc.
     * @param timeout timeout de la connexió
     * @throws Exception 
     */
    public InterpretacioMarquesBlocResponseViewModel previsualitzarMarcaTipusBloc(int timeout, String codiIdioma, String codiModul, Set<String> idMarca, String token) throws Exception {
        HttpPost postMethod = null;
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        InterpretacioMarquesBlocResponseViewModel retorn = null;

        try {
            // Same request as interpretarMarcaTipusBloc except for the preview endpoint read here.
            String url =  pathServidor + AppletConfig.getProperty("backend.ediplus.marques.previsualitzar.marquesTipusBloc");

            RecuperarInterpretacioMarquesBlocDTO objectBody = new RecuperarInterpretacioMarquesBlocDTO();
            objectBody.setCodiModul(codiModul);
            objectBody.setCodiIdioma(codiIdioma);
            objectBody.setIdMarques(idMarca);

            postMethod = new HttpPost(url);
            postMethod.setHeader("Accept", "application/json");
            ObjectMapper mapper = new ObjectMapper();
            postMethod.setHeader("Content-type", "application/json");
            HttpRequestUtil.addAuthorizationHeader(postMethod, token);

            httpClient = new DefaultHttpClient(super.obtenirConnectionParams(timeout));
            httpClient = wrapClient(httpClient);

            String body = mapper.writeValueAsString(objectBody);
            postMethod.setEntity(new StringEntity(body));
            super.imprimirRequest(postMethod);
            HttpResponse httpResponse = httpClient.execute(postMethod);
            super.imprimirResponse(httpResponse);

            httpEntity = httpResponse.getEntity();
            
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("error.dadesPlantilla");
            }
            // Preview answers share the Bloc view model with interpretation.
            retorn = mapper.readValue(EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.displayName()), InterpretacioMarquesBlocResponseViewModel.class);

        } catch (SocketTimeoutException e) {
            throw new Exception("error.timeout");

        } finally {
            if (httpEntity != null) {
                httpEntity.consumeContent();
            }
            // Runs on every exit path, including the error-status and timeout throws.
            safeShutdown(httpClient);
        }
        return retorn;
    }
}
