/*
 * Sends generated documents to official-paper printing, either through the Java print service or
 * by opening a downloaded PDF in Acrobat Reader. printOficialAction1 asks the user for printer,
 * copies and duplex; the three-argument printOficialAction picks a route by the exact os.name
 * value. On "Windows 10" each generated document goes through imprimirDocumentBackEnd into the
 * temp directory and then to obrirPDFenAcrobat; elsewhere the default printer name feeds the
 * six-argument printOficialAction, which refuses while there are unsaved changes. Otherwise
 * printOficial walks the documents, uploadDocument posts each one, and impressioDocumentOpenOffice
 * prints the returned bytes. The barProgress field is replaced for each document and closed in
 * finally blocks, and two fields carry data for a background trace of server 500 responses.
 */
package es.caltelix.edi.httpfiletransfer.client;

import cat.gencat.justicia.edi.applet.AppletBarProgressWorker;
import cat.gencat.justicia.edi.applet.dialog.AppletImpressioDialog;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XPrintable;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.MainEditorJWS;
import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletConfig;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.httpfiletransfer.exception.JusticiaBusinessException;
import es.caltelix.edi.httpfiletransfer.utils.HttpRequestUtil;
import es.caltelix.edi.model.dto.DocumentDocResponseViewModel;
import es.caltelix.edi.model.dto.DocumentResponseViewModel;
import es.caltelix.edi.model.dto.ImprimirPaperOficiDocumentDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Iterator;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.Sides;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Relies on CommonOperations for obtenirConnectionParams, wrapClient, getInformacioRequest,
 * safeConsumeContent and the imprimirRequest/imprimirResponse logging, none of which is defined
 * here.
 */
public class ImprimirPaperOfici  extends CommonOperations{
	

	/**
	 * Message keys passed as the first two constructor arguments of every progress bar this class
	 * creates.
	 */
	public static final String DIALOG_PRINT_PAPEROFICI = "dialog.print.paperOfici";
	public static final String DIALOG_PRINT_PAPEROFICI1 = "dialog.print.paperOfici1";
	/**
	 * Message key reused for three failures: a blank path, a path that is not a regular file, and
	 * a server file name that resolves outside the temp directory.
	 */
	public static final String ERROR_SAVEAS_NOTFILE = "error.saveas.notFile";
	public static final String IMPRESSIO_DOCUMENT_LIBREOFFICE= "impressioDocumentLibreOffice";
	/**
	 * Log prefixes shared by the LibreOffice routine and both obrirPDFenAcrobat overloads.
	 */
	public static final String MSG_NOMBRE_FICHERO = "*> nombre del fichero en document.getDocumentUrl(): ";
	public static final String MSG_PATH_PDF = "Path pdf :: ";
	public static final String MSG_FICHERO_PDF = "Creado fichero pdf :: ";
	public static final String MSG_EXCEPTION = "Exception :: ";
	
	/**
	 * Both fields are written just before the trace task is submitted in uploadDocument; the
	 * Runnable reads them when it runs.
	 */
	private AppletParams currentAppletParams;
	private String currentError500;
	
	/** Barra de progrés de la impressió */
	private AppletBarProgressWorker barProgress = new AppletBarProgressWorker();
	
