/*
 * A plain bean with a style's id and name; MarcaResponseVieModel holds a list of these in
 * llistaEstil.
 */
package es.caltelix.edi.model;

import java.io.Serializable;

/**
 * Style that can be applied to a mark.
 */
public class EstilMarcaResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idEstil;
	private String nomEstil;

	public String getIdEstil() {
		return idEstil;
	}

	public void setIdEstil(String idEstil) {
		this.idEstil = idEstil;
	}

	public String getNomEstil() {
		return nomEstil;
	}

	public void setNomEstil(String nomEstil) {
		this.nomEstil = nomEstil;
	}

}
