package es.caltelix.edi.applet.utils;

/**
 * Classe de constants de l'Applet.
 * 
 */
public class AppletConstants {

	/**
	 * Path local del directori de programa de LibreOffice
	 */
	public static final String LOCAL_PATH = "C:/Program Files (x86)/LibreOffice 3.6/program/";

	/**
	 * Constructor de la classe de constants de l'Applet.
	 * 
	 */
	public AppletConstants() {
		super();
	}

	/**
	 * Property name used for a control's background colour.
	 */
	public static final String CONTROL_BCKGRND = "ControlBackground";

	/** Índex d'estil personalitzat de tipus FEMENI */
	public static final String ESTIL_XIF_LETRA_F = "1";
	/** Índex d'estil personalitzat de tipus MASCULI */
	public static final String ESTIL_XIF_LETRA_M = "2";
	/** Índex d'estil personalitzat de tipus DATA MIXTE */
	public static final String ESTIL_DATA_MIXTA = "3";
	/** Índex d'estil personalitzat de tipus DATA TEXT */
	public static final String ESTIL_DATA_LETRA = "4";
	/** Índex d'estil personalitzat de tipus LLETRA COMA */
	public static final String ESTIL_L_COMA_F = "5";
	/** Índex d'estil personalitzat de tipus LLETRA VINYETA */
	public static final String ESTIL_L_VINYETA = "6";
	/** Índex d'estil personalitzat de tipus LLETRA NÚMERO */
	public static final String ESTIL_L_NUM = "7";
	/** Índex d'estil personalitzat de tipus TEXT CAPITULAT, AMB VORES */
	public static final String ESTIL_T_CAP_VOR = "8";
	/** Índex d'estil personalitzat de tipus TEXT CAPITULAT */
	public static final String ESTIL_T_CAP = "9";
	/** Índex d'estil personalitzat de tipus TEXT AMB VORES */
	public static final String ESTIL_T_VOR = "10";
	/** Índex d'estil personalitzat de tipus TEXT */
	public static final String ESTIL_T = "11";
	/** Índex d'estil personalitzat de tipus APARTAT VINYETES */
	public static final String ESTIL_A_VINYETA = "12";
	/** Índex d'estil personalitzat de tipus APARTAT NUM */
	public static final String ESTIL_A_NUM = "13";

	/** BD = BACKGROUND DOCUMENT */
	public static final String BD = "BD";
	/** BA = BACKGROUND APARTAT */
	public static final String BA = "BA";
	/** B1 = BACKGROUND LLETRA SENSE NUM */
	public static final String B1 = "B1";
	/** BN = BACKGROUND LLETRA AMB NUM */
	public static final String BN = "BN";
	/** BJ = BACKGROUND SENSE FONS CABECERA (BODY) */
	public static final String BJ = "BJ";

	/** MA = MARGE APARTAT */
	public static final String MA = "MA";
	/**
	 * Named like the MA margin code, but it has no description of its own.
	 */
	public static final String MB = "MB";

	/** PE = SANGRIA PRIMERA PAGINA */
	public static final String PE = "PE";
	/** PF = SANGRIA PAGINA < N */
	public static final String PF = "PF";

	/** LA = LLETRA AMB COMA */
	public static final String LA = "LA";
	/** L1 = LLETRA AMB VINYETA */
	public static final String L1 = "L1";
	/** LN = LLETRA AMB NUMERO */
	public static final String LN = "LN";

	/** TA = TEXT AMB VORES */
	public static final String TA = "TA";

	/** AA = APARTAT AMB COMA */
	public static final String AA = "AA";
	/** A1 = APARTAT VINYETES BUIDES */
	public static final String A1 = "A1";
	/** AN = APARTAT ENTRE VINYETES PLENES */
	public static final String AN = "AN";

	/** Constant estil tipus de substantiu MASCULI */
	public static final String TIPUS_MASCULI = "M";
	/** Constant estil tipus de substantiu FEMENI */
	public static final String TIPUS_FEMENI = "F";
	/** Constant estil tipus de substantiu SUBSTANTIU */
	public static final String TIPUS_SUBSTANTIU = "S";
	/** Constant estil tipus DATA MIXTA */
	public static final String TIPUS_DATAMIXTA = "DMx";

	/** Indicador d'original: S */
	public static final String INDORIGINAL_S = "S";
	/** Indicador d'original: N */
	public static final String INDORIGINAL_N = "N";

	/** Idioma : Castellà */
	public static final String CASTELLANO = "ESP";
	/** Idioma : Català */
	public static final String CATALAN = "CAT";

	/** Constant que determina que la plantilla a editar, obtinguda del Doc Mngt. es un document */
	public static final String ESPLANTDOC_DOCUMENT = "D";
	/** Constant que determina que la plantilla a editar, obtinguda del Doc Mngt. es una plantilla */
	public static final String ESPLANTDOC_PLANTILLA = "P";

	/**
	 * Constant que determina que s'executa en mode MODIFICACIO / EDICIO <br/>
	 * <ul>
	 * <li>ENABLED true</li>
	 * </ul>
	 */
	public static final String CONSULTAEDICIO_E = "E";
	/**
	 * Constant que determina que s'executa en mode CONSULTA
	 * <ul>
	 * <li>ENABLED false</li>
	 * </ul>
	 */
	public static final String CONSULTAEDICIO_C = "C";

