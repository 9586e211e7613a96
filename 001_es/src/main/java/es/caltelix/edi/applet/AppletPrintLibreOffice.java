package es.caltelix.edi.applet;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.document.XUndoManager;
import com.sun.star.document.XUndoManagerSupplier;
import com.sun.star.io.IOException;
import com.sun.star.style.BreakType;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;

import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

/**
 * Prints through the visible document by appending the extra generated documents to it, each on a
 * new page.
 */
public class AppletPrintLibreOffice {

  /**
   * Inserta el documento especificado por el parámetro <tt>document</tt> en el documento
   * principal, salvo el original y la primera copia
   * 
   * @param document
   * @param textCursor
   * @param xText
   * @param loadProps
   */
  private void imprimirDocumentPE(Document document, XTextCursor textCursor, XText xText,
      PropertyValue[] loadProps) throws Exception {
    // Leaves out both the original and the first copy; used when originals are not requested.
    if ((document.isDocumentOriginal()) || (document.isPrimeraCopia())) {

    } else {
      // Añadimos un salto de párrafo
      textCursor.gotoEnd(false);
      // The break uses the cursor's BreakType (PAGE_BEFORE), so each inserted document starts on
      // its own page.
      xText.insertControlCharacter(textCursor, ControlCharacter.PARAGRAPH_BREAK, false);
      // Cadena de acceso al fichero que queremos insertar
      XDocumentInsertable xDocumentInsertable = UnoRuntime
          .queryInterface(XDocumentInsertable.class, textCursor);
      // Insertion failures are printed to standard output and skipped, so the rest of the
      // documents are still appended.
      try {
        xDocumentInsertable.insertDocumentFromURL(document.getDocumentUrl(), loadProps);
      } catch (com.sun.star.lang.IllegalArgumentException ex) {
        System.out.println("No encuentra documento a insertar por fallo en ruta");
        System.out.println(ex);
      } catch (IOException ex) {
        System.out.println("Fallo en el documento a insertar");
        System.out.println(ex);
      }

      // Posicionamos en documento principal
      textCursor.gotoEnd(false);
    }
  }

  /**
   * Inserta el documento especificado por el parámetro <tt>document</tt> en el documento
   * principal, salvo el original
   * 
   * @param document
   * @param textCursor
   * @param xText
   * @param loadProps
   */
  private void imprimirDocumentPEOriginal(Document document, XTextCursor textCursor, XText xText,
      PropertyValue[] loadProps) throws Exception {
    // Leaves out only the original, so the first copy is included as well.
    if (document.isDocumentOriginal()) {

    } else {
      // Añadimos un salto de párrafo
      textCursor.gotoEnd(false);
      xText.insertControlCharacter(textCursor, ControlCharacter.PARAGRAPH_BREAK, false);
      // Cadena de acceso al fichero que queremos insertar
      XDocumentInsertable xDocumentInsertable = UnoRuntime
          .queryInterface(XDocumentInsertable.class, textCursor);
      try {
        xDocumentInsertable.insertDocumentFromURL(document.getDocumentUrl(), loadProps);
      } catch (com.sun.star.lang.IllegalArgumentException ex) {
        System.out.println("No encuentra documento a insertar por fallo en ruta");
        System.out.println(ex);
      } catch (IOException ex) {
        System.out.println("Fallo en el documento a insertar");
        System.out.println(ex);
      }

      // Posicionamos en documento principal
      textCursor.gotoEnd(false);
    }
  }


  /**
   * Inserta los documentos de PE en el doc principal
   * 
   * @param appletControllerRevised
   * @param indOriginal
   * @throws Exception
   */
  private void imprimirDocumentsPE(AppletControllerRevised appletControllerRevised,
      String indOriginal) throws Exception {
    XTextDocument xTextDocument = UnoRuntime.queryInterface(XTextDocument.class,
        appletControllerRevised.getXCurrentComponent());
    XText xText = xTextDocument.getText();
    XTextCursor textCursor = xText.createTextCursor();

    // Obtenemos la propiedad del cursor "BreakType" para seleccionar el
    // tipo de salto (para este caso solo página)
    XPropertySet cursorProperty = UnoRuntime.queryInterface(XPropertySet.class,
        textCursor);
    // Must be set before any paragraph break is inserted, since the breaks take the break type
    // from the cursor.
    cursorProperty.setPropertyValue("BreakType", BreakType.PAGE_BEFORE);

    // Formamos el array con las propiedades
    PropertyValue[] loadProps = new PropertyValue[1];
    loadProps[0] = new PropertyValue();
    loadProps[0].Name = "Hidden";
    loadProps[0].Value = Boolean.TRUE;

    Iterator<Document> it = appletControllerRevised.getGeneratedDocuments();
    while (it.hasNext()) {
      Document document = it.next();
      // Only "S" keeps the first copy; any other value, including empty, leaves out both the
      // original and the first copy.
      if ("S".equals(indOriginal)) {
        imprimirDocumentPEOriginal(document, textCursor, xText, loadProps);
      } else {
        imprimirDocumentPE(document, textCursor, xText, loadProps);
      }
    }
  }

