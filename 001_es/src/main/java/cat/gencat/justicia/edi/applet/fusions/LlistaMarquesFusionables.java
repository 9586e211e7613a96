/*
 * Collects the marks to be merged in two lists. The main list is kept sorted by field position
 * through afegirMarca, and the PE list keeps insertion order. Callers read the distinct mark
 * identifiers, the counts and the field objects from both lists, and can compare two collections
 * by mark names.
 */
package cat.gencat.justicia.edi.applet.fusions;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LlistaMarquesFusionables implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the main list is printed; PE marks are left out.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        MarcaFusionable marcaFusionable;
        for (Iterator<MarcaFusionable> itMarquesFusionables = listMarcaFusionable.iterator(); itMarquesFusionables.hasNext(); ) {
            marcaFusionable = itMarquesFusionables.next();
            sb.append(marcaFusionable);
        }
        sb.append("]");

        return sb.toString();
    }

    private List<MarcaFusionable> listMarcaFusionable = new ArrayList<MarcaFusionable>();
    /**
     * Filled by afegirMarcaPE in plain insertion order, with no position sorting.
     */
    private List<MarcaFusionable> listMarcaFusionablePE = new ArrayList<MarcaFusionable>();

    /**
     * The TreeSet sorts the identifiers and removes duplicates, so a mark that appears in both
     * lists is counted once here but twice in getTotalMarques.
     */
    public Set<String> getSetMarques() {
        Set<String> set = new TreeSet<String>();
        for (Iterator<MarcaFusionable> itMarquesFusionables = listMarcaFusionable.iterator(); itMarquesFusionables.hasNext(); ) {
            set.add(itMarquesFusionables.next().getIdMarca());
        }
        for (Iterator<MarcaFusionable> itMarquesFusionables = listMarcaFusionablePE.iterator(); itMarquesFusionables.hasNext(); ) {
            set.add(itMarquesFusionables.next().getIdMarca());
        }
        return set;
    }

    public int getTotalMarques() {
        return listMarcaFusionable.size() + listMarcaFusionablePE.size();
    }

    /**
     * The fields come out in the main list's position order, top to bottom and then left to right.
     */
    public Iterator<Object> llistaMarquesFields() {
        List<Object> fields = new ArrayList<Object>();
        for (Iterator<MarcaFusionable> itMarquesFusionables = listMarcaFusionable.iterator(); itMarquesFusionables.hasNext(); ) {
            MarcaFusionable mf = itMarquesFusionables.next();
            fields.add(mf.getField());
        }
        return fields.iterator();
    }

    public Iterator<Object> llistaMarquesPEFields() {
        List<Object> fields = new ArrayList<Object>();
        for (Iterator<MarcaFusionable> itMarquesFusionables = listMarcaFusionablePE.iterator(); itMarquesFusionables.hasNext(); ) {
            MarcaFusionable mf = itMarquesFusionables.next();
            fields.add(mf.getField());
        }
        return fields.iterator();
    }

    public LlistaMarquesFusionables() {
        listMarcaFusionable = new ArrayList<MarcaFusionable>();
    }

    public void afegirMarcaPE(MarcaFusionable marcaFusionable) {
        listMarcaFusionablePE.add(marcaFusionable);
    }

    // Insereix la marca mantenint la llista ordenada per posició
    public void afegirMarca(MarcaFusionable marcaFusionable) {
        // The new mark goes before the first existing mark at the same or a later position. With
        // marks at x=1 and x=3 on the same y, a new mark at x=2 is inserted at index 1. A mark at
        // an equal position goes ahead of the one already there.
        boolean afegit = false;
        for (int i = 0; i < listMarcaFusionable.size(); i++) {
            if (esPrimerCamp(marcaFusionable.getPosicio(), listMarcaFusionable.get(i).getPosicio())) {
                listMarcaFusionable.add(i, marcaFusionable);
                afegit = true;
                break;
            }
        }
        if (!afegit)
            listMarcaFusionable.add(marcaFusionable);
    }

    /**
     * Order matters: the lists must match in size and hold equal names at every index. target must
     * not be null.
     */
    public boolean isLlistesIguals(LlistaMarquesFusionables target) {
        if (listMarcaFusionable.size() != target.getListMarcaFusionable().size())
            return false;

        if (listMarcaFusionablePE.size() != target.getListMarcaFusionablePE().size())
            return false;

        for (int i = 0; i < listMarcaFusionable.size(); i++)
            if (!listMarcaFusionable.get(i).getName().equals(target.getListMarcaFusionable().get(i).getName()))
                return false;

        for (int i = 0; i < listMarcaFusionablePE.size(); i++)
            if (!listMarcaFusionablePE.get(i).getName().equals(target.getListMarcaFusionablePE().get(i).getName()))
                return false;

        return true;
    }

    /**
     * Indica si el camp p1 va abans del camp p2 o a la mateixa posicio,
     * comparant primer la Y i despres la X.
     */
    private boolean esPrimerCamp(Point p1, Point p2) {
        if (p1.y < p2.y)
            return true;
        if (p1.y == p2.y) {
            if (p1.x < p2.x || p1.x == p2.x)
                return true;
        } else if (p1.y > p2.y)
            return false;
        return false;
    }

    /**
     * The live list is returned, so changes made through it skip the position ordering kept by
     * afegirMarca.
     */
    public List<MarcaFusionable> getListMarcaFusionablePE() {
        return listMarcaFusionablePE;
    }


    public List<MarcaFusionable> getListMarcaFusionable() {
        return listMarcaFusionable;
    }
}