	/**
	 * Mostra el diàleg d'impressió i, si s'accepta, imprimeix amb les opcions triades.
	 * 
	 * @throws Exception 
	 */
	public void printOficialAction1(AppletControllerRevised appletControllerRevised, AppletParams ap, boolean isLibreOffice) throws Exception{
		// The dialog is modal as used here: its choices are read right after it returns.
		AppletImpressioDialog impressioDialog = AppletImpressioDialog.showImpressioDialog(
				AppletLocalization.getAppletMessages().getString(
						"dialog.impressio.title2"), "0");
		
		// On cancel nothing is printed and no error is raised.
		if (impressioDialog.isAccepted()) {
			String numCopies = impressioDialog.getNumCopies();
			String impressora = impressioDialog
					.getSeleccioImpressora();
			boolean duplex = impressioDialog.isDuplex();
			// numCopies stays a string until impressioDocumentOpenOffice parses it, so a
			// non-numeric value surfaces there as the generic print error.
			printOficialAction(appletControllerRevised, ap, isLibreOffice, impressora, numCopies, duplex);
		}

	}
	/**
	 * Chooses the route without asking the user: download-and-open on Windows 10, default printer
	 * with one duplex copy elsewhere.
	 */
	public void printOficialAction(AppletControllerRevised appletControllerRevised, AppletParams ap, boolean isLibreOffice) throws Exception {

		// The comparison is exact, so any other Windows release string takes the default-printer
		// branch.
		if (System.getProperty("os.name").equals("Windows 10")){
			// Windows 10
			// Fa el print enviant el pdf a Acrobat Reader
			
			Iterator<Document> docus = appletControllerRevised.getGeneratedDocuments();
			
			// This branch has no progress bar and skips the unsaved-changes check done by the
			// six-argument overload.
			while (docus.hasNext()) {
				
				String retorn = "";
				// The saved file's name comes from the server's document-name header, carried back
				// in the returned view model.
				DocumentResponseViewModel responseDW = imprimirDocumentBackEnd(ap, docus.next());
				// obtenim la ruta i obrim el pdf descarregat al directori temporal
				File fichero = new File(System.getProperty("java.io.tmpdir"), responseDW.getDoc().getNom());
				// When the file is missing, retorn stays empty and that empty string is what
				// obrirPDFenAcrobat receives.
				if (fichero.exists()) {
					retorn = fichero.getAbsolutePath();
				}
				obrirPDFenAcrobat(retorn);
			}
			
		}else{
			PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
			String impresora = null;
			// Without a default print service, or a printer-name attribute, impresora stays null and
			// the print ends in the print error.
			for (Attribute attr : defaultPrintService == null ? new Attribute[0] : defaultPrintService.getAttributes().toArray()) {
			    // Only a printer-name attribute is used; if several appear, the last one wins.
			    if ("printer-name".equals(attr.getName())) {
			        impresora = ((PrinterName)attr).getValue();
			    }
			}
			// Other systems: default printer
			printOficialAction(appletControllerRevised, ap, isLibreOffice, impresora, "1", true);	
		}
	}
	/**
	 * Posts the document file plus a JSON description to the paper-ofici endpoint and saves the
	 * returned file into java.io.tmpdir under the server-chosen name. Throws AppletException for a
	 * blank or non-file path, an escaping name or a failed transfer, and JusticiaBusinessException
	 * for any status other than 200.
	 */
	public DocumentResponseViewModel imprimirDocumentBackEnd(
			AppletParams ap, Document doc) throws AppletException, JusticiaBusinessException {
		
		String nomFitxerTemporal = "";
		String tipusFitxerTemporal = "";

        // The three parts are joined with no separator added, so the configured values must carry
        // their own slashes.
        StringBuilder pathBack = new StringBuilder();
        pathBack.append(ap.get("pathServidor"));
        pathBack.append(AppletConfig.getProperty("edi.applet.root.ediplus"));
        pathBack.append(AppletConfig.getProperty("edi.applet.actions.imprimirPaperOfici"));
        AppletLogger.info("ruta paper ofici :" + pathBack.toString());

		HttpPost httpPost = null;
		HttpClient httpClient = null;
		HttpParams httpParams = new BasicHttpParams();
		MultipartEntity mpEntity = new MultipartEntity();
		
		// Everything in the request description comes from applet params except idDocument, which
		// comes from the document.
		ImprimirPaperOficiDocumentDTO dto = new ImprimirPaperOficiDocumentDTO();
		dto.setConsultaEdicio(ap.get("consultaEdicio"));
		dto.setDocBase(ap.get("docBase"));
		dto.setIdDocument(doc.getDocumentId());
		dto.setIdUnitat(ap.get("idUnitat"));
		dto.setModul(ap.get("modul"));
		dto.setNumVersio(ap.get("numVersio"));
		dto.setUsuari(ap.get("usuari"));
		dto.setVersionat(ap.get("versionat"));
		
		 try {

			String urlFilePath = doc.getDocumentUrl();
			 urlFilePath = urlFilePath.replace("file:///", "");//Quitamos el prefijo file:///
	      
			httpPost = new HttpPost(pathBack.toString());
			
			HttpRequestUtil.addAuthorizationHeader(httpPost, ap.get("accessTokenJWT"));
			httpParams.setParameter("request", dto);
			
			AppletLogger.info("urlFilePath paper ofici :" + urlFilePath);

			if (StringUtils.isNotBlank(urlFilePath)) {
				File file = new File(urlFilePath);
				// Reading the whole file makes a missing or unreadable path fail here with an
				// IOException, which the catch below turns into the print error.
				Files.readAllBytes(file.toPath());
				if (!file.isFile()) {
					throw new AppletException(AppletLocalization
							.getAppletMessages().getString(ERROR_SAVEAS_NOTFILE));
				} else {

					mpEntity.addPart("fitxer", new FileBody(file, "application/octet-stream"));
					// The description travels as a JSON part built from dto.toString(), encoded in
					// the platform default charset.
					mpEntity.addPart("request", new StringBody(dto.toString(), "application/json", Charset.defaultCharset()));

					// timeout.upload must be a numeric property; Integer.valueOf throws
					// NumberFormatException otherwise, which the IOException catch does not
					// convert.
					httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout.upload"))));
					httpClient = wrapClient(httpClient);

					httpPost.setEntity(mpEntity);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					AppletLogger.info("httpResponse paper ofici :"
							+ httpResponse.getStatusLine().getStatusCode());
					
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						// Both headers are required; if either is absent, indexing [0] throws
						// ArrayIndexOutOfBoundsException outside the IOException catch.
						nomFitxerTemporal = httpResponse.getHeaders("document-name")[0].getValue();
						tipusFitxerTemporal = httpResponse.getHeaders("document-type")[0].getValue();

						File directoriTemporal = new File(System.getProperty("java.io.tmpdir"));
						File fichero = new File(directoriTemporal, nomFitxerTemporal);
						// A name such as "../x.pdf" resolves above the temp directory and is
						// rejected before anything is written.
						if (!isInsideDirectory(directoriTemporal, fichero)) {
							throw new AppletException(AppletLocalization
									.getAppletMessages().getString(ERROR_SAVEAS_NOTFILE));
						}
						// An existing file is deleted so the download replaces it; otherwise
						// parent folders are created, which matters when the name holds a
						// subfolder such as "sub/a.pdf".
						if(fichero.exists()){
							fichero.delete();
						
						}else
						{
							File directoryPath = fichero.getParentFile();
							if(!directoryPath.exists())
							{
								directoryPath.mkdirs();
								
							}
						}	
						FileOutputStream fos = new FileOutputStream(fichero);
						try
						{
						      int bytesRead = 0;
						      // document-size gives the byte count to copy; for 2500 bytes the
						      // reads 1024, 1024 and 452 bring bytesRead to 2500 and the loop
						      // stops.
						      int totalBytesToRead = Integer.parseInt(httpResponse.getHeaders("document-size")[0].getValue());
						      InputStream is = httpResponse.getEntity().getContent();
						      while (true)
						      {
						        if(bytesRead >= totalBytesToRead){
						        	break;
						        }
						          
								byte[] buffer = new byte[1024];
						        int bufferBytesRead = is.read(buffer);
						        if (bufferBytesRead < 0)
						        {
						          // fi del flux abans de la mida indicada
						          break;
						        }
						        // A zero-length read writes nothing and the loop tries again.
						        if (bufferBytesRead > 0)
						        {
						          fos.write(buffer, 0, bufferBytesRead);
						          bytesRead += bufferBytesRead;
						        }
						      }
						      fos.flush();
						}finally
						{
							// The output file is closed even when reading or writing fails midway.
							fos.close();
						}	
					} else {
						AppletLogger.info("exception paper ofici :"
								+ httpResponse.getStatusLine().getStatusCode()
								+ " "
								+ httpResponse.getStatusLine().getReasonPhrase());
						// The status code and reason phrase travel in the exception for the caller
						// to report.
						throw new JusticiaBusinessException(httpResponse
								.getStatusLine().getStatusCode(), httpResponse
								.getStatusLine().getReasonPhrase());
					}
				}
			} else
				throw new AppletException(AppletLocalization.getAppletMessages()
						.getString(ERROR_SAVEAS_NOTFILE));

		} catch (IOException e) {
			// A failed download or write is reported as the print error.
			e.printStackTrace();
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"), e);
		}
		 