  /**
   * Imprime el documento principal, insertando antes los documentos de PE si se acepta
   * 
   * @param appletControllerRevised
   * @param indOriginal
   * @throws Exception
   */
  public void printAction(AppletControllerRevised appletControllerRevised, String indOriginal)
      throws Exception {
    Document generatedDocument = appletControllerRevised.getGeneratedDocument();
    // Printing is refused while there are unsaved changes, with no exception for mode "I".
    if (appletControllerRevised.verificarCanvisComponents()) {
      EDIMessageDialog.showDialog(null,
          AppletLocalization.getAppletMessages().getString("dialog.print.save.message"),
          AppletLocalization.getAppletMessages().getString("dialog.print.save.title"),
          JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.WARNING);
    } else {

      // The appended documents make one undo action, undone once printed.
      XUndoManager undoManager = null;
      if (generatedDocument != null) {
        int numDocuments = AppletUtils.countDocuments(generatedDocument);
        // The count leaves out the one document that is skipped for "S" and the two skipped for
        // any other value, so the dialog number matches the documents that get appended. For
        // example, 5 documents with "N" gives 3.
        if (!"S".equals(indOriginal)) {
          numDocuments = numDocuments - 2;
        } else {
          numDocuments--;
        }
        if (numDocuments > 0) {
          // Mensaje para imprimir los documentos declarados como lanzar documento
          int opcion =
              JOptionPane
                  .showConfirmDialog(
                      new JFrame(),
                      AppletLocalization.getAppletMessages().getString(
                          "dialog.print.pedocuments.message"),
                      StringUtils.replace(
                          AppletLocalization.getAppletMessages().getString(
                              "dialog.print.pedocuments.title"), "{0}", String
                              .valueOf(numDocuments)), JOptionPane.YES_NO_OPTION);
          if (opcion == JOptionPane.YES_OPTION) {
            undoManager = UnoRuntime.queryInterface(
                XUndoManagerSupplier.class, appletControllerRevised.getXCurrentComponent())
                .getUndoManager();
            undoManager.enterUndoContext("printAction");
            try {
              imprimirDocumentsPE(appletControllerRevised, indOriginal);
            } finally {
              undoManager.leaveUndoContext();
            }
          }
        }

      }

      // Ahora imprimimos el doc principal
      PropertyValue[] printProperties = new PropertyValue[2];
      // Setting the flags for the print job
      printProperties[0] = new PropertyValue();
      // The print dispatch runs on the visible frame, so the appended documents are printed with
      // it.
      printProperties[0].Name = "Print";
      printProperties[0].Value = new Boolean(true);
      // Not asynchronous: the dispatch prints to the document's printer, without the office's
      // print dialog, and returns once it has printed, so the appended documents can be taken
      // out afterwards.
      printProperties[1] = new PropertyValue();
      printProperties[1].Name = "Asynchron";
      printProperties[1].Value = new Boolean(false);

      // Print
      appletControllerRevised.getXDispatchHelper().executeDispatch(
          appletControllerRevised.getXDispatchProvider(), ".uno:Print", "_self", 0,
          printProperties);

      // The appended documents are taken out again, so the document is saved as it was.
      if (undoManager != null) {
        undoManager.undo();
      }

      // Guardamos el documento
      appletControllerRevised.getXDispatchHelper().executeDispatch(
          appletControllerRevised.getXDispatchProvider(), ".uno:Save", "_self", 0,
          new PropertyValue[] {});
    }

  }

}
