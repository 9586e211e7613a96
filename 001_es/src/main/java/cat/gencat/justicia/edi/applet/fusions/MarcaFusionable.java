/*
 * Holds what one mark needs for merging: the office text field, the mark name, its position and
 * its content. The field is transient, so after serialization getField returns null, while the
 * name, position and content are kept.
 */
package cat.gencat.justicia.edi.applet.fusions;

import java.awt.Point;
import java.io.Serializable;

/**
 *         Classe per emmagatzemar les dades necessaries per fusionar.
 */
public class MarcaFusionable implements Serializable {
    private static final long serialVersionUID = 1795335497241330260L;

    private transient Object field; //TextField del OpenOffice

    private String name; // "MA_12345_x-xxxPx_3" | "MB_12345_x-xx--123_7_A" | "LALN_12345_x-xxxPx_##" | "TA_12345_x-xxxPx_##" | "CR_LOC_CCOO_"

    private Point posicio; // 1,1 | 2,3 | 0,0 | 5,3

    private String content; // "texte a fusiona"

    public String getIdMarca() {
        // Returns the second "_" token, for example "12345" from "MA_12345_x". A name with no
        // underscore throws ArrayIndexOutOfBoundsException, and "MA__1" gives an empty id.
        return name.split("_")[1];
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.name);
        sb.append(",");
        sb.append(this.posicio);
        sb.append("]");
        return sb.toString();
    }

    public MarcaFusionable(Object field, String name, String content, Point posicio) {
        this.field = field;
        this.name = name;
        this.content = content;
        this.posicio = posicio;
    }

    //GETTERS

    /**
     * @return the field
     */
    public Object getField() {
        return field;
    }

    /**
     * @return the posicio
     */
    public Point getPosicio() {
        return posicio;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

}
