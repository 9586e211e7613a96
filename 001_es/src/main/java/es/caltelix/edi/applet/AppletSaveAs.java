/*
 * Saves the document open in the office suite and then either copies every generated document to a
 * path the user picks, or re-saves them with a password when one is asked for and uploads them.
 * saveAsAction first stores the current UNO component and its associated components. It then
 * builds one set of store properties (overwrite, filter and, for odt, a password) and hands it to
 * one of two branch methods. In the upload branch it first collects the numeric ids of valid marks
 * from the document's text fields. The fields xComponent and reloadFirstDoc are reset and reused
 * on each call. Whenever a document other than the first has been loaded, the original URL is
 * loaded again at the end. Private helpers also build a feedback XML document from a mark map and
 * comma-separated parameter lists.
 */
package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletFileFilter;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.applet.utils.OpenOfficeUtils;
import es.caltelix.edi.httpfiletransfer.client.DocumentUpload;
import es.caltelix.tra.model.xmlbeans.TraRetroalimentacioDocument;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

public class AppletSaveAs {

	/**
	 * Holds the UNO component last taken from the controller. It is re-read after every
	 * loadFromURL, because loading replaces the controller's current component.
	 */
	private XComponent xComponent;
	/**
	 * Becomes true once a generated document other than the first has been loaded into the
	 * controller. A branch that sees it set reloads urlOriginalDoc before returning; each branch
	 * resets it first.
	 */
	private boolean reloadFirstDoc;
	/**
	 * This method saves the edited document.
	 * 
	 * @throws Exception
	 */
	public String[] saveAsAction(boolean passCheckBox, String passwordText, boolean sistemaFicherosCheckBox,
			AppletControllerRevised ac, AppletParams ap, String urlOriginalDoc)
			throws Exception {

		AppletLogger.info("=>saveAsAction");
        // The Hidden load property makes the office suite load documents without showing a window.
        // It is used for later generated documents and for reloading the original.
        PropertyValue[] loadPropsHidden = new PropertyValue[1];
        loadPropsHidden[0] = new PropertyValue();
        loadPropsHidden[0].Name = "Hidden";
        loadPropsHidden[0].Value = true;
		
		String[] responseArray = null;

		// Save the document
		PropertyValue storeProps[];
		try {
			xComponent = ac.getXCurrentComponent();
			if (xComponent == null){
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.xdocument"));
			}
			XStorable xStorable = UnoRuntime.queryInterface(
					XStorable.class, xComponent);
			
			// The current document is written to its own URL before any copy or upload, so both
			// branches start from saved content.
			xStorable.store();
			ac.gravarAssociatedComponents();
			
			String format = ap.get("documentFormat");
			try {

				// Because of short-circuit evaluation, passwordText is read only when passCheckBox
				// is true. A password is added only for the odt format and a non-empty password.
				if (StringUtils.equals(format, "odt") && passCheckBox
						&& !passwordText.equals("")) {

					storeProps = new PropertyValue[3];
					storeProps[0] = new PropertyValue();
					storeProps[0].Name = "Password";
					storeProps[0].Value = passwordText;
					storeProps[1] = new PropertyValue();
					storeProps[1].Name = "Overwrite";
					storeProps[1].Value = "true";
					storeProps[2] = OpenOfficeUtils.getFilterNameProperty(format);
					
				} else {
					
					storeProps = new PropertyValue[2];
					storeProps[0] = new PropertyValue();
					storeProps[0].Name = "Overwrite";
					storeProps[0].Value = "true";
					storeProps[1] = OpenOfficeUtils.getFilterNameProperty(format);
					
				}
			} catch (Exception e) {
				// Any failure while building the properties is reported as a format error. The
				// AppletException catch below rethrows it unchanged.
				AppletLogger.error(AppletLocalization.getAppletMessages().getString("error.saveas.format"),e);
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.format"),e);
			}
	
			if (sistemaFicherosCheckBox) {
				responseArray = gestionaSistemaFicherosCheckBox(format, ap, ac,
						loadPropsHidden, storeProps, urlOriginalDoc);			
				
			} else {
			    
				// Obté els identificadors de les marques del document
			    Set<Long> idMarques = new HashSet<Long>();	
			    			    
				// Mark ids come from each valid mark's field-master name, split on "_". For
				// example, "X_42" adds 42, and a name with no "_" adds nothing. A non-numeric
				// second part throws NumberFormatException, which the generic catch rewraps.
				// Repeated ids collapse in the set.
				XTextFieldsSupplier xTextFieldsSupplier = 
			              UnoRuntime.queryInterface(XTextFieldsSupplier.class, ac.getXCurrentComponent());
			      
				XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			      
				XEnumeration enumeration = xEnumeratedFields.createEnumeration();
			      
				while (enumeration.hasMoreElements()) 
				{
					Object nextMark = enumeration.nextElement();
					XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, nextMark);
					if (dependentTextField == null) {
						continue; // a field that is no dependent field (e.g. a metadata field) is no mark
					}
			        XPropertySet propertySet = dependentTextField.getTextFieldMaster();
			        String name = String.valueOf(propertySet.getPropertyValue("Name"));
			        
			        if (AppletFusion.isMarcaValidaEJCAT(propertySet)){
			       		AppletLogger.info("Marca: " + name);
			          	String[] marcaParts = name.split("_");
			          	
			          	if (marcaParts.length > 1){
			          		idMarques.add(Long.valueOf(marcaParts[1]) );	
			          	}				          			          	
			        }
			    }
				
				responseArray = gestionaNoSistemaFicherosCheckBox(passCheckBox,
					passwordText, ac, storeProps, urlOriginalDoc, ap, idMarques);
			}

		} catch (AppletException ae) {
			// AppletExceptions keep their own localized message and are not rewrapped.
			AppletLogger.error(ae.getMessage(),ae);
			throw ae;
		} catch (Exception aExc) {
			AppletLogger.error(aExc.getMessage(),aExc);
			// Errors are rewrapped with the message of esPlantDoc ("D" or "P", else a general one),
			// so null is left only for a cancelled file dialog.
			if (StringUtils.equals(ap.get("esPlantDoc"),"D")) {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.documents"),aExc);
			} else if (StringUtils.equals(ap.get("esPlantDoc"),"P")){
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.template"),aExc);
			} else {
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.saveas.document"),aExc);
			}
		}
		// The result is null when the file dialog is cancelled, two null slots after a local save,
		// and uploaded document ids otherwise.
		return responseArray;
	}

	/**
	 * Shows a save dialog and writes each generated document under the chosen name. Any result
	 * other than APPROVE_OPTION returns null.
	 */
	private String[] gestionaSistemaFicherosCheckBox(String format,
			AppletParams ap, AppletControllerRevised ac,
			PropertyValue[] loadPropsHidden, PropertyValue[] storeProps, String urlOriginalDoc) throws Exception {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(AppletLocalization.getAppletMessages().getString("dialog.saveas.local.title"));
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.addChoosableFileFilter(new AppletFileFilter(format,OpenOfficeUtils.getFilterNameDescription(format)));
		int returnVal = fc.showSaveDialog(null);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			File file = fc.getSelectedFile();
			String saveAsPathUrl = "file:///" + file.getCanonicalPath().replace('\\', '/');
			String saveAsPath = AppletUtils.damePath(saveAsPathUrl);
			String saveAsExtension = ap.get("documentFormat");
			reloadFirstDoc = false;

			if (StringUtils.isBlank(saveAsExtension)) {
				saveAsExtension = format;
			}
			
			int j = 0;
			boolean continua = true;
			
			// The loop ends early when gestionaDocument returns false, that is, when the user
			// declines to save the remaining documents.
			for (Iterator<Document> it = ac.getGeneratedDocuments(); it.hasNext() && continua;) {

				continua = gestionaDocument(it, j, saveAsPath,
						saveAsExtension, ac, loadPropsHidden, storeProps);
				j++;
			}
			
			if(reloadFirstDoc){
				ac.loadFromURL(urlOriginalDoc, loadPropsHidden);
			}
			
			// A local save uploads nothing, so both slots of the returned array stay null.
			return new String[2];
		}

		return null;
	}

	/**
	 * Saves one generated document and returns whether to go on. A document with a blank URL is
	 * skipped and counts as true. Index 0 is taken to be already open and is saved as base.ext. A
	 * later index i is loaded hidden and saved as base_i.ext; for example, base "/tmp/out", ext
	 * "odt", i 2 gives "/tmp/out_2.odt". Because i also counts skipped documents, suffixes can
	 * jump.
	 */
	private boolean gestionaDocument(Iterator<Document> it, int i,
			String saveAsPath, String saveAsExtension, AppletControllerRevised ac,
			PropertyValue[] loadPropsHidden, PropertyValue[] storeProps) throws AppletException, 
			NoConnectionException, IOException {
		

		Document document = it.next();
		String url = document.getDocumentUrl();			
		String saveAsUrl;
		if(StringUtils.isNotBlank(url)){
			
			if (i == 0){					
				saveAsUrl = saveAsPath + "." + saveAsExtension;
			} else {
				this.reloadFirstDoc = true;
				saveAsUrl = saveAsPath + "_" + i + "." + saveAsExtension;
				ac.loadFromURL(url, loadPropsHidden);
				
			}
			
			xComponent = ac.getXCurrentComponent();
			OpenOfficeUtils.saveTo(xComponent, saveAsUrl, storeProps);		
			
			if(i == 0 && it.hasNext()){
				
				// The confirmation is asked only after the first save, and only if more documents
				// follow. The "{0}" in the title is replaced by the document count.
				Integer numDocuments = AppletUtils.countDocuments(ac.getGeneratedDocument());
				int opcion = EDIMessageDialog.showDialog(
						new JFrame(), 
						AppletLocalization.getAppletMessages().getString("dialog.saveas.pedocuments.message"), 
						StringUtils.replace(AppletLocalization.getAppletMessages().getString("dialog.saveas.pedocuments.title"),"{0}", numDocuments.toString()), 
						JOptionPane.YES_NO_OPTION,
						EDIMessageDialog.MessageIcon.CONFIRMATION
						);
				
				// Any answer other than "yes" stops saving the remaining documents
				if(opcion != JOptionPane.YES_OPTION){
					return false;
				}
			}				
		}
		
		return true;		
	}

	/**
	 * When a non-empty password is requested, each generated document with a URL is stored back to
	 * its own URL with storeProps. All documents but the first are loaded hidden, and then the
	 * original is reloaded. The upload runs in every case, after any such re-save. The ids come
	 * from the controller's generated document.
	 */
	private String[] gestionaNoSistemaFicherosCheckBox(boolean passCheckBox,
			String passwordText, AppletControllerRevised ac,
			PropertyValue[] storeProps, String urlOriginalDoc, AppletParams ap, 
			Set<Long> idMarques) throws Exception {
		
		reloadFirstDoc = false;
		if (passCheckBox && !passwordText.equals("")) 
		{

			int j = 0;
			PropertyValue[] loadProps = AppletUtils.getLoadPropsHidden();
						
			for (Iterator<Document> it = ac.getGeneratedDocuments(); it.hasNext();) 
			{
				
				 Document document = it.next();
				 String url = document.getDocumentUrl();
				 if(StringUtils.isNotBlank(url))
				 {
					if (j > 0) {
						this.reloadFirstDoc = true;
						ac.loadFromURL(url, loadProps);
					}
								
					xComponent = ac.getXCurrentComponent();										
					OpenOfficeUtils.saveAs(xComponent, url, storeProps);	
				 }												
				// j counts every document, blank URLs included, so only the first entry is never
				// loaded.
				j++;
			}
				
			if(this.reloadFirstDoc){
				 ac.loadFromURL(urlOriginalDoc, loadProps);
			 }
				
		 }										

		 DocumentUpload documentUpload = new DocumentUpload();
		 
		 documentUpload.uploadServletRevised(ac, ap, idMarques);
		 
		 return getResponseArray(ac.getGeneratedDocument());				

	}
	
		
	public String[] saveAsAutomaticGenerationAction(Collection<Document> generatedDocuments, String baseUrl, AppletControllerRevised ac, AppletParams ap) throws Exception {
		return null;
	}
	
	
	/**
	 * Returns null when the map is null or empty, or when no entry has both a non-empty key and
	 * value. Parameters are added only when both codisParam and valorsParam are non-empty.
	 */
	private TraRetroalimentacioDocument getFeedBackDocument(Map<String,String> feedbackMarkMap, String codisParam, String valorsParam) {

		TraRetroalimentacioDocument feedbackDocument = null;

		if (feedbackMarkMap != null && feedbackMarkMap.size() > 0) {

			TraRetroalimentacioDocument.TraRetroalimentacio.LlistaMarques feedbackMarkList = 
				TraRetroalimentacioDocument.TraRetroalimentacio.LlistaMarques.Factory.newInstance();


			for (Iterator<Map.Entry<String, String>> it = feedbackMarkMap.entrySet().iterator(); it.hasNext();) {
				gestionaFeedback(it, feedbackMarkList);
			}

			if (feedbackMarkList != null && feedbackMarkList.sizeOfMarcaArray() > 0) {
				feedbackDocument = TraRetroalimentacioDocument.Factory.newInstance();
				TraRetroalimentacioDocument.TraRetroalimentacio feedback = feedbackDocument.addNewTraRetroalimentacio();
				feedback.setLlistaMarques(feedbackMarkList);

				if (StringUtils.isNotEmpty(codisParam) && StringUtils.isNotEmpty(valorsParam)) {
					gestionaMarques(feedback, codisParam, valorsParam);
				}
			}

		}

		return feedbackDocument;
	}
	
	
	private void gestionaFeedback(Iterator<Map.Entry<String, String>> it,
			TraRetroalimentacioDocument.TraRetroalimentacio.LlistaMarques feedbackMarkList) {
		
		// Entries with an empty key or value are skipped. Kept ones are stored trimmed.
		Map.Entry<String, String> entry = it.next();
		String key = entry.getKey();
		String value = entry.getValue();

		if (StringUtils.isNotEmpty(key) &&
				StringUtils.isNotEmpty(value)) {

			TraRetroalimentacioDocument.TraRetroalimentacio.LlistaMarques.Marca marca = feedbackMarkList
					.addNewMarca();
			marca.setIdMarca(key.trim());
			marca.setValor(value.trim());
		}
	}
	
	
	/**
	 * Pairs codes and values by position after splitting on commas, and drops extra items on the
	 * longer list. For example, codes "a,b,c" with values "1,2" give a=1 and b=2. Commons-lang
	 * split treats adjacent commas as one, so "a,,b" yields two tokens and shifts the pairing.
	 */
	private void gestionaMarques(TraRetroalimentacioDocument.TraRetroalimentacio feedback, String codisParam, String valorsParam) {
		
		TraRetroalimentacioDocument.TraRetroalimentacio.LlistaParams llistaParams = 
			feedback.addNewLlistaParams();
		
		String aParamCodes[] = StringUtils.split(StringUtils.trim(codisParam), ",");
		String aParamValues[] = StringUtils.split(StringUtils.trim(valorsParam), ",");
		
		int length = aParamCodes.length;
		int vlength = aParamValues.length;
		
		for(int i = 0; i < length && i < vlength; i++){
			
			TraRetroalimentacioDocument.TraRetroalimentacio.LlistaParams.Param param = 
				llistaParams.addNewParam();
			
			String key = aParamCodes[i];
			String value = aParamValues[i];
			
			param.setCodiParam(key.trim());
			param.setValorParam(value.trim());
		}
		
		
		feedback.setLlistaParams(llistaParams);
		
	}
	
	

	/**
	 * Never returns null. Slot 0 holds the document id, or "" when it is blank (that case is
	 * logged). Slot 1 joins "id|fileName" for each attached pe document with a non-blank id. For
	 * example, "11|a.pdf,12|b.pdf" comes out with commas only between kept entries.
	 */
	private String[] getResponseArray(Document document) {
		
		String[] responseArray = null;
		
		StringBuffer documentId = new StringBuffer(); 
		StringBuffer peDocumentIds = new StringBuffer(); 					
		String sdocumentId = document.getDocumentId();
		
		if(StringUtils.isNotBlank(sdocumentId)){
			 documentId.append(sdocumentId);
		} else {
			AppletLogger.error("No s'ha desat aquest document a documentum.");
		}
		
		if(!document.getDocumentsPe().isEmpty()){
			
			 boolean firstDocumentPe = true;
			 for(Iterator<Document> it = document.getDocumentsPe().iterator(); it.hasNext();){
				
				 Document documentPe = it.next();
				 String sdocumentIdPe = documentPe.getDocumentId();
				 
				 if(StringUtils.isNotBlank(sdocumentIdPe)){
					 if(firstDocumentPe){
						 firstDocumentPe = false;
					 } else {
						 peDocumentIds.append(",");
					 }
					 peDocumentIds.append(sdocumentIdPe + "|" + documentPe
							 .getNomFitxer());
				 } else {
					 AppletLogger.error("No s'ha desat aquest document a documentum.");
				 }
			 }
		}
		
		responseArray = new String[2]; 						 	 								
		responseArray[0] = documentId.toString();
		responseArray[1] = peDocumentIds.toString();
		
		return responseArray;
	}

}
