/*
 * Describes one log entry: a CategoriaLogJWS category, a message, a map of string parameters and a
 * long time value named temps, all set together by the one constructor.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;
import java.util.Map;

public class LogJWSDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Per the enum's own grouping, the category marks the entry as an error trace, a timing
	 * (TEMPS_*) or a plain LOG; the _LITE variants are distinct values.
	 */
	private CategoriaLogJWS categoria;
	private String missatge;
	private Map<String, String> parametres;
	private long temps;

	/**
	 * Each argument is stored as is; parametres keeps the caller's map by reference, and this
	 * class does not fix the unit of temps.
	 */
	public LogJWSDTO(CategoriaLogJWS categoria, String missatge, Map<String, String> parametres, long temps) {
		super();
		this.categoria = categoria;
		this.missatge = missatge;
		this.parametres = parametres;
		this.temps = temps;
	}

	public CategoriaLogJWS getCategoria() {
		return categoria;
	}

	public void setCategoria(CategoriaLogJWS categoria) {
		this.categoria = categoria;
	}

	public String getMissatge() {
		return missatge;
	}

	public void setMissatge(String missatge) {
		this.missatge = missatge;
	}

	public Map<String, String> getParametres() {
		return parametres;
	}

	public void setParametres(Map<String, String> parametres) {
		this.parametres = parametres;
	}

	public long getTemps() {
		return temps;
	}

	public void setTemps(long temps) {
		this.temps = temps;
	}

}
