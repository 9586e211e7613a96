/*
 * Returns a document fetched for editing: its bytes, its edit observations and an error string,
 * each null until set.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

public class RetornObtenirDocumentEdicio implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error;

	/**
	 * Package-private, unlike the other fields, so classes in this package can reach the array
	 * directly; the getter and setter pass the same array, not a copy.
	 */
	byte[] dadesDocumentPeticio;
	
	private String observacionsEdicio;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public byte[] getDadesDocumentPeticio() {
		return dadesDocumentPeticio;
	}

	public void setDadesDocumentPeticio(byte[] dadesDocumentPeticio) {
		this.dadesDocumentPeticio = dadesDocumentPeticio;
	}

	public String getObservacionsEdicio() {
		return observacionsEdicio;
	}

	public void setObservacionsEdicio(String observacionsEdicio) {
		this.observacionsEdicio = observacionsEdicio;
	}

}
