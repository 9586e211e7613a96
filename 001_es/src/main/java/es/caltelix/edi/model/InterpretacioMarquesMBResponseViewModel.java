/*
 * Wraps the list of interpreted MB marks; the list is null until the setter is called.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the interpretation or preview of MB marks.
 */
public class InterpretacioMarquesMBResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<InterpretacioMarcaMBResponseViewModel> marques;

	public List<InterpretacioMarcaMBResponseViewModel> getMarques() {
		return marques;
	}

	public void setMarques(List<InterpretacioMarcaMBResponseViewModel> marques) {
		this.marques = marques;
	}

}
