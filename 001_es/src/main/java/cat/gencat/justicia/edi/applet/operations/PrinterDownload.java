package cat.gencat.justicia.edi.applet.operations;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import es.caltelix.edi.httpfiletransfer.client.CommonOperations;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.DescarregaDocumentDTO;
import es.caltelix.edi.model.dto.DocumentResponseViewModel;

import java.io.File;

public class PrinterDownload extends CommonOperations {

    /** Path base del servidor */
    private String pathServidor;

    /** Nom del conjunt de document base al qual pertany el document a obtenir. */
    private String docBase;

    /** Identificador de la unitat. */
    private String idUnitat;

    /** Codi d'usuari al sistema. */
    private String codiUsuari;

    /** Mòdul del qual s'obté el document. */
    private String modul;

    public PrinterDownload(String pathServidor, String docBase, String idUnitat, String codiUsuari, String modul) {
        this.pathServidor = pathServidor;
        this.docBase = docBase;
        this.idUnitat = idUnitat;
        this.codiUsuari = codiUsuari;
        this.modul = modul;
    }

    /**
     * Descarrega el document al directori temporal i en retorna la ruta, o null si no existeix.
     * @throws Exception 
     */ 
    public String downloadDocument(int timeout, String idGdo, boolean isBloc, String token) throws Exception {
        AppletLogger.info("----------------- DOWNLOAD DOCUMENT INTERPRETACIO");
        
        String retorn = null;
        
        StringBuilder pathServeiDownload = new StringBuilder(pathServidor).append("/ediplus/document/downloadMP");   
        DescarregaDocumentDTO doc = new DescarregaDocumentDTO();
        // "C" and "N" are fixed request values sent to the download service.
        doc.setConsultaEdicio("C");
        doc.setVersionat("N");
        doc.setModul(modul);
        doc.setNomDocBase(docBase);
        doc.setIdDocument(idGdo);
        doc.setIdUnitat(idUnitat);
        doc.setUsuari(codiUsuari);
        
        //Ruta del document temporal a recuperar (nom)
        String nomFitxer = null;
        //Si es un bloc la extensió sempre es .odt
        if(isBloc){
            // Bloc documents are saved under a millisecond timestamp name with .odt, e.g.
            // 1700000000000.odt; otherwise the name is left null and the file name comes from the
            // response.
            nomFitxer = System.currentTimeMillis() + ".odt";
        }
        DocumentResponseViewModel response  = HttpRequestUtil.downloadAndSave(pathServeiDownload.toString(), doc, nomFitxer, timeout, token);
        // The file is looked up in the JVM temp directory by the name the response reports; if it
        // is not there, null is returned rather than an error.
        File fichero = new File(System.getProperty("java.io.tmpdir"), response.getDoc().getNom());
        //Si el fichero se ha recuperado es que existe
        if(fichero.exists()){
            retorn = fichero.getAbsolutePath();
        }
        return retorn;
    }

}
