package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.dialog.AppletImpressioDialog;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XPrintable;

import es.caltelix.edi.applet.dialog.EDIMessageDialog;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;

import java.io.IOException;

import javax.swing.JOptionPane;

public class AppletPrint {

  /**
   * Genera la url del nombre del fichero que se va a guardar.
   * 
   * @param documentUrl
   * @param nombreFichero
   * @param appletParams
   * @param pos
   * @param subDirectori es el numero utilizado para auxiliar en el renombrado de subdirectorios 
   * @return
   * @throws IOException
   */
  private String urlFicheroNuevoNombre(String documentUrl, String nombreFichero,
      AppletParams appletParams, int pos, int subDirectori)
      throws IOException {
    // Without a "/" in documentUrl, lastIndexOf gives -1 and the prefix is empty, so the name has
    // no directory part.
    String urlNuevoFichero;
    // Separamos la ruta del nombre del fichero
    StringBuilder pathFichero = new StringBuilder(
        documentUrl.substring(0, documentUrl.lastIndexOf("/") + 1).replace("file:///", ""));
    
    // Si es el caso de N copies, crea subdirectorio
    if (subDirectori > 0) {
      // Each copy gets its own numbered subdirectory, so copies with the same generated name do
      // not overwrite each other.
      pathFichero.append(subDirectori + "/");
    }
    StringBuilder sbNombreFichero = new StringBuilder();
    // Construimos la cadena del nuevo nombre
    sbNombreFichero.append(pathFichero).append("EJCAT_").append(appletParams.get(AppletParams.MODUL))
        .append("_").append(appletParams.get(AppletParams.ID_UNITAT)).append("_");
    
    // Any ES_PLANT_DOC value other than "D" keeps "PLANTILLA"; only an empty value gives
    // "NOESPECIFICAT".
    String td = "PLANTILLA";
    String tipDocument = appletParams.get(AppletParams.ES_PLANT_DOC);
    if (!tipDocument.isEmpty()) {
      if (tipDocument.equals("D")) {
        td = "DOCUMENT";
      } else if (tipDocument.equals("P")) {
        td = "PLANTILLA";
      }
    } else {
      td = "NOESPECIFICAT";
    }

    sbNombreFichero.append(td).append("_");

    if (!appletParams.get(AppletParams.DADES_PROPIETARI).isEmpty()) {
      // DADES_PROPIETARI must hold at least three "#"-separated fields or the indexing below
      // throws ArrayIndexOutOfBoundsException. Fields are written in the order 2, 0, 1.
      String[] procInfo = appletParams.get(AppletParams.DADES_PROPIETARI).split("#");
      sbNombreFichero.append(procInfo[2]).append("_").append(procInfo[0]).append("_")
          .append(procInfo[1]);
      // pos is appended straight after the last field with no separator. Every caller passes 0,
      // so nothing is appended.
      if (pos > 0) {
        sbNombreFichero.append(pos);
      }
      urlNuevoFichero = sbNombreFichero.toString();
    } else {
      // Only when there is no owner data is the original file name used; in that case no extension
      // is added here.
      urlNuevoFichero = sbNombreFichero.append(nombreFichero).toString();
    }
    return urlNuevoFichero;
  }

  /**
   * Para cada documento generado, se guarda una copia con el nuevo nombre y se imprime
   * si corresponde.
   * 
   * @param appletControllerRevised
   * @param appletParams
   * @param printAllDocuments
   * @param loadPropsHidden
   * @param printerOpts
   * @param printerProperties
   * @throws Exception
   */
  private void printMultipleDocuments(AppletControllerRevised appletControllerRevised,
      AppletParams appletParams, boolean printAllDocuments, PropertyValue[] loadPropsHidden,
      PropertyValue[] printerOpts, PropertyValue[] printerProperties) throws Exception {
    // Copies are numbered from 1, so subDirectori is always positive here and each copy goes to
    // its own subdirectory. The log line runs once before the loop, so it always reports document
    // 1.
    int i = 1;
    AppletLogger.info("Impresion :: impresion de documento " + i);
    for (Document doc : appletControllerRevised.getGeneratedDocument().getDocumentsPe()) {
      String urlNuevoFichero = urlFicheroNuevoNombre(doc.getDocumentUrl(), doc.getNomFitxer(),
          appletParams, 0, i);
      saveDoc(appletControllerRevised, doc.getDocumentUrl(),
          appletParams.get(AppletParams.IND_ORIGINAL), urlNuevoFichero, appletParams.get(AppletParams.CONSULTA_EDICIO));

      // Without "print all", only the copy flagged as first copy is printed, but every copy is
      // still saved under its new name.
      if (printAllDocuments || doc.isPrimeraCopia()) {
        printDocument(appletControllerRevised, "file:///" + urlNuevoFichero, loadPropsHidden,
            printerOpts, printerProperties);
      }
      i++;
    }
  }

