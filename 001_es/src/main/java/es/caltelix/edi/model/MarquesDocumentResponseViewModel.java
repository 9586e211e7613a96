package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Mark tree returned by the back end: the list of mark groups.
 */
public class MarquesDocumentResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<GrupMarquesResponseViewModel> grupsMarques;

	public List<GrupMarquesResponseViewModel> getGrupsMarques() {
		return grupsMarques;
	}

	public void setGrupsMarques(List<GrupMarquesResponseViewModel> grupsMarques) {
		this.grupsMarques = grupsMarques;
	}

}
