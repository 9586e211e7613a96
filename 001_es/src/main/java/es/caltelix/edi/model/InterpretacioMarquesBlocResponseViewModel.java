/*
 * Wraps the list of interpreted block marks; the list is null until the setter is called.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the interpretation or preview of block marks.
 */
public class InterpretacioMarquesBlocResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<InterpretacioMarcaBlocResponseViewModel> marques;

	public List<InterpretacioMarcaBlocResponseViewModel> getMarques() {
		return marques;
	}

	public void setMarques(List<InterpretacioMarcaBlocResponseViewModel> marques) {
		this.marques = marques;
	}

}
