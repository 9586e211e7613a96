/*
 * Gathers the inputs for fetching marques: a document or template identifier, language, module and
 * unit, four string lists, two filters and a sort setting. It does not extend WrapperDTO and
 * declares idUnitat and modul itself. All fields are plain strings or lists, and none is checked
 * or defaulted.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;
import java.util.List;

public class RecuperarMarquesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * idDocument and idPlantilla can both be set at once; this class does not require that only
	 * one is.
	 */
	private String idDocument;

	private String idPlantilla;

	private String idioma;

	private String modul;

	private String idUnitat;

	/**
	 * A String, as in PujadaDocumentDTO, not a boolean.
	 */
	private String esPlantDoc;

	/**
	 * codisParam and valorsParam are separate lists; nothing here keeps their sizes equal.
	 */
	private List<String> codisParam;

	private List<String> destinatarisPE;

	private List<String> llistaMarquesParametre;

	private List<String> valorsParam;

	/**
	 * The two filters and ordenacio are free strings; this class does not define their format.
	 */
	private String filtreIdMarca;

	private String filtreNomMarca;

	private String ordenacio;

	/**
	 * The list getters return the stored lists themselves, so a caller's edits change this object.
	 */
	public List<String> getCodisParam() {
		return codisParam;
	}

	public void setCodisParam(List<String> codisParam) {
		this.codisParam = codisParam;
	}

	public List<String> getDestinatarisPE() {
		return destinatarisPE;
	}

	public void setDestinatarisPE(List<String> destinatarisPE) {
		this.destinatarisPE = destinatarisPE;
	}

	public String getEsPlantDoc() {
		return esPlantDoc;
	}

	public void setEsPlantDoc(String esPlantDoc) {
		this.esPlantDoc = esPlantDoc;
	}

	public String getFiltreIdMarca() {
		return filtreIdMarca;
	}

	public void setFiltreIdMarca(String filtreIdMarca) {
		this.filtreIdMarca = filtreIdMarca;
	}

	public String getFiltreNomMarca() {
		return filtreNomMarca;
	}

	public void setFiltreNomMarca(String filtreNomMarca) {
		this.filtreNomMarca = filtreNomMarca;
	}

	public String getIdDocument() {
		return idDocument;
	}

	public void setIdDocument(String idDocument) {
		this.idDocument = idDocument;
	}

	public String getIdPlantilla() {
		return idPlantilla;
	}

	public void setIdPlantilla(String idPlantilla) {
		this.idPlantilla = idPlantilla;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	/**
	 * @return the idUnitat
	 */
	public String getIdUnitat() {
		return idUnitat;
	}

	/**
	 * @param idUnitat the idUnitat to set
	 */
	public void setIdUnitat(String idUnitat) {
		this.idUnitat = idUnitat;
	}

	public String getModul() {
		return modul;
	}

	public void setModul(String modul) {
		this.modul = modul;
	}

	public List<String> getLlistaMarquesParametre() {
		return llistaMarquesParametre;
	}

	public void setLlistaMarquesParametre(List<String> llistaMarquesParametre) {
		this.llistaMarquesParametre = llistaMarquesParametre;
	}

	public String getOrdenacio() {
		return ordenacio;
	}

	public void setOrdenacio(String ordenacio) {
		this.ordenacio = ordenacio;
	}

	public List<String> getValorsParam() {
		return valorsParam;
	}

	public void setValorsParam(List<String> valorsParam) {
		this.valorsParam = valorsParam;
	}

}
