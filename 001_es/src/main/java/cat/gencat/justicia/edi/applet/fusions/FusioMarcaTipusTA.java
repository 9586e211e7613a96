/*
 * Builds a Writer text table from the rows resolved for a mark and puts it where the mark's field
 * is anchored. fusioMarcaTipusTA resolves rows through the inherited getResolucionTablas and sizes
 * the table from the first row. It then inserts the table over the anchor range and applies the
 * header and border styles chosen by isBordeCabecera. fusioTaulaCells fills the cell text, and
 * finally the field's component is disposed. Failures are reported only by throwing, never through
 * a return code.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.BorderLine;
import com.sun.star.table.TableBorder;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.model.MarcaResponseVieModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *         <p>
 *         Classe que s'encarrega de fusionar possibles valors d'una marca a un
 *         camp.
 *         </p>
 *         <p>
 *         && TA_1435620001000000000000000000114_1-0D0-_7_9_000000002_0000000001 &&
 *         TA_1435620001000000000000000000114_1-0D0-_8_9_000000002_0000000001
 *         </p>
 *         <p>
 *         Una vegada resolta la marca es construeix una taula. Si l'estil és 8 o
 *         9 la primera fila és de títol amb fons gris. Si l'estil és 8 o 10 la
 *         taula es mostra amb bores.
 *         </p>
 */
public class FusioMarcaTipusTA extends FusioMarca {
    /**
     * Metode per fusionar una marca
     *
     * @param xCurrentComponent el component de Libreoffice
     * @param ident             l'identificador de la marca
     * @param field             el field per poder modificar el contingut final
     * @param dependentTextField   dependentTextField que utilitzem pel posicionament del cursor.
     * @param ap                els parametres de l'Applet.
     * @param marca             MarcaResponseVieModel fusionat del api.
     */
    public void fusioMarcaTipusTA(Object field, XComponent xCurrentComponent, String ident, MarcaResponseVieModel marca, AppletParams ap, XDependentTextField dependentTextField) throws Exception {
        String[] codiMarca = StringUtils.split(ident, "_");
        String idEstil;
        XTextRange xTextRange;
        xTextRange = dependentTextField.getAnchor();

        // The style is the third underscore token, for example "7" in "TA_…_7_9_…"; a missing
        // token gives "", meaning no borders and no header.
        idEstil = codiMarca.length >= 3 ? codiMarca[2] : "";
        List<List<String>> resolucion = new ArrayList<>();
        RetornGetResolucionMarcaOperacio retornGetResolucionTablas = getResolucionTablas(marca, resolucion);

        // A failed lookup and an empty result both throw a bare Exception, leaving the field
        // untouched.
        if (!retornGetResolucionTablas.isOperacioOK()) {
            throw new Exception();
        }

        if (resolucion.isEmpty()) {
            throw new Exception();
        }

        // If the first row has no columns, nothing is built and the field is left in place.
        if (!resolucion.get(0).isEmpty()) {

            XComponent xFieldComponent = UnoRuntime.queryInterface(XComponent.class, field);
            EstilMarcaTA estilMarcaTA = isBordeCabecera(idEstil);
            boolean bordes = estilMarcaTA.isBordes();
            boolean cabecera = estilMarcaTA.isCabecera();
            int numRows;
            XMultiServiceFactory xWriterFactory = UnoRuntime.queryInterface(XMultiServiceFactory.class, xCurrentComponent);
            XTextTable xTable = UnoRuntime.queryInterface(XTextTable.class, xWriterFactory.createInstance("com.sun.star.text.TextTable"));
            XTextDocument mxDoc = UnoRuntime.queryInterface(XTextDocument.class, xCurrentComponent);

            // With a header the first resolved row is the title, so three resolved rows give three
            // table rows. Without one an extra row is added: three resolved rows give four, and
            // the cells are filled from row 1, which leaves row 0 empty.
            numRows = cabecera ? resolucion.size() : resolucion.size() + 1;

            // The column count comes from the first row only, so a later, longer row makes
            // getCellByPosition throw IndexOutOfBoundsException.
            xTable.initialize(numRows, resolucion.get(0).size());
            XText mxDocText = xTextRange.getText();
            // The cursor spans the field's anchor, which is the range the table will replace.
            XTextCursor mxDocCursor = mxDocText.createTextCursorByRange(xTextRange);

            //insereix taula al document
            mxDocText = mxDoc.getText();

            // With absorb set to true, the cursor's range (the field anchor) is replaced by the
            // table.
            mxDocText.insertTextContent(mxDocCursor, xTable, true);

            // Rows are read only after insertion, when the table belongs to the document.
            XIndexAccess xRows = xTable.getRows();

            setEstilsCabecera(cabecera, xRows);

            XPropertySet xTableProps = UnoRuntime.queryInterface(XPropertySet.class, xTable);

            // The whole table gets a transparent background; only the header row is given a
            // colour.
            xTableProps.setPropertyValue("BackTransparent", new Boolean(true));

            setEstilsBordes(bordes, xTableProps);

            fusioTaulaCells(resolucion, cabecera, xTable);

            xFieldComponent.dispose();


        }
    }

