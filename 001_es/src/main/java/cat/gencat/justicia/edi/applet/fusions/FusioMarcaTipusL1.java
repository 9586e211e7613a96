/*
 * Resolves an L1 mark, whose resolution is a list of values. The user picks one entry in a combo,
 * or types free text when the list could not be resolved or is empty. The chosen or typed text is
 * merged into the field's anchor. Both dialogs remember the last answer in initialValues, and
 * getDialogStoppedOrCancelled maps stopped to RESPOSTA_STOPPED and cancelled to RESPOSTA_CANCELLED.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.dialog.AppletComboBoxDialog;
import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.model.MarcaResponseVieModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FusioMarcaTipusL1 extends FusioMarca {
	
	public int fusioMarcaTipusL1(String content, String ident, MarcaResponseVieModel marca, XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception {
		XTextRange xTextRange = dependentTextField.getAnchor();
		
		// en el cas de les marques "L" es recupera una llista de resolucions
		List<String> resolucion = new ArrayList<String>();
		RetornGetResolucionMarcaOperacio retornGetResolucionLlistaValores = getResolucionListaValores(marca, resolucion);
		String salida = null;
		
		// A failed status and an empty list both lead to the free-text dialog, but with different
		// labels.
		if(!retornGetResolucionLlistaValores.isOperacioOK()) {
			// salida is still null here, so the dialog starts empty unless a value was remembered
			// for ident.
			return fusionMarcaNoResoltaOBuida(initialValues, ident, salida, messages.getString("dialog.fussion.MarcaNoResolta.label") + messages.getString("dialog.fussion.BD.label"), content, xTextRange);
			
		} else {
			if(resolucion.size() == 0) {
				return fusionMarcaNoResoltaOBuida(initialValues, ident, salida, messages.getString("dialog.fussion.LlistaBuida.label"), content, xTextRange);
				
			} else {
				return fusionMarcaOK(content, ident, initialValues, xTextRange, resolucion);
			}
		}
	}
	
	
	/**
	 * Entry 0 is the localized optional item and merges an empty string, while entry i picks
	 * resolucion.get(i - 1). If the chosen text contains "#", only what follows the first "#" is
	 * merged, so "K7#Text" merges "Text". A negative index merges nothing but is still remembered.
	 */
	private int fusionMarcaOK(String content, String ident, Map<String, Object> initialValues, XTextRange xTextRange, List<String> resolucion) {
		String[] opciones = new String[resolucion.size() + 1];
		opciones[0] = messages.getString("dialog.fussion.L.optional");
		for(int i = 0; i < resolucion.size(); i++)	opciones[i+1] = resolucion.get(i).toString();
		int initialSelectedIndex = -1;
		if(initialValues.containsKey(ident + "_index")) 
			initialSelectedIndex = Integer.valueOf(String.valueOf(initialValues.get(ident + "_index")));
		int selectedIndex = AppletComboBoxDialog.showComboBoxDialog(messages.getString("dialog.fussion.L1.label"), content, opciones, initialSelectedIndex);
		Integer respostaStopped = getDialogStoppedOrCancelled(AppletComboBoxDialog.isStopped(), AppletComboBoxDialog.isCancelled());
		if(respostaStopped != null){
			return respostaStopped;
		} else {
			// The index is stored as a String and read back through String.valueOf and
			// Integer.valueOf at the start of this method.
			initialValues.put(ident + "_index", String.valueOf(selectedIndex));
			if(selectedIndex >= 0) {
				String salida = null;
				if(selectedIndex == 0)	{
					salida = ""; 
				} else {
					salida = opciones[selectedIndex];
				}
				if(salida.indexOf("#") >= 0) {
					fusionarMarca(xTextRange, salida.substring(salida.indexOf("#")+1, salida.length()));
				} else {
					fusionarMarca(xTextRange, salida);
				}
			}
		}
		return RESPOSTA_ACCEPTED;
	}
	

	/**
	 * labelText is the dialog label. The incoming salida is replaced by the remembered value when
	 * one exists. Typed text is merged even when blank, because only a null result skips
	 * fusionarMarca.
	 */
	private int fusionMarcaNoResoltaOBuida(Map<String, Object> initialValues, String ident, String salida, String labelText, String content, XTextRange xTextRange) {
		if(initialValues.containsKey(ident))
			salida = String.valueOf(initialValues.get(ident));
		salida = AppletScrollTextBoxDialog.showDialog(labelText, content, salida);
		Integer respostaStopped = getDialogStoppedOrCancelled(AppletScrollTextBoxDialog.isStopped(), AppletScrollTextBoxDialog.isCancelled());
		if(respostaStopped != null){
			return respostaStopped;
		} else {
			if(StringUtils.isNotBlank(salida))
				initialValues.put(ident, salida);
		}
		if(salida != null) {
			fusionarMarca(xTextRange, salida);
		}
		return RESPOSTA_ACCEPTED;
		
	}
	
	
	/**
	 * Stopped takes precedence over cancelled. A null result means the dialog was confirmed and
	 * the caller should continue.
	 */
	private Integer getDialogStoppedOrCancelled(boolean stopped, boolean cancelled){
		if(stopped){
			return RESPOSTA_STOPPED;
		} else if(cancelled){
			return RESPOSTA_CANCELLED;
		} else {
			return null;
		}
		
	}
}
