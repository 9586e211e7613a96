/*
 * Answers an upload with the document identifier and a list of version strings; both stay null
 * until set.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;
import java.util.List;

public class DocumentUploadResponseViewModel implements Serializable {

	// attributes

	private static final long serialVersionUID = 1L;

	/**
	 * Identificador del document
	 */
	private String idDoc;

	/**
	 * Versions del document
	 */
	private List<String> versio;

	// getters / setters

	public String getIdDoc() {
		return idDoc;
	}

	public void setIdDoc(String idDoc) {
		this.idDoc = idDoc;
	}

	/**
	 * Returns the stored list itself, so a caller's edits to it change this object.
	 */
	public List<String> getVersio() {
		return versio;
	}

	public void setVersio(List<String> versio) {
		this.versio = versio;
	}

}