  /**
   * Imprime el documento actual o sus copias personales
   * 
   * @param appletControllerRevised
   * @param appletParams
   * @throws Exception
   */
  public void printAction(AppletControllerRevised appletControllerRevised, AppletParams appletParams)
      throws Exception {

    // With unsaved changes printing is refused, except in mode "I", where the current state is
    // printed anyway.
    if (appletControllerRevised.verificarCanvisComponents() && !"I".equals(appletParams.get(AppletParams.CONSULTA_EDICIO))) {
      EDIMessageDialog.showDialog(null,
          AppletLocalization.getAppletMessages().getString("dialog.print.save.message"),
          AppletLocalization.getAppletMessages().getString("dialog.print.save.title"),
          JOptionPane.OK_CANCEL_OPTION, EDIMessageDialog.MessageIcon.WARNING);
    } else {

      // The dialog is given numDocuments-1, so with zero personal copies it receives "-1".
      int numDocuments = appletControllerRevised.getNumCopiesPersonalsCreades();

      final AppletImpressioDialog impressioDialog = AppletImpressioDialog.showImpressioDialog(
          AppletLocalization.getAppletMessages().getString("dialog.impressio.title2"), String.valueOf(numDocuments-1));

      if (impressioDialog.isAccepted()) {
        // Obtenemos los datos de impresión
        String numCopies = impressioDialog.getNumCopies();
        String impressora = impressioDialog.getSeleccioImpressora();
        boolean duplex = impressioDialog.isDuplex();
        String pages = impressioDialog.getPages();
        // Obtener puerta de impresion
        XPrintable xPrintable = UnoRuntime.queryInterface(XPrintable.class,
            appletControllerRevised.getXCurrentComponent());
        // Configurar propiedades e impresion
        PropertyValue[] loadPropsHidden = AppletUtils.getLoadPropsHidden();
        // Printer options are derived from the printable of the current component but applied to
        // each reloaded copy.
        PropertyValue[] printerOpts = AppletUtils.getPrinterOpts(xPrintable, impressora);
        PropertyValue[] printerProperties = AppletUtils.getPrinterProperties(duplex, numCopies,
            pages);

        AppletLogger.info("Impresion :: numero de documentos " + numDocuments);
        // Zero personal copies means only the generated document is saved and printed, without a
        // subdirectory.
        if (numDocuments == 0) {
          AppletLogger.info("Impresion :: Documento unico");
          Document document = appletControllerRevised.getGeneratedDocument();

          String urlNuevoFichero = urlFicheroNuevoNombre(document.getDocumentUrl(),
              document.getNomFitxer(), appletParams, 0, 0);
          saveDoc(appletControllerRevised, document.getDocumentUrl(),
              appletParams.get(AppletParams.IND_ORIGINAL), urlNuevoFichero,
              appletParams.get(AppletParams.CONSULTA_EDICIO));

          printDocument(appletControllerRevised, "file:///" + urlNuevoFichero, loadPropsHidden,
              printerOpts, printerProperties);

        } else {
          printMultipleDocuments(appletControllerRevised, appletParams,
              impressioDialog.isImprimirTotsDocuments(), loadPropsHidden, printerOpts,
              printerProperties);
        }

      }
    }

  }

