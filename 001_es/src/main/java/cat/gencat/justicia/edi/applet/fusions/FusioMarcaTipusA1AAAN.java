/*
 * Resolves an A1, AA or AN mark into text and writes it over a dependent text field's anchor.
 * fusioMarcaTipusA1AAAN flattens the mark's nested resolution and falls back to a free-text dialog
 * when the mark is flagged unresolved or has no values. Otherwise fusioMarca builds a choice list
 * and dispatches on the type prefix of ident: A1 asks for one choice, AN for several, and AA takes
 * all of them. pintarResolucionListaValoresAnidados renders the chosen values as a numbered or
 * bulleted outline. initialValues is state shared across calls: each dialog reads its previous
 * answer from it and writes the new one back.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.AppletComboBoxDialog;
import es.caltelix.edi.applet.dialog.AppletListDialog;
import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.SubValorResponseViewModel;
import es.caltelix.edi.model.Valor2ResolucioResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FusioMarcaTipusA1AAAN extends FusioMarca
{
    /**
     * fusioMarcaA1.
     * @param ident ident
     * @param content content
     * @param initialValues initialValues
     * @param marca marca
     * @param opciones opciones
     * @param xTextRange xTextRange
     * @return RESPOSTA_*
     */
    private int fusioMarcaA1(String ident, String content, Map<String, Object> initialValues, MarcaResponseVieModel marca,
        String[] opciones, XTextRange xTextRange)
    {
        StringBuilder salida = new StringBuilder();
        // ident is split on "_", so "A1_7_13" gives type A1, idMarca "7" and idEstil "13". With
        // only two parts the style is empty and bullets are used. StringUtils.split merges
        // adjacent separators, so "A1__13" shifts "13" into idMarca.
        String[] codiMarca = StringUtils.split(ident,"_");                              // [0]:Tipus fussio i [1]:Identificador marca  
        String idMarca = codiMarca[1];
        String idEstil = (codiMarca.length >= 3? codiMarca[2] : "");
        
        int initialIndex = -1;
        if (initialValues.containsKey(ident+"_index"))
        {
            // Going through String.valueOf means the stored value parses whether it was kept as an
            // Integer or as its text. When nothing is stored, -1 is passed.
            initialIndex = Integer.valueOf(String.valueOf(initialValues.get(ident+"_index")));
        }
        int selectedIndex = AppletComboBoxDialog.showComboBoxDialog(
            messages.getString("dialog.fussion.A1.label"), content, opciones, initialIndex);
        // The stopped flag is tested first, so a dialog reporting both stopped and cancelled
        // returns RESPOSTA_STOPPED, and nothing is stored or inserted.
        if (AppletComboBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletComboBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        initialValues.put(ident+"_index", selectedIndex);
        // Index 0 is the optional entry that fusioMarca puts first, so it inserts a single space.
        // A positive index is the 1-based position of a resolution value, rendered with number 1.
        // Any other index leaves salida empty, so the range is replaced with nothing.
        if (selectedIndex > 0)
        {
            salida.append(pintarResolucionListaValoresAnidados(marca, idMarca, idEstil, selectedIndex, 1));
        }
        else if (selectedIndex == 0)
        {
            salida.append(" ");
        }
        fusionarMarca(xTextRange, salida);
        return RESPOSTA_ACCEPTED;
    }

    /**
     * fusioMarcaAA.
     * @param ident ident
     * @param marca marca
     * @param opciones opciones
     * @param xTextRange xTextRange
     * @return RESPOSTA_ACCEPTED
     */
    private int fusioMarcaAA(String ident, MarcaResponseVieModel marca,
        String[] opciones, XTextRange xTextRange)
    {
        StringBuilder salida = new StringBuilder();

        String[] codiMarca = StringUtils.split(ident,"_"); // [0]:Tipus fussio i [1]:Identificador marca 
        String idMarca = codiMarca[1];
        String idEstil = (codiMarca.length >= 3? codiMarca[2] : "");

        // No dialog is shown here. Positions 1 to opciones.length are rendered with the same
        // numbers. Because opciones has one more slot than there are values, the last pass matches
        // no value and adds only a newline.
        for (int i = 0; i < opciones.length; i++)
        {
            salida.append(pintarResolucionListaValoresAnidados(marca, idMarca, idEstil, i + 1, i + 1));
        }
        fusionarMarca(xTextRange, salida);
        return RESPOSTA_ACCEPTED;
    }

    /**
     * fusioMarcaAN.
     * @param ident ident
     * @param content content
     * @param initialValues initialValues
     * @param marca marca
     * @param opciones opciones
     * @param xTextRange xTextRange
     * @return RESPOSTA_*
     */
    private int fusioMarcaAN(String ident, String content, Map<String, Object> initialValues, MarcaResponseVieModel marca,
        String[] opciones, XTextRange xTextRange)
    {
        StringBuilder salida = new StringBuilder();
        String[] codiMarca = StringUtils.split(ident,"_"); // [0]:Tipus fussio i [1]:Identificador marca 
        String idMarca = codiMarca[1];
        String idEstil = (codiMarca.length >= 3? codiMarca[2] : "");
        
        int[] initialIndices = new int[]{};
        if (initialValues.containsKey(ident+"_index"))
        {
            // This cast expects the int[] that this method itself stores below under the same key.
            initialIndices = (int[]) initialValues.get(ident+"_index");
        }
        int[] selectedIndices = AppletListDialog.showListDialog(
            messages.getString("dialog.fussion.AN.label"), content, opciones, initialIndices);
        if (AppletListDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletListDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        initialValues.put(ident+"_index", selectedIndices);
        // i + 1 numbers the selections in the order the dialog returns them, not by their position
        // in the list. Picking options 3 and 1 renders them as 1 and 2. Option 0 adds a space only
        // when it is the sole selection.
        for (int i = 0; selectedIndices != null && i < selectedIndices.length; i++)
        {
            if (selectedIndices[i] > 0)
            {
                salida.append(pintarResolucionListaValoresAnidados(marca, idMarca, idEstil, selectedIndices[i], i + 1));
            }
            else if (selectedIndices.length == 1)
            {
                salida.append(" ");
            }
        }
        // Written once with the whole text; accepting with no row chosen replaces the field with
        // nothing.
        if (selectedIndices != null)
            fusionarMarca(xTextRange, salida);
        return RESPOSTA_ACCEPTED;
    }

    /**
     * fusioMarca.
     * @param ident ident
     * @param content content
     * @param resolucio resolucio
     * @param initialValues initialValues
     * @param marca marca
     * @param xTextRange xTextRange
     * @return RESPOSTA_*
     */
    private int fusioMarca(String ident, String content, List<Object> resolucio, Map<String, Object> initialValues, MarcaResponseVieModel marca,
        XTextRange xTextRange)
    {	
    	String[] codiMarca = StringUtils.split(ident,"_"); // [0]:Tipus fussio i [1]:Identificador marca   	
        String type = codiMarca[0];
        int index = 0;
        StringBuilder diff = new StringBuilder();
        // resolucio alternates valor1 and a list, so n values give 2n entries and n + 1 slots:
        // slot 0 holds the optional label and slots 1 to n hold the values.
        String[] opciones = new String[(resolucio.size()/2) + 1];
        opciones[index] = messages.getString("dialog.fussion.A.optional");
        int resposta = RESPOSTA_ACCEPTED;
        int size = resolucio.size();
        for (int i = 0; i < size; i++)
        {
        	// Nomes els 'valor1' son String; els 'valor2' son llistes amb la informacio niada
            if (resolucio.get(i).getClass().toString().indexOf("String") >= 0)
            {
                index++;
                // diff is never reset, so option k gets k carriage returns. Values "a" and "b"
                // give labels "a\r" and "b\r\r", so equal valor1 texts still produce distinct
                // labels.
                opciones[index] = resolucio.get(i).toString() + diff.append("\r").toString();
            }
        }
        // A type other than AN, A1 or AA falls through with RESPOSTA_ACCEPTED and inserts nothing.
        if (type.equals("AN"))
        {
            resposta = fusioMarcaAN(ident, content, initialValues, marca, opciones, xTextRange);
        }
        else if (type.equals("A1"))
        {
            resposta = fusioMarcaA1(ident, content, initialValues, marca, opciones, xTextRange);
        }
        else if (type.equals("AA"))
        {
            resposta = fusioMarcaAA(ident, marca, opciones, xTextRange);
        }
        return resposta;
    }

    /**
     * resolucioMarcaIncorrecta.
     * @param ident ident
     * @param content content
     * @param initialValues initialValues
     * @param xTextRange xTextRange
     * @return RESPOSTA_*
     */
    public int resolucioMarcaIncorrecta(String ident, String content,
        Map<String, Object> initialValues, XTextRange xTextRange)
    {
        String resDialeg = null;
        if (initialValues.containsKey(ident))
        {
            // The text from a previous run under the same ident key becomes the dialog's initial
            // content.
            resDialeg = String.valueOf(initialValues.get(ident));
        }
        resDialeg = AppletScrollTextBoxDialog.showDialog(
            messages.getString("dialog.fussion.MarcaNoResolta.label")
            + messages.getString("dialog.fussion.BD.label"), content, resDialeg);
        if (AppletScrollTextBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletScrollTextBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        // Only non-blank text is remembered. Any non-null result is still inserted, even when
        // blank, replacing the field's range.
        if(StringUtils.isNotBlank(resDialeg))
            initialValues.put(ident, resDialeg);
        if (resDialeg != null)
        {
            fusionarMarca(xTextRange, resDialeg);
        }
        return RESPOSTA_ACCEPTED;
    }

    /**
     * llistaResolucionsMarcaBuida.
     * @param ident ident
     * @param content content
     * @param initialValues initialValues
     * @param xTextRange xTextRange
     * @return RESPOSTA_*
     */
    public int llistaResolucionsMarcaBuida(String ident, String content,
        Map<String, Object> initialValues, XTextRange xTextRange)
    {
        String resDialeg = null;
        if (initialValues.containsKey(ident))
        {
            resDialeg = String.valueOf(initialValues.get(ident));
        }
        // The remembered answer, if any, is the dialog's initial text.
        resDialeg = AppletScrollTextBoxDialog.showDialog(
            messages.getString("dialog.fussion.LlistaBuida.label"), content, resDialeg);
        if (AppletScrollTextBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletScrollTextBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        if(StringUtils.isNotBlank(resDialeg))
            initialValues.put(ident, resDialeg);
        if (resDialeg != null)
        {
            fusionarMarca(xTextRange, resDialeg);
        }
        return RESPOSTA_ACCEPTED;
    }

    /**
     * fusioMarcaTipusA1AAAN.
     * @param ident ident
     * @param content content
     * @param marca marca
     * @param ap ap
     * @param dependentTextField dependentTextField
     * @param initialValues initialValues
     * @return RESPOSTA_*
     * @throws Exception exception
     */
    public int fusioMarcaTipusA1AAAN(String ident, String content, MarcaResponseVieModel marca, AppletParams ap,
        XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception
    {
		// The field's anchor is the range that fusionarMarca will later replace with the merged
		// text.
		XTextRange xTextRange = dependentTextField.getAnchor();
		List<Object> resolucion = new ArrayList<Object>();
		RetornGetResolucionMarcaOperacio retornGetResolucionLlistaValores = getResolucionListaValoresAnidados(marca, resolucion);
		
	    int resposta = RESPOSTA_ACCEPTED;
	    // Unresolved marks take priority. A resolved mark with no values gets the empty-list
	    // dialog, and only a non-empty flattened list reaches the choice dialogs.
	    if (!retornGetResolucionLlistaValores.isOperacioOK()) 
	    {
	        resposta = resolucioMarcaIncorrecta(ident, content, initialValues, xTextRange);
	    }
	    else if (resolucion.isEmpty())
	    {
	        resposta = llistaResolucionsMarcaBuida(ident, content, initialValues,  xTextRange);
	    }
	    else 
	    {
	    	resposta = fusioMarca(ident, content, resolucion, initialValues, marca, xTextRange);
	    }
	    return resposta;
    }

    /**
     * pintarResolucionListaValoresAnidadosAux.
     * @param salida salida
     * @param v2 v2
     * @param idEstil idEstil
     * @param numIndex numIndex
     * @param enum2 enum2
     */
    private void pintarResolucionListaValoresAnidadosAux(StringBuilder salida, Valor2ResolucioResponseViewModel v2, String idEstil, int numIndex, int enum2){
    	
    	// numIndex is the top-level number and enum2 the valor2 counter of the caller.
    	// With numIndex 2 and the first valor2, style "13" prints "2.1.1. " for the first subvalue
    	// and "2.1.1.1. " for its first subValors2 entry.
    	int enum3 = 0;
    	if(v2.getSubllistaValors() != null){
    		for(SubValorResponseViewModel sv : v2.getSubllistaValors() ){
    			enum3++;
    			
    			// Only style "13" numbers the lines; any other style uses a bullet (U+2022), with
    			// one more tab at each level.
    			if(idEstil.equals("13")){
    				salida.append("\t\t" + numIndex + ".");
                    salida.append(enum2 + "." + enum3);
                    salida.append(". " + sv.getSubValor1());
                    salida.append("\n");
    			}else{
    				salida.append("\t\t \u2022 ");
    				salida.append(sv.getSubValor1() + "\n");
    			}
    			
    			int enum4 = 0;
	    		for(String s : sv.getSubValors2()){
	    			enum4++;
	    			if(idEstil.equals("13")){
	    				salida.append("\t\t\t" + numIndex);
	                    salida.append("."+ enum2 +".");
	                    salida.append(enum3 + "." + enum4);
	                    salida.append(". ");
	                    salida.append(s);
	                    salida.append("\n");
	    			}else{
	    				salida.append("\t\t\t \u2022 ");
	                    salida.append(s);
	                    salida.append("\n");
	    			}
	            }
    		}
    	}
    }
    
    /**
     * pintarResolucionListaValoresAnidados.
     * @param marca marca
     * @param idMarca idMarca
     * @param idEstil idEstil
     * @param opcionSeleccionada opcionSeleccionada
     * @param numIndex numIndex
     * @return salida.toString()
     */
    private String pintarResolucionListaValoresAnidados(MarcaResponseVieModel marca, String idMarca, String idEstil, int opcionSeleccionada, int numIndex)
    {
    	// The resolution values are walked while counting their 1-based position, and only the
    	// value at opcionSeleccionada is drawn, numbered with numIndex. For style "13", numIndex 2
    	// with valor1 "X" and valor2 "Y" gives "2. X\n\t2.1 Y\n". The second-level number has a
    	// space and no trailing dot.
    	int padreNumero = 0;
        StringBuilder salida = new StringBuilder();
        
    	for(ValorResolucioResponseViewModel lv: marca.getResolucio().getLlistaValors())
    	{
    		padreNumero++;
    		if(padreNumero == opcionSeleccionada){
    			
    			if(idEstil.equals("13")){
    				salida.append(numIndex);
                    salida.append(". ");
                    salida.append(lv.getValor1() + "\n");
    			}else{
    				salida.append(" \u2022 " + lv.getValor1() + "\n");
    			}
    			
                int enum2 = 0;
                for (Valor2ResolucioResponseViewModel v2 : lv.getLlistaValors2())
                {
                	enum2 = enum2 + 1;
                	if(idEstil.equals("13")){
	                	salida.append("\t" + numIndex + ".");
	        			salida.append(enum2 + " ");
	        			salida.append(v2.getValor2() + "\n");
                	}else{
                		salida.append("\t \u2022 " );
	        			salida.append(v2.getValor2() + "\n");
                	}
                	
                	pintarResolucionListaValoresAnidadosAux(salida, v2, idEstil, numIndex, enum2);
                }
    		}
 
    	}
		// The blank line is added even when no position matched, so an out-of-range selection
		// yields just "\n".
		salida.append("\n");
        return salida.toString();
    }

}
