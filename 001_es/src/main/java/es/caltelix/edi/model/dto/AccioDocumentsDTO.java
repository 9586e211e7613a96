package es.caltelix.edi.model.dto;

import java.util.List;

/**
 * Variant of the action wrapper that carries several document identifiers instead of one.
 */
public class AccioDocumentsDTO extends WrapperDTO {

	private static final long serialVersionUID = 1L;

	private List<String> idDocuments;

	/**
	 * @return the idDocuments
	 */
	public List<String> getIdDocuments() {
		// Returns the same list instance that was set, so changes made by the caller are visible
		// through this object.
		return idDocuments;
	}

	/**
	 * @param idDocuments the idDocuments to set
	 */
	public void setIdDocuments(List<String> idDocuments) {
		this.idDocuments = idDocuments;
	}
	
}
