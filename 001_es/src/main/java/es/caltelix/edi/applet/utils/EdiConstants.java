/*
 * Holds shared string constants and cannot be instantiated. It has eight single-letter codes, each
 * equal to its own name, three camel-case names, and HTTP header names with the JSON media type.
 */
package es.caltelix.edi.applet.utils;

public class EdiConstants {
	
	private EdiConstants(){
		//not called
	}
	
	public static final String D = "D";
	public static final String S = "S";
	public static final String C = "C";
	public static final String N = "N";
	public static final String E = "E";
	public static final String T = "T";
	public static final String F = "F";
	public static final String I = "I";
	
	public static final String CODI_MODUL = "codiModul";
	public static final String ID_MARQUES = "idMarques";
	public static final String CODI_IDIOMA = "codiIdioma";
	
	/**
	 * HTTP matches header names case-insensitively, so Content-type works as written.
	 */
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_CONTENT_TYPE = "Content-type";
	public static final String APPLICATION_JSON = "application/json";

}
