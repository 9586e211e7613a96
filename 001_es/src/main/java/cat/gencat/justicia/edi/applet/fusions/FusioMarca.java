/*
 * Base class for mark merging. Its methods read the resolution of a MarcaResponseVieModel and,
 * unless the mark is flagged "S" as unresolved, append its values to a list the caller supplies.
 * The values come out as plain strings, table rows, block pairs or a flattened nested list. Most
 * of these methods return a RetornGetResolucionMarcaOperacio carrying the mark name and a success
 * flag. fusionarMarca then writes the final text into the document through the UNO text API.
 * Subclasses combine these helpers with dialogs and report the outcome as one of the RESPOSTA_*
 * codes.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XText;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.ResolucioResponseViewModel;
import es.caltelix.edi.model.SubValorResponseViewModel;
import es.caltelix.edi.model.Valor2ResolucioResponseViewModel;
import es.caltelix.edi.model.ValorResolucioResponseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * FusioMarca.
 */
public class FusioMarca
{    

    /**
     * Outcome codes for the merge methods in subclasses. ACCEPTED means text was handled,
     * CANCELLED and STOPPED mirror the state of the dialog, and ERROR, which none of them
     * returns, is what AppletFusion records for a merge that threw.
     */
    public static final int RESPOSTA_ACCEPTED = 0;
    public static final int RESPOSTA_CANCELLED = 1;
    public static final int RESPOSTA_STOPPED = 2;
    public static final int RESPOSTA_ERROR = 3;
    
    /**
     * Localized labels, loaded when each instance is created; subclasses read dialog titles from
     * it by key.
     */
    protected ResourceBundle messages = AppletLocalization.getAppletMessages();

    /**
     * getResolucionValorUnico.
     * @param marca marca
     * @param resolucion resolucion
     * @return true si obtiene el valor unico
     * @throws Exception exception
     */
    protected boolean getResolucionValorUnico(MarcaResponseVieModel marca, List<String> resolucion) throws Exception
    {
    	
        // Si tiene valor en el objeto resolucion
        if (!"S".equals(marca.getIndMarcaNoResolta()) && marca.getResolucio() != null && marca.getResolucio().getLlistaValors().size()>0)
        {
            // Only the first value's valor1 is appended and later values are ignored. Unlike the
            // list methods below, this one also returns false for a null resolucio or an empty
            // value list instead of reading them.
            ResolucioResponseViewModel resolucio = marca.getResolucio();
            resolucion.add(resolucio.getLlistaValors().get(0).getValor1());
            return true;
        }
        return false;
    }
    
    
    
  
    
    
    /**
     * getResolucioBlocUnic.
     * @param marca marca.
     * @return array strings
     * @throws Exception exception
     */
    protected String[] getResolucioBlocUnic(MarcaResponseVieModel marca)throws Exception
    {
    	// Takes the first {idGDO, nomBloc} pair. It returns null both for a mark flagged "S" and
    	// for a resolution with no values, so callers cannot tell those two cases apart.
    	List<String[]> lista = getResolucioBlocSeleccio(marca);
    	
    	if (!lista.isEmpty()) {
    		return lista.get(0);
    	}
    	return null;
    }
    
    
    /**
     * Builds one two-element array per resolution value, with idGDO at index 0 and nomBloc at
     * index 1, in list order. A mark flagged "S" yields an empty list.
     */
    protected List<String[]> getResolucioBlocSeleccio(MarcaResponseVieModel marca) throws Exception{
    	
    	List<String[]> resolucion = new ArrayList<String[]>();
    	
    	
    	if (!"S".equals(marca.getIndMarcaNoResolta()))
    	{ 
    		for (ValorResolucioResponseViewModel lv :  marca.getResolucio().getLlistaValors()){
    			String idGDO = lv.getIdGDO();
    			String nomBloc = lv.getNomBloc();
    			resolucion.add(new String[]{idGDO,nomBloc});
    		}
    	}
    	
    	return resolucion;
    	
    }