		 // The id is left null; only the server-chosen name and type are returned.
		 DocumentResponseViewModel docRV = new DocumentResponseViewModel();
		 docRV.setDoc(new DocumentDocResponseViewModel(null,nomFitxerTemporal,tipusFitxerTemporal));
		 
		 return docRV;
	}

	/**
	 * Returns true only when the canonical path of file lies strictly under directory;
	 * canonicalisation can throw IOException, which the caller's catch turns into the print error.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		// The trailing separator stops a sibling such as "/tmpx/a" from matching "/tmp".
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	/**
	 * With unsaved changes this only shows the save warning; the dialog's answer is ignored and
	 * nothing is printed.
	 */
	public void printOficialAction(AppletControllerRevised appletControllerRevised, AppletParams ap, boolean isLibreOffice, String impressora, String numCopies, boolean duplex) throws Exception {

		if (appletControllerRevised.verificarCanvisComponents()){
			EDIMessageDialog.showDialog(null, AppletLocalization.getAppletMessages().getString("dialog.print.save.message"), AppletLocalization.getAppletMessages().getString("dialog.print.save.title"), JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.WARNING);
		}else{
			printOficial(appletControllerRevised, ap, impressora, numCopies, duplex);
		}
		
	}
	
	/**
	 * Prints each generated document through the upload-then-print path; when the count is above
	 * one, the first document the iterator yields is skipped and the total shown is one less. For
	 * example, a count of 3 shows "2", skips the first element, and prints the next two as 1 and
	 * 2.
	 */
	private void printOficial(AppletControllerRevised appletControllerRevised, AppletParams ap, String impressora, String numCopies, boolean duplex) throws Exception{
		try {
			Document generatedDocument = appletControllerRevised.getGeneratedDocument();
			if (generatedDocument!=null){
				boolean personals = false;
				int numDocuments = AppletUtils.countDocuments(generatedDocument);
				AppletLogger.info("numDocuments :: "+numDocuments);
				if (numDocuments > 0){
					String totDoc = String.valueOf(numDocuments);
					
				
					if (numDocuments>1)
					{
						personals = true;
						totDoc = String.valueOf(numDocuments-1);
					}
					
					// First bar shows the total in place of {0}; printDocument replaces it before
					// each document.
					barProgress = new AppletBarProgressWorker(DIALOG_PRINT_PAPEROFICI, DIALOG_PRINT_PAPEROFICI1,
							StringUtils.replace(
									AppletLocalization.getAppletMessages().getString("dialog.print.pedocuments.title"), "{0}", totDoc));
					int index = 1;
					Iterator<Document> it = appletControllerRevised.getGeneratedDocuments();
					
					while (it.hasNext()) {
						if (personals) {
							personals = false;
							it.next();
							continue;
						}else {
							index = printDocument(appletControllerRevised, ap, totDoc, index, it, impressora, numCopies, duplex);
						}
						
					}
				}
			}
		} finally {
			// Closes whichever worker is current, including after an exception from a document.
			barProgress.tanca();
		}
	}
	/**
	 * Imprimeix el següent document de l'iterador i retorna l'índex incrementat.
	 */
	private int printDocument(AppletControllerRevised appletControllerRevised, AppletParams ap, String totDoc, int index, Iterator<Document> it, String impressora, String numCopies, boolean duplex) throws Exception {
		// The previous worker is closed before the new one is created, so only one bar is shown at
		// a time.
		barProgress.tanca();
		// Only {0} is replaced by the index and totDoc is appended after, so index 2 of 3 yields
		// the text for 2 followed by "3".
		barProgress = new AppletBarProgressWorker(DIALOG_PRINT_PAPEROFICI, DIALOG_PRINT_PAPEROFICI1,
				StringUtils.replace(AppletLocalization.getAppletMessages().getString("dialog.print.ofidocuments.title"), "{0}", String.valueOf(index))+ totDoc);
		Document document = it.next();
			byte[] in = uploadDocument(document, ap, appletControllerRevised);
			
			// Any failure here, including a bad numCopies value, becomes the generic print error
			// without the original cause.
			try {
				impressioDocumentOpenOffice(in, impressora, numCopies, duplex);
			} catch (Exception e) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
			}
			// The index advances only after a successful print.
			index = index+1;
		return index;
	}

	/**
	 * Envia el document a la impressora triada (la per defecte si no n'hi ha cap), amb les còpies i
	 * el dúplex triats
	 * DocFlavor.BYTE_ARRAY.AUTOSENSE
	 * @param in
	 * @throws Exception 
	 */
	private void impressioDocumentOpenOffice(byte[] in, String impressora, String numCopies, boolean duplex) throws Exception {
		AppletLogger.info("impressioDocumentOpenOffice");
		

	    // AUTOSENSE lets the print service detect the format from the bytes themselves.
	    DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE; // Buscar flavor adecuado
	    Doc myDoc = new SimpleDoc(in, flavor, null);
	    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
	    pras.add(new Copies(Integer.parseInt(numCopies)));
	    pras.add(duplex ? Sides.DUPLEX : Sides.ONE_SIDED);
	    
        PrintService dfserv = PrintServiceLookup.lookupDefaultPrintService();
        // A named printer replaces the default; if no service matches the name, dfserv becomes
        // null and the print error follows.
        if (impressora != null) {
        	PrintService[] triades = PrintServiceLookup.lookupPrintServices(null, new HashAttributeSet(new PrinterName(impressora, null)));
        	dfserv = triades.length > 0 ? triades[0] : null;
        }
        
        if (dfserv != null){
		    // Logs every flavor the chosen service supports, which helps diagnose unsupported
		    // formats.
		    DocFlavor[] fvs = dfserv.getSupportedDocFlavors();
	        for(DocFlavor fv : fvs){
	        	AppletLogger.info(fv.getRepresentationClassName() + " :: "+fv.getMimeType());
	        }
		    DocPrintJob job = dfserv.createPrintJob();
	
		    try {
		        job.print(myDoc, pras);
		    }
		    catch (Exception pe) {
		    	throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
		    }
        }else{
        	throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
        }
        	
		
	}
	/**
	 * Executa el procès d'impressió del LibreOffice
	 * @param appletControllerRevised
	 * @param document
	 * @param in
	 * @param impressora
	 * @param numCopies
	 * @param duplex
	 * @throws Exception 
	 */
	@Deprecated
	private void impressioDocumentLibreOffice(AppletControllerRevised appletControllerRevised, Document document, byte[] in, String impressora, String numCopies, boolean duplex) throws Exception {
		AppletLogger.info(IMPRESSIO_DOCUMENT_LIBREOFFICE);
		AppletLogger.info(MSG_NOMBRE_FICHERO + document.getDocumentUrl());
		String pathPdf = document.getDocumentUrl();
		if (document.getDocumentUrl().endsWith(".odt")){
			pathPdf = pathPdf.replace(".odt", ".pdf");
		}else{
			pathPdf = pathPdf + ".pdf";
		}
		AppletLogger.info(MSG_PATH_PDF + pathPdf);
		// The bytes are written to the stripped file path, while LibreOffice later loads the URL
		// form in pathPdf.
		File arxiuPdf = new File(pathPdf.replace("file:///", ""));
		// The written PDF is removed when the JVM exits.
		arxiuPdf.deleteOnExit();
        try(FileOutputStream out = new FileOutputStream(arxiuPdf)){ 
            out.write(in);
            out.flush();
        }
		AppletLogger.info(MSG_FICHERO_PDF + arxiuPdf);
		
		AppletLogger.info("*> Pasamos a la impresion");
		XPrintable xPrintable = UnoRuntime.queryInterface(XPrintable.class, appletControllerRevised.getXCurrentComponent());
		try {
			// Loads the PDF into a new frame with the hidden load properties, then prints it with
			// the chosen printer and options.
			XComponent oComponent = appletControllerRevised.getXComponentLoader().loadComponentFromURL(pathPdf, "_blank", 0, AppletUtils.getLoadPropsHidden());
			xPrintable = UnoRuntime.queryInterface(XPrintable.class, oComponent);
			xPrintable.setPrinter(AppletUtils.getPrinterOpts(xPrintable, impressora));
			xPrintable.print(AppletUtils.getPrinterProperties(duplex, numCopies, null));
			appletControllerRevised.closeComponent(oComponent);
		} catch (com.sun.star.io.IOException e) {
			AppletLogger.info("IOException :: " + e.fillInStackTrace());
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			AppletLogger.info("IllegalArgumentException :: " + e.fillInStackTrace());
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
		} catch (Exception e) {
			AppletLogger.info(MSG_EXCEPTION + e.fillInStackTrace());
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
		}
		AppletLogger.info("*>Fin de impresion");
	}
	
	/**
	 * Puja el document al servidor i retorna el contingut que torna per imprimir
	 * 
	 * @throws Exception
	 */
	private byte[] uploadDocument(Document document, AppletParams ap, AppletControllerRevised ac) throws Exception {
		// The returned bytes are the server's response body, printed as-is by printDocument.
		byte[] retorn = null;
		String urlFilePath = document.getDocumentUrl();
		urlFilePath = urlFilePath.replace("file:///", "");//Quitamos el prefijo file:///
		
		MultipartEntity mpEntity = new MultipartEntity();
		AppletLogger.warn("uploadDocument(): url = "+ urlFilePath);
		if (StringUtils.isNotBlank(urlFilePath)) {
			File file = new File(urlFilePath);
			if (!file.isFile()) {
				throw new AppletException(AppletLocalization
						.getAppletMessages().getString(ERROR_SAVEAS_NOTFILE));
			} else {
				// Uses the parts "fichero" and, when the id is not blank, "idDocuments", unlike
				// imprimirDocumentBackEnd's "fitxer" and "request" sent to the same configured
				// URL.
				mpEntity.addPart("fichero", new FileBody(file));
				if (StringUtils.isNotBlank(document.getDocumentId())) {
					mpEntity.addPart("idDocuments", new StringBody(document.getDocumentId()));
				}
			} 
			
	        StringBuilder stringBuilder = new StringBuilder();
	        // Obtenim el path del servidor del param.
	        stringBuilder.append(ap.get("pathServidor"));
	        // Obtenim el path de los mètodes de EdiPlus del conf de l'applet.
	        stringBuilder.append(AppletConfig.getProperty("edi.applet.root.ediplus"));
	        // Obtenim el path del mètode imprimirPaperOfici del conf de l'applet.
	        stringBuilder.append(AppletConfig.getProperty("edi.applet.actions.imprimirPaperOfici"));
	        
	        AppletLogger.info("ruta paper ofici :"+stringBuilder.toString());

	        HttpPost httpPost = null;
	        HttpClient httpClient = null;
	    	HttpEntity httpEntity=null;
		    try {
		    	httpPost = new HttpPost(stringBuilder.toString());
		    	// Authorization comes from the applet params overload here, not from an explicit
		    	// JWT value.
		    	HttpRequestUtil.addAuthorizationHeader(httpPost, ap);
		        httpPost.setEntity(mpEntity);
		        
	            httpClient = new DefaultHttpClient(obtenirConnectionParams(Integer.valueOf(AppletConfig.getProperty("timeout.upload"))));
	            httpClient = wrapClient(httpClient);
	            
	            super.imprimirRequest(httpPost);
	
	            HttpResponse httpResponse = httpClient.execute(httpPost);
	            super.imprimirResponse(httpResponse);
			
	            // A 500 is traced on the controller's executor and then falls into the not-OK
	            // branch, raising the open-connection error.
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					currentAppletParams = ap;
					currentError500 = getInformacioRequest(httpPost, null);
					
					ac.getExecutorService().submit(new Runnable(){
						@Override
						public void run() {
							new UserExperience().traceError500(currentAppletParams, currentError500);
						}});
	            }
	            
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    	    	retorn = EntityUtils.toByteArray(httpResponse.getEntity());
	    	    	// ServletEDI-ReturnCode must be present and numeric; 0 accepts the body, while
	    	    	// 1 and every other value raise the standard call error.
	    	    	int retornEDI = Integer.parseInt(httpResponse.getFirstHeader("ServletEDI-ReturnCode").getValue());
	    	    	switch (retornEDI) {
	    			case 0:
	    				break;
	    			case 1:
	    			default:
	    				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.crida.std"));
	    			}
	    	    } else {
	                throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.connection"));
	            }
	    	    
			} catch (SocketTimeoutException e) {
				AppletLogger.error(e.getMessage(), e);
	        	throw new AppletException(AppletLocalization.getAppletMessages().getString("error.timeout"), e);
			} finally {
				safeConsumeContent(httpEntity);
			}

			return retorn;
		} else
			throw new AppletException(AppletLocalization.getAppletMessages()
					.getString(ERROR_SAVEAS_NOTFILE));
	}
	private void obrirPDFenAcrobat(String tmpFilePath) throws AppletException {
		try {
			AppletLogger.info(IMPRESSIO_DOCUMENT_LIBREOFFICE);
			AppletLogger.info(MSG_NOMBRE_FICHERO + tmpFilePath);
			String pathPdf = tmpFilePath;

			AppletLogger.info(MSG_PATH_PDF + pathPdf);
			File arxiuPdf = new File(pathPdf.replace("file:///", ""));
			arxiuPdf.deleteOnExit();
			
			AppletLogger.info(MSG_FICHERO_PDF + arxiuPdf);
			
			AppletLogger.info("*> Pasamos a abrir acrobat reader con el fichero");
			MainEditorJWS.obrirAcrobatReader(arxiuPdf.getAbsolutePath());
		} catch (Exception e) {
			AppletLogger.info(MSG_EXCEPTION + e.fillInStackTrace());
			throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
		}
	}

	/**
	 * Puja cada document generat i obre el pdf retornat amb l'Acrobat Reader
	 * 
	 * @param appletControllerRevised
	 * @param ap
	 * @throws AppletException
	 */
	private void obrirPDFenAcrobat(AppletControllerRevised appletControllerRevised, AppletParams ap) throws AppletException {
		// Every error is mapped to the print error, and the finally block closes the last progress
		// bar.
		try {
			Document generatedDocument = appletControllerRevised.getGeneratedDocument();
			Document document = null;
			if (generatedDocument!=null){
				int numDocuments = AppletUtils.countDocuments(generatedDocument);
				AppletLogger.info("numDocuments :: "+numDocuments);
				if (numDocuments > 0){
					String totDoc = String.valueOf(numDocuments);
					
					barProgress = new AppletBarProgressWorker(DIALOG_PRINT_PAPEROFICI, DIALOG_PRINT_PAPEROFICI1,
							StringUtils.replace(
									AppletLocalization.getAppletMessages().getString("dialog.print.pedocuments.title"), "{0}", totDoc));
					int index = 1;
					Iterator<Document> it = appletControllerRevised.getGeneratedDocuments();
					
					while (it.hasNext()) {
						// Closes the previous bar first so that only the current document's bar is
						// shown.
						barProgress.tanca();
						barProgress = new AppletBarProgressWorker(DIALOG_PRINT_PAPEROFICI, DIALOG_PRINT_PAPEROFICI1,
								StringUtils.replace(AppletLocalization.getAppletMessages().getString("dialog.print.ofidocuments.title"), "{0}", String.valueOf(index))+ totDoc);
						document = it.next();

						try {
							byte[] in = uploadDocument(document, ap, appletControllerRevised);
							
							AppletLogger.info(IMPRESSIO_DOCUMENT_LIBREOFFICE);
							AppletLogger.info(MSG_NOMBRE_FICHERO + document.getDocumentUrl());
							String pathPdf = document.getDocumentUrl();
							// Same PDF path derivation as impressioDocumentLibreOffice, so an
							// ".odt" name is swapped and any other name gets ".pdf" appended.
							if (document.getDocumentUrl().endsWith(".odt")){
								pathPdf = pathPdf.replace(".odt", ".pdf");
							}else{
								pathPdf = pathPdf + ".pdf";
							}
							AppletLogger.info(MSG_PATH_PDF + pathPdf);
							File arxiuPdf = new File(pathPdf.replace("file:///", ""));
							arxiuPdf.deleteOnExit();
				            // The uploaded response bytes overwrite any file already at the
				            // derived PDF path.
				            try(FileOutputStream out = new FileOutputStream(arxiuPdf)){ 
				                out.write(in);
				                out.flush();
				            }
							AppletLogger.info(MSG_FICHERO_PDF + arxiuPdf);
							
							
							AppletLogger.info("*> Pasamos a abrir acrobat reader con el fichero");
							// Each document opens its own reader window in turn; the loop does not
							// wait on the reader beyond this call.
							MainEditorJWS.obrirAcrobatReader(arxiuPdf.getAbsolutePath());
							index = index+1;
						} catch (Exception e) {
							AppletLogger.info(MSG_EXCEPTION + e.fillInStackTrace());
							throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
						}
					}
				}
			}
		} finally {
			barProgress.tanca();
		}
		AppletLogger.info("*>Fin de obrirPDFenAcrobat");
	}

}
