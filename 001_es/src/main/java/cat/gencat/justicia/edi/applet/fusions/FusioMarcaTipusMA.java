/*
 * Asks the user for free text in a scroll text box and inserts it at the anchor of the mark's
 * field. The box is prefilled with any earlier answer stored in initialValues under the
 * identifier. It returns RESPOSTA_STOPPED when the dialog is stopped, RESPOSTA_CANCELLED when
 * cancelled and RESPOSTA_ACCEPTED otherwise.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;

import es.caltelix.edi.applet.dialog.AppletScrollTextBoxDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;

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
 *         && MA_1435620001000000000000000001564_10-5-_7_9_1_1_5 &&
 *         MA_1435620001000000000000000001565_3-2P0-_7_9_1\n1\n10_14_10
 * 
 *         && MA_1435620001000000000000000001566_3-2D0-_7_9_1\n3\n12\nJ
 *         </p>
 *         <p>
 *         La informació es demana des d'un camp de text i es fusiona tota
 *         seguida a la posició de la marca.
 *         </p>
 *
 */
public class FusioMarcaTipusMA extends FusioMarca {
    /**
     * Metode per fusionar una marca
     *
     * @param ident         l'identificador de la marca
     * @param content       el contingut a utilitzar al dialeg.
     * @param initialValues els valors inicials.
     */

    public int fusioMarcaTipusMA(String ident, String content, XDependentTextField dependentTextField, Map<String, Object> initialValues) throws Exception {
        String res = null;
        XTextRange xTextRange = dependentTextField.getAnchor();
        // This local bundle hides the inherited messages field within this method.
        ResourceBundle messages = AppletLocalization.getAppletMessages();

        if (initialValues.containsKey(ident)) {
            res = String.valueOf(initialValues.get(ident));
        }

        res = AppletScrollTextBoxDialog.showDialog(messages.getString("dialog.fussion.MA.label"), content, res);
        if (AppletScrollTextBoxDialog.isStopped())
            return RESPOSTA_STOPPED;
        if (AppletScrollTextBoxDialog.isCancelled())
            return RESPOSTA_CANCELLED;
        // A blank answer is not remembered, so an earlier value survives for the next prompt.
        if (StringUtils.isNotBlank(res)) {
            initialValues.put(ident, res);
        }
        // A non-null blank answer is still inserted, emptying the field.
        if (res != null) {
            fusionarMarca(xTextRange, res);
        }
        return RESPOSTA_ACCEPTED;

    }

}
