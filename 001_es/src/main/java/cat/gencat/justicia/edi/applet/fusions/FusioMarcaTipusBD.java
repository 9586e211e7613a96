/*
 * Resolves a BD mark to text and merges it into the field's anchor. If the mark has a single
 * resolved value, resolucioMarca formats it according to the style code in ident. If there is no
 * such value, or the formatted result is blank, the user types the text in a scroll text dialog.
 * Like the other mark types, it returns RESPOSTA_ACCEPTED, RESPOSTA_CANCELLED or RESPOSTA_STOPPED.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.model.MarcaResponseVieModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FusioMarcaTipusBD extends FusioMarca {
	
	/**
	 * ident's third "_" segment picks the style. For example, "BD_7_3" gives "3", a date in "DMx"
	 * form in the template language. "1" and "2" spell out a number in "F" or "M" form, "4" gives
	 * a date in "S" form, and anything else, including a missing segment, copies the value as it
	 * is. Under styles 1 and 2, a non-numeric value throws NumberFormatException from new Integer.
	 */
	private int resolucioMarca(String ident, String content, AppletParams ap, List<String> resolucion, StringBuilder res) {
		String[] codiMarca = StringUtils.split(ident, "_");
		String idEstil = codiMarca.length >= 3 ? codiMarca[2] : "";
		if(!resolucion.isEmpty() && !"".equals(resolucion.get(0))){
			if(idEstil.equals("1")){ // número en lletra segons l'idioma, format "F"
			    res.setLength(0);
				res.append(AppletUtils.number2string(new Integer( resolucion.get(0) ).intValue(), ap.get("idiomaPlantDoc"), "F"));
			} else if(idEstil.equals("2")){ // número en lletra segons l'idioma, format "M"
			    res.setLength(0);
				res.append(AppletUtils.number2string( new Integer( resolucion.get(0)).intValue(), ap.get("idiomaPlantDoc"), "M"));
			} else if(idEstil.equals("4")){ // data segons l'idioma, format "S"
			    res.setLength(0);
				res.append(AppletUtils.fecha2string(resolucion.get(0), ap.get("idiomaPlantDoc"), "S"));
			} else if(idEstil.equals("3")){ // data segons l'idioma, format DMx
			    res.setLength(0);
				res.append(AppletUtils.fecha2string(resolucion.get(0), ap.get("idiomaPlantDoc"), "DMx"));
			} else { // nomes valor per defecte
			    res.setLength(0);
				res.append(resolucion.get(0));
			}
		}
		// A blank result, which includes an empty list or an empty first value, falls back to
		// asking the user. The typed text replaces res even if it is blank.
		if(StringUtils.isBlank(res.toString())){
		    res.setLength(0);
			res.append(AppletScrollTextBoxDialog.showDialog(
					messages.getString("dialog.fussion.valorResolucioBuit.label") + messages.getString("dialog.fussion.BD.label"), content, res.toString()));
			if(AppletScrollTextBoxDialog.isStopped()){
				return RESPOSTA_STOPPED;
			} else if(AppletScrollTextBoxDialog.isCancelled()){
				return RESPOSTA_CANCELLED;
			}
		}
		return RESPOSTA_ACCEPTED;
	}
	
	
	public int fusioMarcaTipusBD(String ident, String content, MarcaResponseVieModel marca, AppletParams ap, 
			XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception {
		
		XTextRange xTextRange = dependentTextField.getAnchor();
		List<String> resolucion = new ArrayList<String>();
		
		String res = null;
		// getResolucionValorUnico both reports whether a single value exists and places that value
		// in resolucion.
		if(!getResolucionValorUnico(marca, resolucion)){
			// si no hi ha valor unic
			if(initialValues.containsKey(ident))	res = String.valueOf(initialValues.get(ident));
			res = AppletScrollTextBoxDialog.showDialog(
					messages.getString("dialog.fussion.MarcaNoResolta.label") + messages.getString("dialog.fussion.BD.label"), 
					content, res);
			if(AppletScrollTextBoxDialog.isStopped()){
				return RESPOSTA_STOPPED;
			} else if(AppletScrollTextBoxDialog.isCancelled()){
				return RESPOSTA_CANCELLED;
			} else {
				if(StringUtils.isNotBlank(res))	initialValues.put(ident, res);
			}
		}else{
			// si hi ha valor unic
		    StringBuilder res2 = new StringBuilder();
			// In this branch the resulting value is never stored in initialValues.
			int resposta = resolucioMarca(ident, content, ap, resolucion, res2);
			res = res2.toString();
			if(RESPOSTA_ACCEPTED != resposta){
				return resposta;
			}
		}

		// The unique-value branch always yields a non-null string, so only the dialog branch can
		// skip the merge. An empty string is still merged and clears the mark.
		if(res != null){
			fusionarMarca(xTextRange, res);
		}
		
		return RESPOSTA_ACCEPTED;
	}
}