    private EstilMarcaTA isBordeCabecera(String idEstil) {
        if (idEstil.equals("10")) {
            // Bordes, sense cabecera
            return new EstilMarcaTA(true, false);
        } else if (idEstil.equals("9")) {
            // Sense bordes, amb cabecera
            return new EstilMarcaTA(false, true);
        } else if (idEstil.equals("8")) {
            // Amb bordes, amb cabecera
            return new EstilMarcaTA(true, true);
        } else {
            // Sense bordes, sense cabecera
            return new EstilMarcaTA(false, false);
        }
    }

    private void setEstilsCabecera(boolean cabecera, XIndexAccess xRows) throws com.sun.star.lang.IndexOutOfBoundsException, WrappedTargetException, UnknownPropertyException, PropertyVetoException, com.sun.star.lang.IllegalArgumentException {
        if (cabecera) {
            XPropertySet xRow = UnoRuntime.queryInterface(XPropertySet.class, xRows.getByIndex(0));
            xRow.setPropertyValue("BackTransparent", new Boolean(false));
            // The header row is made opaque and given the grey background 0xC0C0C0.
            xRow.setPropertyValue("BackColor", new Integer(0xC0C0C0));
        }
    }

    private void setEstilsBordes(boolean bordes, XPropertySet xTableProps) throws UnknownPropertyException, PropertyVetoException, com.sun.star.lang.IllegalArgumentException, WrappedTargetException {
        //Aplicar bordes
        BorderLine theLine = new BorderLine();
        theLine.Color = 0x000000;
        // Widths are in hundredths of a millimetre. A zero width is still applied when borders are
        // off, so the table ends up with no visible lines.
        if (bordes)
            theLine.OuterLineWidth = 10;
        else
            theLine.OuterLineWidth = 0;

        TableBorder bord = new TableBorder();
        bord.BottomLine = theLine;
        bord.TopLine = theLine;
        bord.RightLine = theLine;
        bord.LeftLine = theLine;
        bord.HorizontalLine = theLine;
        bord.VerticalLine = theLine;

        // Every line is marked valid so that all six borders, inner lines included, take the same
        // line.
        bord.IsBottomLineValid = true;
        bord.IsTopLineValid = true;
        bord.IsRightLineValid = true;
        bord.IsLeftLineValid = true;
        bord.IsHorizontalLineValid = true;
        bord.IsVerticalLineValid = true;

        xTableProps.setPropertyValue("TableBorder", bord);
    }

    private void fusioTaulaCells(List<List<String>> resolucion, boolean cabecera, XTextTable xTable) throws com.sun.star.lang.IndexOutOfBoundsException {
        //insereix info a les cel·les
        XCellRange xCellRange = UnoRuntime.queryInterface(XCellRange.class, xTable);
        XCell xCell = null;
        XText xCellText = null;

        // Without a header, resolved row 0 goes to table row 1; see the row count in
        // fusioMarcaTipusTA.
        int row = cabecera ? 0 : 1;
        for (int i = 0; i < resolucion.size(); i++) {
            List<String> fila = resolucion.get(i);
            for (int j = 0; j < fila.size(); j++) {
                xCell = xCellRange.getCellByPosition(j, row);
                xCellText = UnoRuntime.queryInterface(XText.class, xCell);
                xCellText.setString(fila.get(j));
            }
            row++;
        }
    }

}
