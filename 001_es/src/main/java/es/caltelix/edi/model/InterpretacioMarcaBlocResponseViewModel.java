/*
 * Pairs a block mark's id with the blocks interpreted for it;
 * InterpretacioMarquesBlocResponseViewModel holds a list of these.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Interpreted block mark and the blocks that belong to it.
 */
public class InterpretacioMarcaBlocResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idMarca;
	/**
	 * Elements are InterpretacioBlocResponseViewModel; the list may be null, since nothing here
	 * initialises it.
	 */
	private List<InterpretacioBlocResponseViewModel> blocsInterpretats;

	public String getIdMarca() {
		return idMarca;
	}

	public void setIdMarca(String idMarca) {
		this.idMarca = idMarca;
	}

	public List<InterpretacioBlocResponseViewModel> getBlocsInterpretats() {
		return blocsInterpretats;
	}

	public void setBlocsInterpretats(List<InterpretacioBlocResponseViewModel> blocsInterpretats) {
		this.blocsInterpretats = blocsInterpretats;
	}

}
