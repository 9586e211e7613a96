/*
 * Standalone test harness that runs one pass of the BN mark resolution prompt outside the applet.
 * The constructor loads Catalan messages into the inherited messages field, which must be set
 * before testBN reads labels from it. testBN builds a fixed list of four test values for mark
 * BN_1234 and shows them in a list dialog with an optional no-choice entry first. It then prints
 * what each chosen index stands for and ends the process with an exit code that depends on how the
 * dialog was closed.
 */
package ixleNia;

import cat.gencat.justicia.edi.applet.fusions.FusioMarca;

import es.caltelix.edi.applet.dialog.AppletListDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.tra.model.xmlbeans.TraMarquesPlantillaRetornDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TestMarcas extends FusioMarca {

    TestMarcas() {
        // Localization has to run first, because getAppletMessages returns the bundle that this
        // call loaded.
        AppletLocalization.localizeApplet("applicationResources", new Locale("ca", "ES"));
        messages = AppletLocalization.getAppletMessages();
    }

    @SuppressWarnings("static-access")
    public static void main(String[] args) {
        TestMarcas main = new TestMarcas();
        try {
            main.testBN();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void testBN() throws Exception {
        TraMarquesPlantillaRetornDocument.TraMarquesPlantillaRetorn.LlistaGrupMarques.GM.LlistaMarca.M marca = null;
        Map<String, Object> initialValues = new HashMap<String, Object>();
        String ident = "BN_1234";
        String content = "content";

        // Splitting "BN_1234" on "_" gives ["BN","1234"], so idMarca is "1234"; an ident with no
        // underscore would make index 1 out of range.
        String[] codiMarca = StringUtils.split(ident,"_");
        String idMarca = codiMarca[1];

        List<Integer> seleccion = new ArrayList<Integer>();

        // valores de resolución de prueba
        List<String[]> resolucion = new ArrayList<String[]>();
        String[] r1 = {"1","valor 1"};
        resolucion.add(r1);
        String[] r2 = {"2","valor 2"};
        resolucion.add(r2);
        String[] r3 = {"3","valor 3"};
        resolucion.add(r3);
        String[] r4 = {"4","valor 4"};
        resolucion.add(r4);
        if (resolucion.size() == 0) {
            throw new Exception("No s'ha trobat valor de resolució per a la marca a l'arbre. IdMarca="+idMarca);
        }

        // The array holds one more slot than the value list, because slot 0 is the optional
        // no-choice label; value i sits at i+1, so with four values "valor 3" is at index 3.
        String[] opciones = new String[resolucion.size() + 1];
        opciones[0] = messages.getString("dialog.fussion.B.optional");
        for (int i=0;i < resolucion.size();i++){
            opciones[i + 1] = resolucion.get(i)[1];
        }

        // Empty by default so nothing is preselected; a selection stored under ident+"_index"
        // would be shown again as the starting choice.
        int[] initialIndices = new int[0];

        if (initialValues.containsKey(ident + "_index")) {
            initialIndices = (int[]) initialValues.get(ident + "_index");
        }

        int[] selectedIndices = AppletListDialog.showListDialog(
                messages.getString("dialog.fussion.BN.label"), content,
                opciones, initialIndices);

        System.out.println(Arrays.toString(selectedIndices));
        // Stop is checked before cancel: exit code 2 means stopped, 1 means cancelled and 0 means
        // normal completion.
        if (AppletListDialog.isStopped()) {
            System.exit(2);
        }
        if (AppletListDialog.isCancelled()) {
            System.exit(1);
        }
        // Almacenamos la selección del usuario.
        initialValues.put(ident + "_index", selectedIndices);

        // A null result leaves seleccion empty, so the loop below prints nothing.
        for (int i = 0; selectedIndices != null && i < selectedIndices.length; i++) {
            seleccion.add(new Integer(selectedIndices[i]));
        }

        // Walks the chosen indices from last to first; for example, index 2 prints "valor 2".
        for (int i = seleccion.size() - 1; i >= 0; i--) {

            int optionIndex = seleccion.get(i).intValue();
            if (optionIndex == 0) {
                // ocurre si no se selecciona ninguna opción del listado de fusion disponible (opcional)
                System.out.println("Sin Seleccion");
                // The section-removal message is printed only when the no-choice entry is the sole
                // selection.
                if (seleccion.size() == 1) {
                    // si no hemos seleccionado nada y solo había una marca, debemos eliminar la secció pues no tendría sentido mostarla
                    System.out.println("borrando seccion");
                }
            } else if (optionIndex > 0) {
                // Todo: tenemos que sustituir los valores de sección por el seleccionado por el celador
                System.out.println("resuelta e introducida seleccion "+optionIndex+" que se corresponde a "+opciones[optionIndex]);
            }
        }

        System.exit(0);

    }
}
