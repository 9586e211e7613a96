/*
 * Joins a document's content (DocumentDocResponseViewModel) and its metadata
 * (DocumentMetadedesResponseViewModel) into one response object; both parts are held by reference.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

public class DocumentResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private DocumentDocResponseViewModel doc;
	private DocumentMetadedesResponseViewModel metadades;

	/**
	 * Leaves both parts null until setDoc and setMetadades are called, so readers of an object
	 * built this way must allow for null.
	 */
	public DocumentResponseViewModel() {
	}

	public DocumentResponseViewModel(DocumentDocResponseViewModel doc, DocumentMetadedesResponseViewModel metadades) {
		super();
		this.doc = doc;
		this.metadades = metadades;
	}

	public DocumentDocResponseViewModel getDoc() {
		return doc;
	}

	public void setDoc(DocumentDocResponseViewModel doc) {
		this.doc = doc;
	}

	public DocumentMetadedesResponseViewModel getMetadades() {
		return metadades;
	}

	public void setMetadades(DocumentMetadedesResponseViewModel metadades) {
		this.metadades = metadades;
	}

}
