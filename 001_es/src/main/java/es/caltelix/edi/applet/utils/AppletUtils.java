package es.caltelix.edi.applet.utils;

import cat.gencat.justicia.edi.applet.utils.AppletLogger;
import cat.gencat.justicia.edi.applet.utils.time.BootstrapTime;

import com.sun.star.beans.Property;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XPrintable;

import es.caltelix.tra.model.xmlbeans.TraMarquesPlantillaRetornDocument;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class AppletUtils {

    /**
     * Constants
     */
    public static final String HIDDEN = "Hidden";

    /**
     * Este método sustituye las vocales acentuadas por las no acentuadas
     * 
     * @param string
     * @return
     */
    public static String removeDiacriticalMarks(String string) {
        try {
            // NFD splits each accented letter into its base letter plus a combining mark, so
            // removing the marks leaves the base letter. For example, "acción" becomes "accion".
            return Normalizer.normalize(string, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception e) {
            // Any failure, including a null input, returns the argument unchanged instead of
            // propagating.
            return string;
        }
    }

    /**
     * Damos la ruta origen
     * 
     * @param url
     * @return
     */
    public static String damePath(String url) {
        // Damos el path origen
        String path = url;
        // Everything from the last dot onwards is cut off, so "a/b/doc.odt" gives "a/b/doc". A dot
        // inside a directory name is cut the same way when the file name has no dot. A string with
        // no dot comes back unchanged.
        if (url.lastIndexOf(".") > -1) {
            path = url.substring(0, url.lastIndexOf("."));
        }
        return path;
    }

    /**
     * Convierte un número en un String
     */
    public static String number2string(int numero, String idioma, String tipus) {
        int[] e = new int[3]; // Descomposición en centenas, decenas y unidades
        int[] d = new int[3]; // Descomposición en millones, millares y unidades
        String[] s = new String[3]; // String con cada millón, millar y
                                    // centena
        // Números
        String[] u = new String[9];
        String[] m = new String[9];
        String[] p = new String[9];
        String[] c = new String[9];
        String r = ""; // Numero descompuesto en 3 millares

        // Inicialización de numeros
        if (StringUtils.equals(idioma, "CAT")) {
            numberCatalan(tipus, u, m, p, c);
        } else if (StringUtils.equals(idioma, "ESP")) {
            numberCastella(tipus, u, m, p, c);
        }

        // The number is left-padded with zeros and its last nine characters are kept. For example,
        // 2345 becomes "000002345", so d = {0, 2, 345} for millions, thousands and units.
        r = ltrim("000000000" + numero);
        r = r.substring(r.length() - 9, r.length());
        d[0] = Integer.parseInt(r.substring(0, 3));
        d[1] = Integer.parseInt(r.substring(3, 6));
        d[2] = Integer.parseInt(r.substring(6, 9));

        s[0] = "";
        s[1] = "";
        s[2] = "";
        // Every group is built before the joining steps below, because millons and milers read
        // s[0] and s[1].
        for (int i = 0; i < 3; i++) { // Proceso de 3 centenas en el orden
                                      // del array
            centenes(idioma, e, d, s, u, m, p, c, i);

        } // Fin del bucle for de centenas

        // Proceso de millones
        r = "";
        // The groups are joined in the order millions, thousands, units. Each step appends to r,
        // so this order must be kept.
        r = millons(idioma, d, s, r);

        // Proceso de miles
        r = milers(d, s, r);

        // Proceso de unidades
        if (d[2] > 0) {
            // A zero units group adds nothing, so 2000 gives just "dos mil".
            r = r + " " + ltrim(s[2]);
        }

        return ltrim(r);
    }

    // Inicialización de numeros en catalan
    private static void numberCatalan(String tipus, String[] u, String[] m, String[] p, String[] c) {
        if (StringUtils.equals(tipus, "S")) {
            u[0] = "u";
            u[1] = "dos";
        } else if (StringUtils.equals(tipus, "M")) {
            u[0] = "un";
            u[1] = "dos";
        } else if (StringUtils.equals(tipus, "F")) {
            u[0] = "una";
            u[1] = "dues";
        }

        m[0] = "deu";
        p[0] = "onze";
        m[1] = "vint";
        p[1] = "dotze";

        u[2] = "tres";
        m[2] = "trenta";
        p[2] = "tretze";
        u[3] = "quatre";
        m[3] = "quaranta";
        p[3] = "catorze";
        u[4] = "cinc";
        m[4] = "cinquanta";
        p[4] = "quinze";
        u[5] = "sis";
        m[5] = "seixanta";
        p[5] = "setze";
        u[6] = "set";
        m[6] = "setanta";
        p[6] = "disset";
        u[7] = "vuit";
        m[7] = "vuitanta";
        p[7] = "divuit";
        u[8] = "nou";
        m[8] = "noranta";
        p[8] = "dinou";
        c[0] = "cent";

        if (StringUtils.equals(tipus, "M") || (StringUtils.equals(tipus, "S"))) {
            c[1] = "dos-cents";
            c[2] = "tres-cents";
            c[3] = "quatre-cents";
            c[4] = "cinc-cents";
            c[5] = "sis-cents";
            c[6] = "set-cents";
            c[7] = "vuit-cents";
            c[8] = "nou-cents";
        } else if (StringUtils.equals(tipus, "F")) {
            c[1] = "dues-centes";
            c[2] = "tres-centes";
            c[3] = "quatre-centes";
            c[4] = "cinc-centes";
            c[5] = "sis-centes";
            c[6] = "set-centes";
            c[7] = "vuit-centes";
            c[8] = "nou-centes";
        }
    }

    // Inicialización de numeros en castellano
    private static void numberCastella(String tipus, String[] u, String[] m, String[] p, String[] c) {
        // u[x] = [ uno | dos | tres | cuatro | cinco | seis |
        // siete | ocho | nueve ] Singular
        // u[x] = [ uno | dos | tres | cuatro | cinco | seis |
        // siete | ocho | nueve ] Masculino
        // u[x] = [ una | dos | tres | cuatro | cinco | seis |
        // siete | ocho | nueve ] Femenino
        // m[x] = [ diez | veinte | treinta | cuarenta |
        // cincuenta | sesenta | setenta | ochenta | noventa ]
        // p[x] = [ once | doce | trece | catorce | quince |
        // dieciséis | diecisiete | dieciocho | diecinueve ]
        // c[x] = [ cien | doscientos | trescientos |
        // cuatrocientos | quinientos | seiscientos | setecientos
        // | ochocientos | novecientos ] Masculino
        // c[x] = [ cien | doscientas | trescientas |
        // cuatrocientas | quinientas | seiscientas | setecientas
        // | ochocientas | novecientas ] Femenino

        if (StringUtils.equals(tipus, "S")) {
            u[0] = "uno";
        } else if (StringUtils.equals(tipus, "M")) {
            u[0] = "uno";
        } else if (StringUtils.equals(tipus, "F")) {
            u[0] = "una";
        }

        m[0] = "diez";
        p[0] = "once";
        u[1] = "dos";
        m[1] = "veinte";
        p[1] = "doce";
        u[2] = "tres";
        m[2] = "treinta";
        p[2] = "trece";
        u[3] = "cuatro";
        m[3] = "cuarenta";
        p[3] = "catorce";
        u[4] = "cinco";
        m[4] = "cincuenta";
        p[4] = "quince";
        u[5] = "seis";
        m[5] = "sesenta";
        p[5] = "dieciséis";
        u[6] = "siete";
        m[6] = "setenta";
        p[6] = "diecisiete";
        u[7] = "ocho";
        m[7] = "ochenta";
        p[7] = "dieciocho";
        u[8] = "nueve";
        m[8] = "noventa";
        p[8] = "diecinueve";
        c[0] = "cien";

        if (StringUtils.equals(tipus, "M") || (StringUtils.equals(tipus, "S"))) {
            c[1] = "doscientos";
            c[2] = "trescientos";
            c[3] = "cuatrocientos";
            c[4] = "quinientos";
            c[5] = "seiscientos";
            c[6] = "setecientos";
            c[7] = "ochocientos";
            c[8] = "novecientos";
        } else if (StringUtils.equals(tipus, "F")) {
            c[1] = "doscientas";
            c[2] = "trescientas";
            c[3] = "cuatrocientas";
            c[4] = "quinientas";
            c[5] = "seiscientas";
            c[6] = "setecientas";
            c[7] = "ochocientas";
            c[8] = "novecientas";
        }
    }

    // Proceso de centenas
    private static void centenes(String idioma, int[] e, int[] d, String[] s, String[] u,
            String[] m, String[] p, String[] c, int i) {
        // The group is padded to exactly three digits, so 45 is read as e = {0, 4, 5}.
        String r = ltrim("000" + d[i]);
        r = r.substring(r.length() - 3, r.length());

        // Descomposición en centenas, decenas y unidades
        e[0] = Integer.parseInt(r.substring(0, 1));
        e[1] = Integer.parseInt(r.substring(1, 2));
        e[2] = Integer.parseInt(r.substring(2, 3));

        // Proceso de centenas
        if (e[0] > 0) {
            centenesToString(idioma, e, s, c, i);
        }

        // Each group starts from the plain Spanish units; only "veinti" below sets the accented
        // forms, for this group alone.
        if (StringUtils.equals(idioma, "ESP")) {
            u[1] = "dos";
            u[2] = "tres";
            u[5] = "seis";
        }

        // Proceso de decenas

        if (e[1] > 0) {
            // From 10 to 19 a single word from p is used, which is why the units step below skips
            // e[1] == 1.
            if (e[1] == 1) {
                decimesToString(idioma, e, s, p, i);
            } else { // Resto de decenas
                if (e[2] == 0) { // Si no existen unidades
                    s[i] = s[i] + m[e[1] - 1];
                } else {
                    vintiToString(idioma, e, s, u, m, i);
                }
            }
        }

        // Proceso de unidades
        if (e[2] > 0 && e[1] != 1) {
            // In the millions and thousands groups a trailing one is written "un" ("ún" after
            // Spanish "veinti"), whatever the tipus. For example, 21000 builds "vint-i-un" or
            // "veintiún" for the thousands group.
            if (i < 2 && e[2] == 1) { // Millones o millares acabados en uno
                s[i] = s[i] + (StringUtils.equals(idioma, "ESP") && e[1] == 2 ? "ún" : "un");
            } else {
                s[i] = s[i] + u[e[2] - 1];
            }
        }
    }

    // Proceso de centenas
    private static void centenesToString(String idioma, int[] e, String[] s, String[] c, int i) {
        // Catalan always says "cent". Spanish uses "cien" only for exactly 100 and "ciento" when
        // tens or units follow.
        if (e[0] == 1) { // Un centena
            if (StringUtils.equals(idioma, "CAT")) {
                s[i] = "cent ";
            } else if (e[1] == 0 && e[2] == 0) {
                s[i] = "cien ";
            } else {
                s[i] = "ciento ";
            }
        } else {
            // The hundreds word overwrites s[i] rather than appending to it. This relies on s[i]
            // being empty at the start of each group.
            s[i] = c[e[0] - 1] + " ";
        }
    }

    // Proceso de decenas
    private static void decimesToString(String idioma, int[] e, String[] s, String[] p, int i) {
        if (e[2] == 0) {
            if (StringUtils.equals(idioma, "CAT")) {
                s[i] = s[i] + "deu";
            } else {
                s[i] = s[i] + "diez";
            }
        } else {
            s[i] = s[i] + p[e[2] - 1];
        }
    }

    // Proceso de las veintis y resto de decenas.
    private static void vintiToString(String idioma, int[] e, String[] s, String[] u, String[] m,
            int i) {
        // The Spanish branch rewrites entries of the shared u table: accented forms for 22, 23 and
        // 26 after "veinti", plain forms otherwise. centenes resets the plain forms at the start
        // of every group, so the accented ones never reach a later group.
        if (e[1] == 2) {
            if (StringUtils.equals(idioma, "CAT")) {
                s[i] = s[i] + "vint-i-";
            } else {
                s[i] = s[i] + "veinti";
                u[5] = "séis";
                u[1] = "dós";
                u[2] = "trés";
            }
        } else {
            if (StringUtils.equals(idioma, "CAT")) {
                // Catalan joins tens and units with a hyphen, as in "trenta-dos". Spanish uses " y
                // ", as in "treinta y dos".
                s[i] = s[i] + m[e[1] - 1] + "-";
            } else {
                s[i] = s[i] + m[e[1] - 1] + " y ";
                u[5] = "seis";
                u[1] = "dos";
                u[2] = "tres";
            }
        }
    }

    // Proceso de millones
    private static String millons(String idioma, int[] d, String[] s, String r) {
        // Exactly one million uses fixed text and ignores s[0]. Any larger count prefixes the
        // spelled group.
        if (d[0] > 0) { // Existen millones
            if (d[0] == 1) { // Un millon
                if (StringUtils.equals(idioma, "CAT")) {
                    r = "un milió";
                } else {
                    r = "un millón";
                }
            } else { // Más de un millon
                if (StringUtils.equals(idioma, "CAT")) {
                    r = s[0] + " milions";
                } else {
                    r = s[0] + " millones";
                }
            }
        }
        return r;
    }

    // Proceso de miles
    private static String milers(int[] d, String[] s, String r) {
        if (d[1] > 0) { // Existen millares o miles
            // Exactly one thousand is written as a bare "mil", with no "un" before it.
            if (d[1] == 1) {
                r = r + " mil";
            } else { // Más de un millar
                r = r + " " + ltrim(s[1]) + " mil";
            }
        }
        return r;
    }

    /**
     * Formateamos la fecha
     * 
     * @param fecha
     * @param idioma
     * @param tipus
     * @return
     */
    public static String fecha2string(String fecha, String idioma, String tipus) {
        if (StringUtils.isNotBlank(fecha) && !"null".equals(String.valueOf(fecha))) {
            String dia = "";
            String mes = "";
            String ano = "";
            String mesSt = "";
            dia = fecha.substring(0, 2);
            mes = fecha.substring(3, 5);
            ano = fecha.substring(6, 10);
            String restante = "";
            try {
                // Input shorter than 11 characters throws here, and the exception is swallowed.
                // restante then stays empty, so date-only strings are accepted.
                restante = fecha.substring(11);
            } catch (Exception e) {
            }
            // With tipus "DMx" the day stays numeric, minus its leading zero, and the year keeps
            // its digits. Any other tipus spells both the day and the year in words.
            if (!StringUtils.equals(tipus, "DMx")) {
                dia = number2string(Integer.parseInt(dia), idioma, tipus);
                ano = number2string(Integer.parseInt(ano), idioma, tipus);
            } else {
                dia = getDia(dia);
            }

            // Obtención del mes en string
            if (StringUtils.equals(idioma, "ESP")) {
                mesSt = getMesStCastellano(mes, mesSt);
            } else if (StringUtils.equals(idioma, "CAT")) {
                mesSt = getMesStCatalan(mes, mesSt);
            }
            // Trailing text is dropped in "DMx" mode.
            if (restante.length() > 0 && !tipus.equals("DMx")) {
                return (dia + mesSt + " de " + ano + " " + restante);
            } else {
                return (dia + mesSt + " de " + ano);
            }
        } else {
            return "";
        }

    }

    /**
     * Only "01" to "09" lose their leading zero. Every other value is returned as given.
     */
    private static String getDia(String dia) {
        if (dia.equals("01")) {
            dia = "1";
        }
        if (dia.equals("02")) {
            dia = "2";
        }
        if (dia.equals("03")) {
            dia = "3";
        }
        if (dia.equals("04")) {
            dia = "4";
        }
        if (dia.equals("05")) {
            dia = "5";
        }
        if (dia.equals("06")) {
            dia = "6";
        }
        if (dia.equals("07")) {
            dia = "7";
        }
        if (dia.equals("08")) {
            dia = "8";
        }
        if (dia.equals("09")) {
            dia = "9";
        }
        return dia;
    }

    /**
     * An unknown month returns mesSt unchanged, which the only caller passes in as "". Months
     * starting with a vowel use "d'" instead of " de ".
     */
    private static String getMesStCatalan(String mes, String mesSt) {
        if (mes.equals("01")) {
            mesSt = " de gener";
        } else if (mes.equals("02")) {
            mesSt = " de febrer";
        } else if (mes.equals("03")) {
            mesSt = " de març";
        } else if (mes.equals("04")) {
            mesSt = " d'abril";
        } else if (mes.equals("05")) {
            mesSt = " de maig";
        } else if (mes.equals("06")) {
            mesSt = " de juny";
        } else if (mes.equals("07")) {
            mesSt = " de juliol";
        } else if (mes.equals("08")) {
            mesSt = " d'agost";
        } else if (mes.equals("09")) {
            mesSt = " de setembre";
        } else if (mes.equals("10")) {
            mesSt = " d'octubre";
        } else if (mes.equals("11")) {
            mesSt = " de novembre";
        } else if (mes.equals("12")) {
            mesSt = " de desembre";
        }
        return mesSt;
    }

    private static String getMesStCastellano(String mes, String mesSt) {
        if (mes.equals("01")) {
            mesSt = " de enero";
        } else if (mes.equals("02")) {
            mesSt = " de febrero";
        } else if (mes.equals("03")) {
            mesSt = " de marzo";
        } else if (mes.equals("04")) {
            mesSt = " de abril";
        } else if (mes.equals("05")) {
            mesSt = " de mayo";
        } else if (mes.equals("06")) {
            mesSt = " de junio";
        } else if (mes.equals("07")) {
            mesSt = " de julio";
        } else if (mes.equals("08")) {
            mesSt = " de agosto";
        } else if (mes.equals("09")) {
            mesSt = " de septiembre";
        } else if (mes.equals("10")) {
            mesSt = " de octubre";
        } else if (mes.equals("11")) {
            mesSt = " de noviembre";
        } else if (mes.equals("12")) {
            mesSt = " de diciembre";
        }
        return mesSt;
    }

    /**
     * Elimina espacios al principio de un String
     * 
     * @param source
     *            String
     * @return String
     */
    public static String ltrim(String source) {
        // Only leading whitespace is removed. Trailing spaces are kept.
        return source.replaceAll("^\\s+", "");
    }

    /**
     * Se trocea un string en trozos mediante el separador, se eliminan los
     * espacios al principio y final, y se retira los trozos vacios generados.
     * 
     * @param paramValue
     * @param separator
     * @return
     */
    public static String[] split(String paramValue, String separator) {
        // Null or blank input leaves this empty array as the result, because StringUtils.split
        // returns null for null.
        String[] retorn = new String[0];
        // Proceso
        String[] temporal = StringUtils.split(StringUtils.trim(paramValue), separator);
        if (temporal != null) {
            temporal = StringUtils.stripAll(temporal);
        }
        if (temporal != null) {
            Vector<String> vector = new Vector<String>();
            String valor = null;
            for (int i = 0, length = temporal.length; i < length; i++) {
                valor = temporal[i];
                if (StringUtils.isNotEmpty(valor)) {
                    vector.add(valor);
                }
                // The result array is rebuilt on every pass, so it ends up holding all the
                // non-empty pieces in order.
                retorn = vector.toArray(new String[vector.size()]);
            }
        }
        return retorn;
    }

    /**
     * Contamos los documentos totales seleccionados
     * 
     * @return
     */
    public static int countDocuments(Document document) {
        int count = 0;
        if (StringUtils.isNotBlank(document.getDocumentUrl())) {
            count++;
        }
        count += document.getDocumentsPe().size();
        return count;
    }

    /**
     * Copia un fichero de recursos a un fichero local Devuelve el path del
     * fichero copiado una vez acabada la operación. Para los recursos debe
     * utilizarse el slash como separador de carpetas siempre (para
     * independizarse de semánticas distintas de las de URL).
     * 
     * @param destinyPath
     * @param filePath
     * @return
     * @throws Exception
     */
    public static String copyFile(String destinyPath, String filePath) throws Exception {
        // The target is destinyPath joined with the resource path, so its parent directories must
        // already exist. An existing file is overwritten.
        byte buffer[] = new byte[4096];
        String destinyfilePath = "";
        try (BufferedInputStream bis = new BufferedInputStream(
                AppletUtils.class.getResourceAsStream(filePath))) {
            int length = -1;
            // Creamos el fichero
            File fichero = new File(destinyPath, filePath);
            destinyfilePath = fichero.getPath();
            fichero.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(fichero);) {
                while ((length = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
            }
        }
        return destinyfilePath;
    }

    // Calculamos el color en función del color seleccionado
    public static int calcColor(Color c) {
        String hexred = Integer.toHexString(c.getRed());
        // Each channel is padded to two hex digits. Without this, a value such as 8 would shift
        // the other channels.
        if (hexred.length() == 1) {
            hexred = "0" + hexred;
        }

        String hexgreen = Integer.toHexString(c.getGreen());
        if (hexgreen.length() == 1) {
            hexgreen = "0" + hexgreen;
        }

        String hexblue = Integer.toHexString(c.getBlue());
        if (hexblue.length() == 1) {
            hexblue = "0" + hexblue;
        }

        String hex = hexred + hexgreen + hexblue;
        return Integer.parseInt(hex, 16);
    }

    /**
     * If an entry with the same Name exists, it is replaced inside the caller's array and that
     * same array is returned. Otherwise a new array one element longer is returned. A null values
     * array gives an array holding only value.
     */
    public static PropertyValue[] addArgument(PropertyValue[] values, PropertyValue value) {
        int i = 0;
        if (values != null) {
            i = values.length;
        }
        for (int j = 0; j < i; j++) {
            if (values[j].Name.equals(value.Name)) {
                values[j] = value;
                return values;
            }
        }
        PropertyValue[] result = new PropertyValue[i + 1];
        for (int k = 0; k < i; k++) {
            result[k] = values[k];
        }
        result[i] = value;
        return result;
    }

    // printingProperties
    public static PropertyValue[] getPrinterOpts(XPrintable xPrintable, String impressora) {
        PropertyValue[] printerOpts = xPrintable.getPrinter();
        // Assumes the first entry returned by getPrinter is the printer name. The array is changed
        // in place and returned; it is not passed back to setPrinter here.
        if (!impressora.equals(printerOpts[0].Value)) {
            printerOpts[0].Value = impressora;
        }
        return printerOpts;
    }

    // Generacion de las properties para addArgument
    public static PropertyValue[] getLoadPropsHiddenReadOnly() {
        PropertyValue[] loadPropsHidden = new PropertyValue[2];
        loadPropsHidden[0] = new PropertyValue();
        loadPropsHidden[0].Name = HIDDEN;
        loadPropsHidden[0].Value = true;
        loadPropsHidden[1] = new PropertyValue();
        loadPropsHidden[1].Name = "ReadOnly";
        loadPropsHidden[1].Value = true;
        return loadPropsHidden;
    }

    // Generacion de las properties para addArgument
    public static PropertyValue[] getLoadPropsHidden() {
        PropertyValue[] loadPropsHidden = new PropertyValue[1];
        loadPropsHidden[0] = new PropertyValue();
        loadPropsHidden[0].Name = HIDDEN;
        loadPropsHidden[0].Value = true;
        return loadPropsHidden;
    }

    // Generacion de las properties para addArgument
    public static PropertyValue[] getPrintingProperties() {
        PropertyValue[] printingProperties = new PropertyValue[1];
        printingProperties[0] = new PropertyValue();
        // Wait=true makes the print call block until the job has been handed over.
        printingProperties[0].Name = "Wait";
        printingProperties[0].Value = true;
        return printingProperties;
    }

    /**
     * StoreToUrl
     * 
     * @return
     */
    public static PropertyValue[] getHiddenStoreProperties() {
        PropertyValue[] storeProps = new PropertyValue[2];
        storeProps[0] = new PropertyValue();
        storeProps[0].Name = "Overwrite";
        storeProps[0].Value = "true";
        storeProps[1] = new PropertyValue();
        storeProps[1].Name = HIDDEN;
        storeProps[1].Value = true;
        return storeProps;
    }

    /**
     * Printer properties
     * 
     * @param printerName
     * @return
     */
    public static PropertyValue[] getPrinterProperties(String printerName) {

        PropertyValue[] printerProperties = new PropertyValue[1];

        printerProperties[0] = new PropertyValue();
        printerProperties[0].Name = "Name";
        printerProperties[0].Value = printerName;

        return printerProperties;

    }

    /**
     * copies must parse as a short, or new Short throws NumberFormatException. duplex=true sends
     * DuplexMode LONGEDGE and false sends DuplexMode OFF.
     */
    public static PropertyValue[] getPrinterProperties(boolean duplex, String copies, String pages) {

        Short dup = com.sun.star.view.DuplexMode.OFF;
        if (duplex) {
            dup = com.sun.star.view.DuplexMode.LONGEDGE;
        }

        PropertyValue[] printerProperties = new PropertyValue[4];
        printerProperties[0] = new PropertyValue();
        printerProperties[0].Name = "Wait";
        printerProperties[0].Value = new Boolean(true);

        printerProperties[1] = new PropertyValue();
        printerProperties[1].Name = "CopyCount";
        printerProperties[1].Value = new Short(copies);

        printerProperties[2] = new PropertyValue();
        printerProperties[2].Name = "DuplexMode";
        printerProperties[2].Value = dup;

        printerProperties[3] = new PropertyValue();
        // Pages is only named when a page range is given. Otherwise the fourth slot is left as a
        // bare PropertyValue, so the array always has four entries.
        if (pages != null && !pages.isEmpty()) {
            printerProperties[3].Name = "Pages";
            printerProperties[3].Value = pages;
        }

        return printerProperties;

    }

    /**
     * Recorre el array de properties y hace un AppletLogger con cada una
     * 
     * @param properties
     */
    public static void prettyPrintProperties(PropertyValue[] properties) {

        if (properties != null) {
            for (PropertyValue propertyValue : properties) {
                AppletLogger.warn(propertyValue.Name + ": " + propertyValue.Value);
            }
        }
    }

    /**
     * Recorre el array de propiedades y las muestra por el log
     * 
     * @param xPropertySet
     */
    public static void prettyPrintProperties(XPropertySet xPropertySet) {

        Property[] properties = null;

        if (xPropertySet != null) {

            // Every property is logged. A property that fails to read is reported as an error and
            // does not stop the loop.
            properties = xPropertySet.getPropertySetInfo().getProperties();

            for (Property property : properties) {
                try {
                    AppletLogger.warn(property.Name + " : " + property.Type + " : "
                            + xPropertySet.getPropertyValue(property.Name));

                } catch (Exception e) {
                    AppletLogger.error(property.Name + " : " + property.Type + " : no value!");
                }
            }
        }
    }

    /**
     * Busca la posición donde se encuentra el campo dependiente
     * 
     * @param dependentTextField
     * @param currentComponent
     * @return
     */
    public static Point obtenirPosicioDependentField(XDependentTextField dependentTextField,
            XComponent currentComponent) {

        // Obtenemos la posición del campo dependiente en pixels
        XModel xModel = null;
        XController controller = null;
        XTextViewCursorSupplier xViewCursorSupplier = null;
        XTextViewCursor xTextViewCursor = null;
        int x = 0;
        int y = 0;

        xModel = UnoRuntime.queryInterface(XModel.class, currentComponent);
        controller = xModel.getCurrentController();
        xViewCursorSupplier = UnoRuntime
                .queryInterface(XTextViewCursorSupplier.class, controller);
        xTextViewCursor = xViewCursorSupplier.getViewCursor();
        XTextRange xTextRange = dependentTextField.getAnchor();

        xTextViewCursor.gotoRange(xTextRange, false);

        x = xTextViewCursor.getPosition().X;
        y = xTextViewCursor.getPosition().Y;

        return new Point(x, y);
    }

    // Obtenemos el XPropertySet de un objeto
    public static XPropertySet queryPropertySet(Object target) {
        // Returns null when target does not implement XPropertySet.
        return UnoRuntime.queryInterface(XPropertySet.class, target);
    }

    /**
     * Mostrar por el log el {@link Map} con el contenido de las marcas
     * 
     * @param map
     */
    public static void prettyPrintLlistaMarques(
            Map<String, TraMarquesPlantillaRetornDocument.TraMarquesPlantillaRetorn.LlistaGrupMarques.GM.LlistaMarca.M> map) {

        Iterator<String> iterator;
        String key;
        TraMarquesPlantillaRetornDocument.TraMarquesPlantillaRetorn.LlistaGrupMarques.GM.LlistaMarca.M marca;

        AppletLogger.warn("prettyPrintLlistaMarques()");

        iterator = map.keySet().iterator();

        while (iterator.hasNext()) {

            key = iterator.next();
            marca = map.get(key);

            AppletLogger.warn(key + " : " + marca);
        }
    }

    public static void setLoadURLTime(long time){
    	BootstrapTime.loadURLTime=time;
    	
    }
    
    public static void setAcceptOption(int index,String message){
    	// index must be inside the bounds of ACCEPT_OPTION, or this throws
    	// ArrayIndexOutOfBoundsException.
    	AppletConstants.ACCEPT_OPTION[index]=message;
    	AppletLocalization.getAppletMessages().getString("dialog.button.accept");
    	
    }
}
