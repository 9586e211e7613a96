/*
 * Abstract base for the fields shared by document action requests: base document name, unit,
 * module and user. AccioDocumentDTO and AccioDocumentsDTO extend it, so their subclasses carry
 * these four strings as well.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

public abstract class WrapperDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nomDocBase;
	private String idUnitat;
	private String modul;
	/**
	 * None of the four is checked or given a default; each stays null until set.
	 */
	private String usuari;

	public String getNomDocBase() {
		return nomDocBase;
	}

	public void setNomDocBase(String nomDocBase) {
		this.nomDocBase = nomDocBase;
	}

	public String getIdUnitat() {
		return idUnitat;
	}

	public void setIdUnitat(String idUnitat) {
		this.idUnitat = idUnitat;
	}

	public String getModul() {
		return modul;
	}

	public void setModul(String modul) {
		this.modul = modul;
	}

	public String getUsuari() {
		return usuari;
	}

	public void setUsuari(String usuari) {
		this.usuari = usuari;
	}

}
