package es.caltelix.edi.model.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * Holds mark IDs as strings in a Set, so duplicate IDs collapse to a single entry.
 */
public class RecuperarInterpretacioMarquesBlocDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codiModul;
	private Set<String> idMarques;
	private String codiIdioma;

	/**
	 * @return the codiModul
	 */
	public String getCodiModul() {
		return codiModul;
	}

	/**
	 * @param codiModul the codiModul to set
	 */
	public void setCodiModul(String codiModul) {
		this.codiModul = codiModul;
	}

	/**
	 * @return the idMarques
	 */
	public Set<String> getIdMarques() {
		return idMarques;
	}

	/**
	 * @param idMarques the idMarques to set
	 */
	public void setIdMarques(Set<String> idMarques) {
		this.idMarques = idMarques;
	}

	/**
	 * @return the codiIdioma
	 */
	public String getCodiIdioma() {
		return codiIdioma;
	}

	/**
	 * @param codiIdioma the codiIdioma to set
	 */
	public void setCodiIdioma(String codiIdioma) {
		this.codiIdioma = codiIdioma;
	}

}
