/*
 * Pairs an MB mark's id with the text interpreted for it; InterpretacioMarquesMBResponseViewModel
 * holds a list of these.
 */
package es.caltelix.edi.model;

import java.io.Serializable;

/**
 * Interpreted MB mark and the text to insert for it.
 */
public class InterpretacioMarcaMBResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idMarca;
	private String textMarca;

	public String getIdMarca() {
		return idMarca;
	}

	public void setIdMarca(String idMarca) {
		this.idMarca = idMarca;
	}

	public String getTextMarca() {
		return textMarca;
	}

	public void setTextMarca(String textMarca) {
		this.textMarca = textMarca;
	}

}
