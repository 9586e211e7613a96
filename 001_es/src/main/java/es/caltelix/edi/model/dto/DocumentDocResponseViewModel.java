/*
 * Holds one document's content for a response as three strings: dades, nom and tipusFitxer. They
 * are filled either through the three-argument constructor or through the no-argument constructor
 * and then the setters.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

public class DocumentDocResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * dades is text; this class does no encoding or decoding of it.
	 */
	private String dades;
	private String nom;
	private String tipusFitxer;

	public DocumentDocResponseViewModel(String dades, String nom, String tipusFitxer) {
		super();
		this.dades = dades;
		this.nom = nom;
		this.tipusFitxer = tipusFitxer;
	}

	/**
	 * Leaves all three fields null until the setters are called.
	 */
	public DocumentDocResponseViewModel() {
	}

	public String getDades() {
		return dades;
	}

	public void setDades(String dades) {
		this.dades = dades;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getTipusFitxer() {
		return tipusFitxer;
	}

	public void setTipusFitxer(String tipusFitxer) {
		this.tipusFitxer = tipusFitxer;
	}

}
