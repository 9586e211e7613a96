/*
 * Resolves a mark to a list of values and inserts them, formatted as a list, at the anchor of the
 * mark's field. fusioMarcaTipusLALN splits the identifier and asks the inherited
 * getResolucionListaValores to fill a list. If that fails or yields nothing,
 * fusionMarcaNoResoltaOBuida asks for free text instead. Otherwise fusionMarcaOk picks the values:
 * the user chooses for LN, and every value is taken for LA. formatejarLista and
 * getLlistaFormatejada then build the text. The initialValues map is shared across calls to
 * remember earlier answers, and every path returns RESPOSTA_STOPPED when the dialog is stopped,
 * RESPOSTA_CANCELLED when cancelled and RESPOSTA_ACCEPTED otherwise.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.dialog.AppletListDialog;
import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.model.MarcaResponseVieModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         <p>
 *         Classe que s'encarrega de fusionar possibles valors d'una marca a un
 *         camp.
 *         </p>
 *         <p>
 *         && 1435620001000000000000000000019_7 && 1435620001000000000000000000075_3 &&
 *         1435620001000000000000000000054_8 && 1435620001000000000000000000042_3
 *         </p>
 *         Si la marca és de tipus LN la informació es mostra en una llista de
 *         selecció múltiple amb una primera posició “(L) opcional”. Si és de
 *         tipus LA es fusionen tots els valors resolts.
 *         Si la marca no es pot resoldre o la llista és buida, la informació es
 *         demana des d'un camp de text.
 *         <p></p>
 *         Posteriorment la informació s’ha de formatejar segons l'estil marcat
 *         pel tercer camp de l'identificador.
 *         <ul>
 *         <li>Si l'estil és 5: els elements es separen per comes.
 *         <li>Si l'estil és 6: es mostra una llista amb el caràcter “•” com a
 *         prefix i un element per línia.
 *         <li>En qualsevol altre cas: es mostra una llista numerada, un element
 *         per línia.
 *         </ul>
 */
public class FusioMarcaTipusLALN extends FusioMarca {

