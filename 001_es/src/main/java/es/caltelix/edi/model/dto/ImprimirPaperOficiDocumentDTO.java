package es.caltelix.edi.model.dto;

import java.io.Serializable;

/**
 * Stands alone rather than extending WrapperDTO, so fields such as idUnitat, modul and usuari are
 * declared here again.
 */
public class ImprimirPaperOficiDocumentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String consultaEdicio;
	private String docBase;
	private String idDocument;
	private String idUnitat;
	private String modul;
	private String numVersio;
	private String usuari;
	private String versionat;

	/**
	 * @return the consultaEdicio
	 */
	public String getConsultaEdicio() {
		return consultaEdicio;
	}

	/**
	 * @param consultaEdicio the consultaEdicio to set
	 */
	public void setConsultaEdicio(String consultaEdicio) {
		this.consultaEdicio = consultaEdicio;
	}

	/**
	 * @return the docBase
	 */
	public String getDocBase() {
		return docBase;
	}

	/**
	 * @param docBase the docBase to set
	 */
	public void setDocBase(String docBase) {
		this.docBase = docBase;
	}

	/**
	 * @return the idDocument
	 */
	public String getIdDocument() {
		return idDocument;
	}

	/**
	 * @param idDocument the idDocument to set
	 */
	public void setIdDocument(String idDocument) {
		this.idDocument = idDocument;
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

	/**
	 * @return the modul
	 */
	public String getModul() {
		return modul;
	}

	/**
	 * @param modul the modul to set
	 */
	public void setModul(String modul) {
		this.modul = modul;
	}

	/**
	 * @return the numVersio
	 */
	public String getNumVersio() {
		return numVersio;
	}

	/**
	 * @param numVersio the numVersio to set
	 */
	public void setNumVersio(String numVersio) {
		this.numVersio = numVersio;
	}

	/**
	 * @return the usuari
	 */
	public String getUsuari() {
		return usuari;
	}

	/**
	 * @param usuari the usuari to set
	 */
	public void setUsuari(String usuari) {
		this.usuari = usuari;
	}

	/**
	 * @return the versionat
	 */
	public String getVersionat() {
		return versionat;
	}

	/**
	 * @param versionat the versionat to set
	 */
	public void setVersionat(String versionat) {
		this.versionat = versionat;
	}
	
	/**
	 * Builds a JSON-like string by hand with the fields in a fixed order.
	 */
	@Override
	public String toString() {
		StringBuilder json = new StringBuilder();
		json.append("{");
		// Values are appended as they are, so a null field prints as "null" inside the quotes. For
		// example, consultaEdicio = null gives "consultaEdicio": "null",
		json.append("\"consultaEdicio\": \"").append(consultaEdicio).append("\",");
		json.append("\"docBase\": \"").append(docBase).append("\",");
		json.append("\"idDocument\": \"").append(idDocument).append("\",");
		json.append("\"idUnitat\": \"").append(idUnitat).append("\",");
		json.append("\"modul\": \"").append(modul).append("\",");
		json.append("\"numVersio\": \"").append(numVersio).append("\",");
		json.append("\"usuari\": \"").append(usuari).append("\",");
		// The last field drops the trailing comma and closes the object with " }"; a field added
		// after it has to move that closing text.
		json.append("\"versionat\": \"").append(versionat).append("\" }");
		return json.toString();
	}

}
