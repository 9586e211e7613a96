/*
 * Holds the string parameters an EDI applet runs with, keyed by the name constants below, plus one
 * metadata object for registering the created document. All values sit in one map, which
 * setAllParameters can swap out as a whole. get turns a missing entry into an empty string, so
 * callers such as the print code test isEmpty rather than null. checkOperacioAppletEDI reads the
 * operation entry and accepts it only if it matches one of the three operation names.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.applet.dialog.AppletInfoDocumentParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AppletParams implements Serializable {

  /**
   * SVUID
   */
  private static final long serialVersionUID = -8244466326960361634L;

  /**
   * Each of these constants is a map key, not a value.
   */
  public final static String VALIDAR_PRE_DESAR = "validarPreDesar";

  public final static String PERFIL = "perfil";

  public final static String ACCES_FUNC = "accesFunc";

  /**
   * The print code reads this key. "C" or "PV" skips storing the open document before the copy is
   * made, and "I" lets printing go ahead despite unsaved changes.
   */
  public final static String CONSULTA_EDICIO = "consultaEdicio";

  public final static String USUARI = "usuari";

  public final static String MODUL = "modul";

  public final static String ID_DOCUMENT = "idDocument";

  /** Identificador de la plantilla */
  public final static String ID_PLANTILLA = "idPlantilla";

  public final static String NOM_FITXER = "nomFitxer";

  public final static String DOCUMENT_FORMAT = "documentFormat";

  public final static String IDIOMA_PLANT_DOC = "idiomaPlantDoc";

  /**
   * The print code names saved copies from this key. "D" gives DOCUMENT, an empty value gives
   * NOESPECIFICAT, and any other value gives PLANTILLA.
   */
  public final static String ES_PLANT_DOC = "esPlantDoc";

  /** Indica si se debe crear un fichero nuevo o abrir uno existente */
  public final static String ES_NOU = "esNou";

  public final static String PATH_SERVIDOR = "pathServidor";

  public final static String TITOL_DOCUMENT = "titolDocument";

  public final static String DOC_BASE = "docBase";

  public final static String ID_UNITAT = "idUnitat";

  public final static String NUM_VERSIO = "numVersio";

  public final static String VERSIONAT = "versionat";

  public final static String TIPUS_PROPIETARI = "tipusPropietari";

  /**
   * The print code splits this value on "#" and needs at least three fields. It puts the third,
   * first and second fields, in that order, into the copy's file name.
   */
  public final static String DADES_PROPIETARI = "dadesPropietari";

  public final static String OPERACIO_APPLET_EDI = "operacioAppletEDI";

  public final static String COOKIE = "cookie";

  public final static String ACCESS_TOKEN_JWT = "accessTokenJWT";

  public final static String REFRESH_TOKEN_JWT = "refreshTokenJWT";

  public final static String IND_URGENCIA = "indUrgencia";

  public final static String URL_CALLBACK = "urlCallback";

  public final static String IND_ORIGINAL = "indOriginal";

  public final static String CODIS_PARAM = "codisParam";

  public final static String VALORS_PARAM = "valorsParam";

  public final static String DESTINATARIS_PE = "destinatarisPE";

  public final static String HELPER_MARQUES = "helperMarques";

  public final static String CALLBACK_PARAMETERS = "callbackParameters";

  /** Marques de plantilles */
  public final static String MARQUES_PLANTILLES = "marquesPlantilles";
  
  /** Paràmetre de l'applet que indica si s'ha de crear un document amb desament automàtic postCreació    **/
  public final static String CREAR_AMB_DESAT = "crearAmbDesat";
  
  public final static String DESAR_AL_TANCAR = "desarAlTancar";
  
  /** Botons actius **/
  public final static String BOTO1 = "boto1";
  
  public final static String BOTO2 = "boto2";
  
  public final static String DEHSABILITAR_DESAR = "deshabilitarDesar";
  
  public final static String INFO_ID_PLANTILLA = "infoIdPlantilla";
  
  public final static String INFO_TRAMIT_NUM = "infoTramitNum";
  
  public final static String INFO_TRAMIT_DESCRIPCIO = "infoTramitDescripcio";
  
  public final static String INFO_PROCEDIMENT_TIPUS = "infoProcedimentTipus";
  
  public final static String INFO_PROCEDIMENT_NUM = "infoProcedimentNum";
  
  public final static String INFO_PROCEDIMENT_ANY = "infoProcedimentAny";
  
  public final static String INFO_PROCEDIMENT_SECCIO = "infoProcedimentSeccio";
  
  /** Nom del navegador pel que s'obre l'applet **/
  public final static String NAVEGADOR = "navegador";
  
 
  public final static String EDI_KEEP_ALIVE = "ediKeepAlive";

  public final static String ENCRIPTACIO = "encriptacio";

  public final static String LLISTA_DOCUMENTS = "llistaDocuments";

  public final static String NOM_DOC_BASE = "nomDocBase";


  /**
   * These are values for the OPERACIO_APPLET_EDI key; they are operation names, not keys.
   */
  public final static String OPERACIO_EDITA_GENERAL = "EDITA_GENERAL";

  public final static String OPERACIO_ALTA_GENERAL = "ALTA_GENERAL";
  
  public final static String OPERACIO_ACTION_CALL = "ACTION_CALL";

  /**
   * Only checkOperacioAppletEDI reads this list. A new operation must be added here as well as
   * declared, or it will fail the check.
   */
  private final static String[] OPERACIONS = new String[] { OPERACIO_EDITA_GENERAL,
      OPERACIO_ALTA_GENERAL,OPERACIO_ACTION_CALL };

  private Map<String, String> parameters;

  /**
   * Metadatos para el registro del documento creado
   */
  private AppletInfoDocumentParams appletInfoDocumentParams;


  public AppletParams() {
    // The map starts empty, so get returns "" for every key until set or setAllParameters fills
    // it.
    this.parameters = new HashMap<String, String>();
  }

  public boolean checkOperacioAppletEDI() {
    for (String o : OPERACIONS) {
      // get never returns null, so a missing operation entry is compared as "" and the check
      // fails.
      if (o.equals(get(OPERACIO_APPLET_EDI))) {
        return true;
      }
    }
    return false;
  }

  public void setAllParameters(Map<String, String> parameters) {
    // The given map itself is kept, so later set calls write into it. A null map makes get and set
    // throw NullPointerException.
    this.parameters = parameters;
  }

  public String get(String key) {
    String result = parameters.get(key);
    // A missing key and a key mapped to null both give "". Callers cannot tell either case from an
    // explicit empty value.
    return ((result != null) ? result : "");
  }

  public void set(String key, String value) {
    // A null value stored here is read back by get as "".
    parameters.put(key, value);
  }

  public AppletInfoDocumentParams getAppletInfoDocumentParams() {
    return appletInfoDocumentParams;
  }

  public void setAppletInfoDocumentParams(AppletInfoDocumentParams appletInfoDocumentParams) {
    this.appletInfoDocumentParams = appletInfoDocumentParams;
  }



}