	/**
	 * Separator between values in one string; a value containing this sequence would be split at
	 * that point.
	 */
	public static final String DIVIDER = "#@#@#@#";
	/**
	 * Separator for names, kept distinct from DIVIDER so both can appear in the same string.
	 */
	public static final String DIVIDER_NOM = "@@@";

	/**
	 * Response header names; they must match the ones the servlet sends.
	 */
	public static final String RESPONSE_HEADER_EDI = "ServletEDI-ReturnCode";
	public static final String RESPONSE_HEADER_EDIVALUES = "ServletEDI-ReturnValues";

	/**
	 * Placeholder sent in place of an empty parameter, so a parameter is never left blank.
	 */
	public static final String EMPTY_PARAMETER = "#";
	public static final String FILEURL = "file:///";
	
	// Cas ordenació Marques paràmetres
	/** Constant que determina que el tipus d'ordenació de les marques és Alfabèticament per NOM */
	public static final String ORDENACIO_NOM = "N";
	/** Constant que determina que el tipus d'ordenació de les marques és Alfabèticament per CODI */
	public static final String ORDENACIO_CODI = "C";

	/**
	 * Public, static and not final, with its single slot null until some caller fills it; any code
	 * can replace or change it.
	 */
	static public Object[] ACCEPT_OPTION = new Object[1];

	/**
	 * Named parameters, each marked by the leading colon.
	 */
	public static final String CODI_AMBIT_JURIS = ":CODI_AMBIT_JURIS";
	public static final String CODI_TIPUS_UNITAT_FUN = ":CODI_TIPUS_UNITAT_FUN";
	public static final String CODI_ESPECIALITAT = ":CODI_ESPECIALITAT";

	public static final String COMA = ",";
	public static final String PIPE = "|";
	public static final String SUBGUION = "_";

	public static final String OK = "OK";

	public static final String UTF8 = "UTF-8";

	/**
	 * Regex character class: matches exactly one of 'S', '|' or 'N', because '|' inside brackets
	 * is a literal.
	 */
	public static final String REGEX_SN = "[S|N]";

	/**
	 * Message keys looked up in the bundle loaded by AppletLocalization; renaming one here needs
	 * the same key in every language file.
	 */
	public static final String KEY_ERROR_PRINT = "error.print";
	public static final String KEY_ERROR_TITLE = "error.title";
	public static final String KEY_ERROR_OPEN_INIT = "error.open.init";
	public static final String KEY_ERROR_TIMEOUT = "error.timeout";
	public static final String KEY_ERROR_DADESPLANTILLA = "error.dadesPlantilla";

	public static final String KEY_INFORMATION_TITLE = "information.title";

	public static final String KEY_APPLET_BUTTON_PERSONALMARKS = "applet.button.personalmarks";
	public static final String KEY_APPLET_BUTTON_OBRIRMARQUES = "applet.button.obrirMarques";
	public static final String KEY_APPLET_BUTTON_REORDENAR_MARQUES = "applet.button.reordenarMarques";
	public static final String KEY_APPLET_BUTTON_REORDENAR_MARQUES_CODI = "applet.button.reordenarMarquesCodi";
	public static final String KEY_APPLET_BUTTON_REORDENAR_MARQUES_DESCRIPCIO = "applet.button.reordenarMarquesDescripcio";

	public static final String KEY_APPLETPRINTER_ERROR = "appletPrinter.error";
	public static final String KEY_JPROGRESSBAR_DE = "jprogressbar.de";
	public static final String KEY_JPROGRESSBAR_PAS = "jprogressbar.pas";
	public static final String KEY_JPROGRESSBAR_ESTATACTUAL = "jprogressbar.estatActual";

	public static final String LITERAL_CONTINGUT = ", Contingut: ";

	public static final String LITERAL_HEADERS = "HEADERS: ";
	
	/**
	 * UNO property names; the text must match the office API property names exactly, including
	 * case.
	 */
	public static final String PROPIETAT_CHAR_BACK_COLOR = "CharBackColor";
	public static final String PROPIETAT_CHAR_FONT_NAME = "CharFontName";
	public static final String PROPIETAT_CHAR_HEIGHT = "CharHeight";
	public static final String PROPIETAT_CHAR_POSTURE = "CharPosture";
	public static final String PROPIETAT_CONTENT = "Content";
	
	public static final String MARQUES_SELF = "_self";
	public static final String MARQUES_INDEX = "_index";
	/**
	 * UNO dispatch command URLs, passed as the command string.
	 */
	public static final String MARQUES_UNO_INSERTTEXT = ".uno:InsertText";
	public static final String MARQUES_UNO_INSERTFIELD = ".uno:InsertField";
	
	public static final String LIBREOFFICE = "LIBREOFFICE";
	public static final String OPENOFFICE = "OPENOFFICE";
	public static final String REQUEST = "request";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String MODUL_IJU = "IJU";
	public static final String MODUL_TRA = "TRA";
	public static final String MODUL_IML = "IML";
}
