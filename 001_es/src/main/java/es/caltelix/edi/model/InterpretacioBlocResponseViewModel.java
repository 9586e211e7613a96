/*
 * A plain bean for one interpreted block; InterpretacioMarcaBlocResponseViewModel lists these
 * under their mark.
 */
package es.caltelix.edi.model;

import java.io.Serializable;

/**
 * Interpreted block. The GDO document id travels as the JSON property "idGdo".
 */
public class InterpretacioBlocResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three values are strings, stored and returned without any checks or conversion.
	 */
	private String idBloc;
	private String nomBloc;
	private String idGdo;

	public String getIdBloc() {
		return idBloc;
	}

	public void setIdBloc(String idBloc) {
		this.idBloc = idBloc;
	}

	public String getNomBloc() {
		return nomBloc;
	}

	public void setNomBloc(String nomBloc) {
		this.nomBloc = nomBloc;
	}

	public String getIdGdo() {
		return idGdo;
	}

	public void setIdGdo(String idGdo) {
		this.idGdo = idGdo;
	}

}