    /**
     * Metode per fusionar una marca
     *
     * @param content       el contingut a utilitzar al dialeg.
     * @param ident         l'identificador de la marca
     * @param marca         MarcaResponseVieModel fusionat del api.
     * @param initialValues els valors inicials.
     */
    public int fusioMarcaTipusLALN(String content, String ident, MarcaResponseVieModel marca,
                                   XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception {

        String type, idEstil;
        XTextRange xTextRange;
        
        xTextRange = dependentTextField.getAnchor();

        // StringUtils.split merges adjacent separators and drops empty tokens, so "LN_123_5" gives
        // type "LN" and style "5". With fewer than three tokens the style is "", which falls to
        // the numbered format.
        String[] codiMarca = StringUtils.split(ident, "_");

        type = codiMarca[0];
        idEstil = codiMarca.length >= 3 ? codiMarca[2] : "";

        List<String> resolucion = new ArrayList<>();

        // The resolved values arrive through the resolucion list as a side effect; the returned
        // object only reports whether the lookup succeeded.
        RetornGetResolucionMarcaOperacio retornGetResolucionLlistaValores = getResolucionListaValores(marca, resolucion);

        Object[] selectedNames = null;
        StringBuilder salida = new StringBuilder();
        String resDialeg = null;

        // A failed lookup is checked before the list size, so it gets the combined "not resolved"
        // label rather than the "empty list" one.
        if (!retornGetResolucionLlistaValores.isOperacioOK())
            return fusionMarcaNoResoltaOBuida(initialValues, ident, resDialeg, messages.getString("dialog.fussion.MarcaNoResolta.label") + messages.getString("dialog.fussion.BD.label"), content, xTextRange);

        else if (resolucion.size() == 0) {
            return fusionMarcaNoResoltaOBuida(initialValues, ident, resDialeg, messages.getString("dialog.fussion.LlistaBuida.label"), content, xTextRange);

        } else
            return fusionMarcaOk(content, ident, initialValues, xTextRange, type, idEstil, resolucion, selectedNames, salida);


    }

    /**
     * labelText is the dialog label; the caller always passes resDialeg as null, so the only
     * prefill is a remembered answer.
     */
    private int fusionMarcaNoResoltaOBuida(Map<String, Object> initialValues, String ident, String resDialeg, String labelText, String content, XTextRange xTextRange) {
        if (initialValues.containsKey(ident))
            resDialeg = String.valueOf(initialValues.get(ident));

        resDialeg = AppletScrollTextBoxDialog.showDialog(labelText, content, resDialeg);
        if (AppletScrollTextBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletScrollTextBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        // Only a non-blank answer replaces the remembered one, so a blank answer leaves the
        // earlier value in place for the next dialog.
        if (StringUtils.isNotBlank(resDialeg))
            initialValues.put(ident, resDialeg);

        // A non-null blank answer is still inserted, replacing the field with empty text.
        if (null != resDialeg)
            fusionarMarca(xTextRange, resDialeg);
        return RESPOSTA_ACCEPTED;
    }

    private int fusionMarcaOk(String content, String ident, Map<String, Object> initialValues, XTextRange xTextRange, String type, String idEstil, List<String> resolucion, Object[] selectedNames, StringBuilder salida) {
        // A type that is neither LN nor LA leaves selectedNames null, so nothing is inserted, yet
        // RESPOSTA_ACCEPTED is still returned.
        if (type.equals("LN")) {
            // Slot 0 holds the "(L) optional" label, so resolved value i sits at i+1; three values
            // give four options.
            String[] opciones = new String[resolucion.size() + 1];
            opciones[0] = messages.getString("dialog.fussion.L.optional");
            for (int i = 0; i < resolucion.size(); i++) {
                opciones[i + 1] = resolucion.get(i);
            }

            int[] initialIndices;
            // Earlier selections are stored under ident + "_index" as an int[], separate from text
            // answers stored under ident.
            if (initialValues.containsKey(ident + "_index"))
                initialIndices = (int[]) initialValues.get(ident + "_index");
            else
                initialIndices = new int[0];

            int[] selectedValues = AppletListDialog.showListDialog(messages.getString("dialog.fussion.LN.label"),
                    content,
                    opciones,
                    initialIndices);
            if (AppletListDialog.isStopped())
                return RESPOSTA_STOPPED;
            if (AppletListDialog.isCancelled())
                return RESPOSTA_CANCELLED;

            // The raw indices are remembered so that reopening the mark preselects the same rows.
            initialValues.put(ident + "_index", selectedValues);
            selectedNames = new Object[selectedValues.length];
            for (int i = 0; i < selectedNames.length; i++) {
                // Choosing index 0 yields the optional label itself, which formatejarLista later
                // drops.
                selectedNames[i] = opciones[selectedValues[i]];
            }
        } else if (type.equals("LA")) {
            selectedNames = resolucion.toArray();
        }

        formatejarLista(xTextRange, idEstil, selectedNames, salida);
        return RESPOSTA_ACCEPTED;
    }

    private void formatejarLista(XTextRange xTextRange, String idEstil, Object[] selectedNames, StringBuilder salida) {
        if (selectedNames != null) {
            int n = 0;
            for (int i = 0; i < selectedNames.length; i++) {
                // The optional label is skipped, and n counts only the values written, so
                // separators and numbering start at the first real value.
                if (!StringUtils.equals(selectedNames[i].toString(), messages.getString("dialog.fussion.L.optional"))) {
                    // Everything up to and including the first '#' is removed, so "A1#Text"
                    // becomes "Text"; the array entry is overwritten in place.
                    if (selectedNames[i].toString().contains("#"))
                        selectedNames[i] = selectedNames[i].toString().substring(selectedNames[i].toString().indexOf("#") + 1, selectedNames[i].toString().length());
                    salida = getLlistaFormatejada(idEstil, selectedNames, salida, i, n++);
                }
            }
            // This runs whenever a selection exists, even if every entry was the optional label
            // and salida is empty.
            fusionarMarca(xTextRange, salida);
        }
    }

    /**
     * The builder is returned because styles 6 and others replace it when n, the position among
     * the values written, is 0. For A and B, style 5 gives "A, B", style 6 gives " • A\n • B\n",
     * and any other style gives "1. A\n2. B\n".
     */
    private StringBuilder getLlistaFormatejada(String idEstil, Object[] selectedNames, StringBuilder salida, int i, int n) {
        if (idEstil.equals("5")) {
            if (n != 0)
                salida.append(", ").append(selectedNames[i]);
            else
                salida.append(selectedNames[i]);
        } else if (idEstil.equals("6")) {
            if (n != 0)
                salida.append(" • ").append(selectedNames[i]).append("\n");
            else
                salida = new StringBuilder(" • ").append(selectedNames[i]).append("\n");
        } else {
            if (n != 0)
                salida.append(n + 1).append(". ").append(selectedNames[i]).append("\n");
            else
                salida = new StringBuilder("1. ").append(selectedNames[i]).append("\n");

        }
        return salida;
    }
}