  /**
   * Guarda el documento original, y tambien una copia
   * 
   * @param ac
   * @param url url del documento a salvar
   * @param storeOriginal
   * @param nombreNuevoFichero
   * @param modoConsultaEdicion
   */
  private void saveDoc(AppletControllerRevised ac, String url, String storeOriginal,
      String nombreNuevoFichero, String modoConsultaEdicion) throws Exception {
    XStorable xStorable = null;

    AppletLogger.info("*>> saveDoc :: " + url);

    // Hack para remontar la url
    if (!url.substring(url.length() - 4, url.length()).equalsIgnoreCase(".odt")) {
      url += ".odt";
      AppletLogger.info("*>> saveDoc :: remonbramos a... " + url);
    }

    // Salvamos original ;
    if (modoConsultaEdicion.matches("C|PV")) {
      AppletLogger.info("*>> Eludiendo salvado del doc original por modo consulta ");
    } else {
      try {
        AppletLogger.info("*>> salvando doc original ");
        xStorable = UnoRuntime.queryInterface(XStorable.class,
            ac.getXCurrentComponent());
        // A failure to store the original ends the print, since the copy is made from the file on
        // disk, which would then lack the changes.
        xStorable.store();
      } catch (Exception ex) {
        AppletLogger.info("No se ha podido salvar el doc original ");
        throw ex;
      }
    }

    // 1) Cargo un documento auxiliar
    try {
      PropertyValue[] loadPropsHidden = new PropertyValue[1];
      loadPropsHidden[0] = new PropertyValue();
      loadPropsHidden[0].Name = "Hidden";
      loadPropsHidden[0].Value = new Boolean(true);

      // 2) y lo guardo con el nombre deseado

      AppletLogger.info("*>> salvarlo doc con nombre " + nombreNuevoFichero);
      // The file is reopened hidden in a new frame, so the copy is written from a separate
      // component and the visible one keeps its own location.
      XComponent xBaseComponent = ac.getXComponentLoader().loadComponentFromURL(url, "_blank", 0,
          loadPropsHidden);
      try {
        storeDoc(xStorable, xBaseComponent, nombreNuevoFichero);
      } finally {
        // Cierro el documento auxiliar
        xBaseComponent.dispose();
      }
      AppletLogger.info("FIN salvar documento :: ");

    } catch (Exception ex) {
      AppletLogger.info("Exception :: " + ex.getCause());
      // Load and store failures end the print, so a missing or stale copy is not printed.
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Almacena el documento en el sistema de ficheros con el nombre especificado
   * 
   * @param xStorable
   * @param xBaseComponent
   * @param nombreNuevoFichero
   * @throws com.sun.star.io.IOException
   */
  private void storeDoc(XStorable xStorable, XComponent xBaseComponent, String nombreNuevoFichero)
      throws com.sun.star.io.IOException {
    // Existing files with the same name are overwritten, so reprinting replaces earlier copies.
    PropertyValue[] storeProps = new PropertyValue[1];
    storeProps[0] = new PropertyValue();
    storeProps[0].Name = "Overwrite";
    storeProps[0].Value = "true";

    String rutaDoc = "file:///" + nombreNuevoFichero;
    AppletLogger.info("*>> salvando documento :: " + rutaDoc);
    xStorable = UnoRuntime.queryInterface(XStorable.class, xBaseComponent);
    xStorable.storeAsURL(rutaDoc, storeProps);
  }

  /**
   * Imprime el documento especificado
   * 
   * @throws Exception
   */
  private void printDocument(AppletControllerRevised appletControllerRevised, String documentUrl,
      PropertyValue[] loadPropsHidden, PropertyValue[] printerOpts,
      PropertyValue[] printerProperties) throws Exception {
    // Every failure during load or print is turned into the same localized AppletException, and
    // the log line keeps the original cause. The loaded component is closed either way.
    XComponent oComponent = null;
    try {
      oComponent = appletControllerRevised.getXComponentLoader()
          .loadComponentFromURL(documentUrl, "_blank", 0, loadPropsHidden);
      // Print component
      XPrintable xPrintable = UnoRuntime.queryInterface(XPrintable.class, oComponent);
      xPrintable.setPrinter(printerOpts);
      xPrintable.print(printerProperties);
    } catch (com.sun.star.io.IOException e) {
      AppletLogger.info("IOException :: " + e.fillInStackTrace());
      throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
    } catch (com.sun.star.lang.IllegalArgumentException e) {
      AppletLogger.info("IllegalArgumentException :: " + e.fillInStackTrace());
      throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
    } catch (Exception e) {
      AppletLogger.info("Exception :: " + e.fillInStackTrace());
      throw new AppletException(AppletLocalization.getAppletMessages().getString("error.print"));
    } finally {
      // Close component
      appletControllerRevised.closeComponent(oComponent);
    }
  }

}
