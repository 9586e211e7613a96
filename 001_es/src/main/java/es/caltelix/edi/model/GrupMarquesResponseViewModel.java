/*
 * A plain bean for one group: its name and its list of marks, with no logic beyond getters and
 * setters.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Group of the mark tree: its name and the marks it holds.
 */
public class GrupMarquesResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nomGrupMarques;
	/**
	 * Elements are MarcaResponseVieModel; the field stays null until the setter is called.
	 */
	private List<MarcaResponseVieModel> llistaMarques;

	public String getNomGrupMarques() {
		return nomGrupMarques;
	}

	public void setNomGrupMarques(String nomGrupMarques) {
		this.nomGrupMarques = nomGrupMarques;
	}

	public List<MarcaResponseVieModel> getLlistaMarques() {
		return llistaMarques;
	}

	public void setLlistaMarques(List<MarcaResponseVieModel> llistaMarques) {
		this.llistaMarques = llistaMarques;
	}

}
