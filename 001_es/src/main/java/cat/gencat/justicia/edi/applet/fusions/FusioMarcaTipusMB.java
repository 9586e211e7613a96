/*
 * Resolves a mark to a single value and lets the user confirm or edit it before it is inserted at
 * the field anchor. If getResolucionValorUnico fails, the user types the value and the answer is
 * remembered in initialValues. If it succeeds, the first value is formatted by style through
 * getDesdeResolucion and offered as the dialog's default. getDialogStoppedOrCancelled turns the
 * dialog state into the shared return codes: RESPOSTA_STOPPED, RESPOSTA_CANCELLED, and
 * RESPOSTA_ACCEPTED after insertion.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.model.MarcaResponseVieModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         <p>
 *         Classe que s'encarrega de fusionar possibles valors d'una marca a un
 *         camp.
 *         </p>
 *         <p>
 *         && MB_1435620001000000000000000000074_26-2-_7_9_1 &&
 *         MB_1435620001000000000000000000070_11-20000-_7_9_2 &&
 *         MB_1435620001000000000000000000039_3E0-_7_9_20110113 &&
 *         MB_1435620001000000000000000000068_2L0-_7_9_1
 *         </p>
 *         <p>
 *         El format del valor resolt es decideix segons l'estil, el tercer camp
 *         de l'identificador de la marca:
 *         </p>
 *         <ul>
 *         <li>Si l'estil és 1: es mostra el número en lletres en femení.
 *         <li>Si l'estil és 2: es mostra el número en lletres en masculí.
 *         <li>Si l'estil és 3: es mostra la data amb el format "DMx".
 *         <li>Si l'estil és 4: es mostra la data amb el format "S".
 *         <li>En qualsevol altre cas: es mostra el valor directament.
 *         </ul>
 *         <p>
 *         Si la marca no es pot resoldre, la informació es demana des d'un camp
 *         de text.
 *         </p>
 */
public class FusioMarcaTipusMB extends FusioMarca {

    /**
     * Metode per fusionar una marca
     *
     * @param ident         l'identificador de la marca
     * @param content       el contingut a utilitzar al dialeg.
     * @param initialValues els valors inicials.
     */
    public int fusioMarcaTipusMB(String ident, String content, MarcaResponseVieModel marca, AppletParams ap, XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception {
        String idEstil;
        String[] codiMarca = StringUtils.split(ident, "_");

        ResourceBundle messages = AppletLocalization.getAppletMessages();

        // With fewer than three underscore tokens the style is "", which falls through to showing
        // the raw value.
        idEstil = codiMarca.length >= 3 ? codiMarca[2] : "";

        XTextRange xTextRange = dependentTextField.getAnchor();

        List<String> resolucion = new ArrayList<>();
        String res = null;
        Integer respostaStopped;

        // The inherited lookup fills resolucion as a side effect; its boolean only reports
        // success.
        if (!getResolucionValorUnico(marca, resolucion)) {
            if (initialValues.containsKey(ident)) {
                res = String.valueOf(initialValues.get(ident));
            }
            res = AppletScrollTextBoxDialog.showDialog(messages.getString("dialog.fussion.MarcaNoResolta.label") + messages.getString("dialog.fussion.BD.label"), content, res);
            respostaStopped = getDialogStoppedOrCancelled();
            if (respostaStopped != null)
                return respostaStopped;

            if (StringUtils.isNotBlank(res)) {
                initialValues.put(ident, res);
            }
        } else {
            // An empty list, or an empty first value, leaves res null, so the dialog opens without
            // a default.
            if ((!resolucion.isEmpty() && StringUtils.isNotEmpty(resolucion.get(0)))) {
                res = getDesdeResolucion(ap, idEstil, resolucion);
            }
            // On this path the edited answer is not stored in initialValues, unlike the unresolved
            // path.
            res = AppletScrollTextBoxDialog.showDialog(messages.getString("dialog.fussion.BD.label"), content, res);
            respostaStopped = getDialogStoppedOrCancelled();
            if (respostaStopped != null)
                return respostaStopped;
        }
        if (res != null) {
            fusionarMarca(xTextRange, res);
        }
        return RESPOSTA_ACCEPTED;
    }

    /**
     * Stopped is checked before cancelled; null means neither, and the caller goes on to insert.
     */
    private Integer getDialogStoppedOrCancelled() {
        if (AppletScrollTextBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletScrollTextBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        return null;
    }

    /**
     * Styles 1 and 2 parse the value as an Integer, so non-numeric text throws
     * NumberFormatException. Styles 3 and 4 hand the date text to fecha2string with format "DMx"
     * or "S". All four use the template language from the applet parameter "idiomaPlantDoc". Any
     * other style returns the value unchanged.
     */
    private String getDesdeResolucion(AppletParams ap, String idEstil, List<String> resolucion) {
        String res;
        if (idEstil.equals("1")) {
            res = AppletUtils.number2string(new Integer(resolucion.get(0)), ap.get("idiomaPlantDoc"), "F");

        } else if (idEstil.equals("2")) {
            res = AppletUtils.number2string(new Integer(resolucion.get(0)), ap.get("idiomaPlantDoc"), "M");

        } else if (idEstil.equals("4")) {
            res = AppletUtils.fecha2string(resolucion.get(0), ap.get("idiomaPlantDoc"), "S");

        } else if (idEstil.equals("3")) {
            res = AppletUtils.fecha2string(resolucion.get(0), ap.get("idiomaPlantDoc"), "DMx");
        } else {
            res = resolucion.get(0);
        }
        return res;
    }
}
