/*
 * Resolves a B1 (single-choice) or BN (multiple-choice) block mark by letting the user pick among
 * the mark's candidate templates, then rewriting the mark's anchor. fusioMarcaTipusB1BN builds the
 * option list and delegates the dialog to fusioMarcaB1 or fusioMarcaBN, which record the answer in
 * initialValues under ident + "_index". It then calls bucle once per selected option. bucle either
 * clears the mark or downloads a template and inserts it at the anchor, and
 * esborrarParagrafSiCapValor removes the paragraph that exactly spans the mark. The return codes
 * RESPOSTA_ACCEPTED, RESPOSTA_CANCELLED and RESPOSTA_STOPPED mean continue, cancelled and stopped.
 */
package cat.gencat.justicia.edi.applet.fusions;

import cat.gencat.justicia.edi.applet.CommonJWS;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.AppletComboBoxDialog;
import es.caltelix.edi.applet.dialog.AppletListDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.httpfiletransfer.client.DocumentDownload;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.RetornDocumentDownload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class FusioMarcaTipusB1BN extends FusioMarca {
	
	/**
	 * Shows a combo preselected with the index remembered from an earlier run, or -1 when there is
	 * none. If the dialog is stopped or cancelled, it returns before touching initialValues or
	 * seleccion. Otherwise it remembers the index and adds it to seleccion only when it is 0 or
	 * more, so a confirmed dialog with nothing chosen leaves seleccion empty.
	 */
	private int fusioMarcaB1(String content, String ident, Map<String, Object> initialValues, String[] opciones, List<Integer> seleccion){
		int initialIndex = -1;
		if(initialValues.containsKey(ident + "_index")) 
			initialIndex = Integer.valueOf(String.valueOf(initialValues.get(ident + "_index")));
		int selectedIndex = AppletComboBoxDialog.showComboBoxDialog(messages.getString("dialog.fussion.B1.label"), content, opciones, initialIndex);
		if(AppletComboBoxDialog.isStopped()){
			return RESPOSTA_STOPPED;
		} else if(AppletComboBoxDialog.isCancelled()){
			return RESPOSTA_CANCELLED;
		} else {
			initialValues.put(ident + "_index", selectedIndex);
			if(selectedIndex >= 0)	seleccion.add(new Integer(selectedIndex));
		}
		return RESPOSTA_ACCEPTED;
	}
	
	/**
	 * This is the multiple-choice counterpart of fusioMarcaB1, and the value it remembers is an
	 * int[]. Every returned index, including 0, is added to seleccion in the dialog's order. A
	 * null result is remembered and adds nothing.
	 */
	private int fusioMarcaBN(String content, String ident, Map<String, Object> initialValues, String[] opciones, List<Integer> seleccion){
		int[] initialIndices = new int[0];
		if(initialValues.containsKey(ident + "_index")) 
			initialIndices = (int[]) initialValues.get(ident + "_index");
		int[] selectedIndices = AppletListDialog.showListDialog(messages.getString("dialog.fussion.BN.label"), content, opciones, initialIndices);
		if(AppletListDialog.isStopped()){
			return RESPOSTA_STOPPED;
		} else if(AppletListDialog.isCancelled()){
			return RESPOSTA_CANCELLED;
		} else {
			initialValues.put(ident + "_index", selectedIndices);
			for(int i = 0; selectedIndices != null && i < selectedIndices.length; i++) {
				seleccion.add(new Integer(selectedIndices[i]));
			}
		}
		return RESPOSTA_ACCEPTED;
	}
	
	
	/**
	 * Returns RESPOSTA_ACCEPTED after merging, or the dialog's RESPOSTA_CANCELLED or
	 * RESPOSTA_STOPPED before the document is changed. ident is
	 * split on "_", so "BN_45" gives type "BN" and mark id "45". A type other than B1 or BN shows
	 * no dialog and returns RESPOSTA_ACCEPTED with the document unchanged.
	 */
	public int fusioMarcaTipusB1BN(AppletParams ap, AppletControllerRevised ac, String content, String ident, 
			XDependentTextField dependentTextField, XTextViewCursor xViewCursor, MarcaResponseVieModel marca, Map<String, Object> initialValues) throws Exception {

		ResourceBundle messages = AppletLocalization.getAppletMessages();
		
		int resposta = RESPOSTA_ACCEPTED;
		
		String[] codiMarca = StringUtils.split(ident, "_");
		String idMarca = codiMarca[1];
		String type = codiMarca[0];
		// recupera el valor de la resolucion para el bloque seleccion multiple
		List<String[]> resolucion = getResolucioBlocSeleccio(marca);
		if(resolucion.size() == 0) 
			throw new Exception("No s'ha trobat valor de resoluci\u00ef\u00bf\u00bd per a la marca a l'arbre. IdMarca=" + idMarca);
		XTextRange xTextRange = dependentTextField.getAnchor();				
		
		// Slot 0 holds the localized optional entry, so dialog index i maps to resolucion.get(i -
		// 1). For example, with three candidates the dialog lists four entries, and index 3 picks
		// the third candidate.
		String[] opciones = new String[resolucion.size() + 1];
		opciones[0] = messages.getString("dialog.fussion.B.optional");
		for(int i = 0; i < resolucion.size(); i++)	{
			opciones[i+1] = resolucion.get(i)[1]; // descripció opció
		}
		
		// dialog seleccio
		List<Integer> seleccion = new ArrayList<Integer>();
		if(type.equals("B1")){
			resposta = this.fusioMarcaB1(content, ident, initialValues, opciones, seleccion);
		} else if(type.equals("BN")){
			resposta = this.fusioMarcaBN(content, ident, initialValues, opciones, seleccion);
		}
		
		if(RESPOSTA_ACCEPTED != resposta){
			return resposta;
		}
		
		// bucle
		if(CommonJWS.isLO6){ // bucle de "i" --> #seleccion fins a "0"
			// Every pass inserts at the same anchor, so the two branches process the same
			// selection in opposite orders; the isLO6 branch starts from the last selected entry.
			for(int buclePos = seleccion.size()-1; buclePos >= 0; buclePos--){
				this.bucle(seleccion, buclePos, xTextRange, resolucion, ap, ac, xViewCursor);
			}
		} else { // bucle de "i" --> 0 fins a la #seleccion
			for (int buclePos = 0; buclePos < seleccion.size(); buclePos++) {
				this.bucle(seleccion, buclePos, xTextRange, resolucion, ap, ac, xViewCursor);
			}
		}
		
		return resposta;
	}
	
	
	/**
	 * Index 0 clears the mark. A positive index downloads the template resolucion.get(index -
	 * 1)[0] and inserts it at the mark. A negative index does nothing.
	 */
	private void bucle(List<Integer> seleccion, int buclePos, XTextRange xTextRange, List<String[]> resolucion, AppletParams ap, AppletControllerRevised ac, XTextViewCursor xViewCursor) throws Exception {

		int optionIndex = seleccion.get(buclePos).intValue();
		if (optionIndex == 0) {
		    // esborrar el camp marca del document
			XText xText			= xTextRange.getText();
			XTextCursor xCursor	= xText.createTextCursorByRange(xTextRange);
			// Inserting an empty string with absorb set to true replaces the anchor's content,
			// which removes the field text.
			xText.insertString(xCursor, "", true);
			
			
			// With more than one selection the paragraph is kept, because the other entries insert
			// into it at the same anchor.
			if(seleccion.size() == 1) {
			    //el paragraf que conté la marca només ha de ser esborrat si no hi havia cap valor.
			    this.esborrarParagrafSiCapValor(xTextRange);
			}
			
		} else if (optionIndex > 0) {
			// plantilla
		    String idDocumentum = resolucion.get(optionIndex-1)[0]; // identificació de la plantilla
			DocumentDownload aDown = new DocumentDownload();
			// Apart from the template id and the fixed flags, the request copies docBase, modul,
			// idUnitat, usuari, pathServidor and accessTokenJWT from the caller's parameters, so
			// the download targets the same server and user.
			AppletParams paramsBloc = new AppletParams();
		    paramsBloc.set("idPlantilla",	idDocumentum);
		    paramsBloc.set("esPlantDoc",	"P");
		    paramsBloc.set("esNou",			"N");
		    paramsBloc.set("consultaEdicio",		"C");
		    paramsBloc.set("versionat",		"N");
		    paramsBloc.set("docBase",		ap.get("docBase"));
		    paramsBloc.set("modul",			ap.get("modul"));							
		    paramsBloc.set("idUnitat",		ap.get("idUnitat"));
		    paramsBloc.set("usuari",		ap.get("usuari"));
		    paramsBloc.set("pathServidor",	ap.get("pathServidor"));
		    paramsBloc.set("accessTokenJWT",ap.get("accessTokenJWT"));
						
			RetornDocumentDownload retorn = aDown.downloadServlet(paramsBloc, ac, true); // descarrega la plantilla
			String pathDocumento = retorn.getRetorn();
			// posicionar
			xViewCursor.gotoRange(xTextRange, false);
			// The view cursor's X coordinate is read only to tell whether the anchor sits at the
			// start of a line.
			int leftPosition =  xViewCursor.getPosition().X;
			// inserir
			XText xText			= xTextRange.getText();
			XTextCursor xCursor	= xText.createTextCursorByRange(xTextRange);
			if(buclePos > 0 && leftPosition > 0) {
				// <CR> nomes si es una altra plantilla i el cursor no es a l'inici de la linia
				xText.insertControlCharacter(xCursor, ControlCharacter.PARAGRAPH_BREAK,true);
				// The cursor is recreated from the anchor after the break, so the template is
				// inserted at the anchor's current position.
				xCursor	= xText.createTextCursorByRange(xTextRange);
			}	
			XDocumentInsertable xDocInsert = UnoRuntime.queryInterface(XDocumentInsertable.class, xCursor);
			// The insertion is told not to split the page and to merge paragraphs with the
			// surrounding text.
			PropertyValue[] oOptions = new PropertyValue[2];
			oOptions[0] = new PropertyValue();
			oOptions[0].Name = "SplitPage";
			oOptions[0].Value = false;
			oOptions[1] = new PropertyValue();
			oOptions[1].Name = "MergeParagraphs";
			oOptions[1].Value = true;
			try {
				xDocInsert.insertDocumentFromURL(ac.getBaseUrl() + pathDocumento, oOptions );
			} finally {
				// The downloaded file is deleted once insertDocumentFromURL has read it, or has failed.
				aDown.esborrarFitxerBloc(pathDocumento);
			}
		}
	}
	
	
	/**
	 * Enumerates the top-level content of the text that holds the range and skips tables. It
	 * disposes the first paragraph whose start and end both compare equal to the range's start and
	 * end, then stops. Any exception is logged and swallowed, so a failure leaves the paragraph in
	 * place without interrupting the merge.
	 */
	private void esborrarParagrafSiCapValor(XTextRange textFieldRange) {
		
        try{
            // 1. recuperar tots els parrafs del document pare
            XEnumerationAccess  xParaAccess = UnoRuntime.queryInterface(XEnumerationAccess.class, textFieldRange.getText());
            XTextRangeCompare   comparator  = UnoRuntime.queryInterface(XTextRangeCompare.class, textFieldRange.getText());  
            XEnumeration    	xParaEnum   = xParaAccess .createEnumeration();
            
            // 2. per a cada paragraf del pare
            while (xParaEnum.hasMoreElements())  {
                // 2.1 passar el paragraf a paragraf de text
                Object              crtObject       = xParaEnum.nextElement();
                XServiceInfo        xInfo           = UnoRuntime.queryInterface(XServiceInfo.class, crtObject);
                
                // si el objecte a tractar no es una taula (no interessen les taules)
                if(!xInfo.supportsService("com.sun.star.text.TextTable")){
                    XTextContent    paragraph       = UnoRuntime.queryInterface(XTextContent.class, crtObject);
                    // 2.2 passar el paragraf a rang de text
                    XTextRange      textRangeParagraph     = UnoRuntime.queryInterface(XTextRange.class, paragraph);     
                    // 2.3 Comprovar la posició del paragraf respecte a la marca a eliminar
                    int ient = comparator.compareRegionStarts(textFieldRange.getStart(), textRangeParagraph.getStart());
                    int ifin = comparator.compareRegionEnds(textFieldRange.getEnd(), textRangeParagraph.getEnd());
                    if (ient==0 && ifin==0){
                        // 3. si es el mateix exactament
                        paragraph.dispose();  // eliminar el paragraf
                        break;
                    }
                }
            }
        }catch(Exception e){
        	AppletLogger.error(e.getMessage(), e);
        }
    }
}