    /**
     * getResolucionListaValores.
     * @param marca marca
     * @param resolucion resolucion
     * @return RetornGetResolucionMarcaOperacio
     * @throws Exception exception
     */
    protected RetornGetResolucionMarcaOperacio getResolucionListaValores(MarcaResponseVieModel marca, List<String> resolucion) throws Exception
    {
        // On "S" the caller's list is left untouched and the operation reports failure. Otherwise
        // values are appended and not cleared, so anything already in the list stays in front of
        // them.
        if ("S".equals(marca.getIndMarcaNoResolta()))
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), false);
        else
        {
            for (ValorResolucioResponseViewModel llistaValors : marca.getResolucio().getLlistaValors())
            {
                // A blank name gives just the value; otherwise name and value are joined by "#".
                // For example, nomValor1 "Tipus" with valor1 "A" becomes "Tipus#A".
                if (StringUtils.isBlank(llistaValors.getNomValor1()))
                    resolucion.add(llistaValors.getValor1());
                else
                    resolucion.add(llistaValors.getNomValor1() + "#" + llistaValors.getValor1());
            }
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), true);
        }
    }
    
    /**
     * getResolucionTablas.
     * @param marca marca
     * @param resolucion resolucion
     * @return RetornGetResolucionMarcaOperacio
     * @throws Exception exception
     */
    protected RetornGetResolucionMarcaOperacio getResolucionTablas(MarcaResponseVieModel marca, List<List<String>> resolucion) throws Exception
    {
        if ("S".equals(marca.getIndMarcaNoResolta()))
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), false);
        else
        {
            for (ValorResolucioResponseViewModel llistaValors : marca.getResolucio().getLlistaValors())
            {
                // Each resolution value becomes one row holding its valor2 entries in order, so
                // rows may differ in length.
                List<String> fila = new ArrayList<String>();
                for (Valor2ResolucioResponseViewModel llistaValors2 : llistaValors.getLlistaValors2())
                {
                    fila.add(llistaValors2.getValor2());
                }
                resolucion.add(fila);
            }
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), true);
        }
    }
    

    /**
     * fusionarMarca.
     * @param xTextRange textRange
     * @param salida salida
     */
    protected void fusionarMarca(XTextRange xTextRange, StringBuilder salida)
    {
        XText xText = xTextRange.getText();
        // The cursor spans the whole range and insertString is called with absorb set to true, so
        // the range's current content is replaced by the text instead of having the text added
        // after it.
        xText.insertString(xText.createTextCursorByRange(xTextRange), salida.toString(), true);
    }
    
    /**
     * Same insertion as the StringBuilder overload, for text that is already a String.
     */
    protected void fusionarMarca(XTextRange xTextRange, String salida)
    {
        XText xText = xTextRange.getText();
        xText.insertString(xText.createTextCursorByRange(xTextRange), salida.toString(), true);
    }
    
    /**
     * Flattens the resolution into alternating entries: each value adds its valor1 and then a
     * list. That list alternates valor2 with a list of alternating subValor1 and a copy of
     * subValors2. Two values therefore give [v1a, listA, v1b, listB], so valor1 entries sit at
     * even indices.
     */
    protected RetornGetResolucionMarcaOperacio getResolucionListaValoresAnidados(MarcaResponseVieModel marca, List<Object> valor1) {
        if ("S".equals(marca.getIndMarcaNoResolta()))
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), false);
        else
        {
            for (ValorResolucioResponseViewModel llistaValors : marca.getResolucio().getLlistaValors())
            {
                valor1.add(llistaValors.getValor1());
                List<Object> valor2 = new ArrayList<Object>();
                for(Valor2ResolucioResponseViewModel v2: llistaValors.getLlistaValors2()){
                	valor2.add(v2.getValor2());
                	List<Object> subValor1 = new ArrayList<Object>();
                	// A null sublist still adds an empty list after its valor2, which keeps the
                	// value-then-list pairing intact.
                	if(v2.getSubllistaValors() != null){
	                	for(SubValorResponseViewModel sv: v2.getSubllistaValors()){
	                		subValor1.add(sv.getSubValor1());
	                		List<String> subValor2 = new ArrayList<String>();
	                		subValor2.addAll(sv.getSubValors2());
	                		subValor1.add(subValor2);
	                	}
                	}
                	valor2.add(subValor1);
                }
                valor1.add(valor2);
            }
            return new RetornGetResolucionMarcaOperacio(marca.getNomMarca(), true);
        }
	}
}
