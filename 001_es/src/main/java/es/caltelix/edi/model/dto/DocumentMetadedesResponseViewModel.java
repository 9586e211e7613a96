/*
 * Pairs a string key with an org.bson.Document as metadata for a response;
 * DocumentResponseViewModel holds one of these next to the document content.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

import org.bson.Document;

public class DocumentMetadedesResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String key;
	/**
	 * The BSON Document is stored as passed in, by reference, so later changes to it show here.
	 */
	private Document value;

	public DocumentMetadedesResponseViewModel(String key, Document value) {
		super();
		this.key = key;
		this.value = value;
	}

	public DocumentMetadedesResponseViewModel() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Document getValue() {
		return value;
	}

	public void setValue(Document value) {
		this.value = value;
	}

}
