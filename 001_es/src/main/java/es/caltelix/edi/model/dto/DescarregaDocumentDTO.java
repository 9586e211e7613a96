/*
 * Carries a request about one document: it takes idDocument from AccioDocumentDTO and the base
 * name, unit, module and user from WrapperDTO, and adds three fields.
 */
package es.caltelix.edi.model.dto;

public class DescarregaDocumentDTO extends AccioDocumentDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * All three are strings, even versionat and numVersio; nothing here parses or checks them.
	 */
	private String consultaEdicio;
	private String versionat;
	private String numVersio;

	public String getConsultaEdicio() {
		return consultaEdicio;
	}

	public void setConsultaEdicio(String consultaEdicio) {
		this.consultaEdicio = consultaEdicio;
	}

	public String getVersionat() {
		return versionat;
	}

	public void setVersionat(String versionat) {
		this.versionat = versionat;
	}

	public String getNumVersio() {
		return numVersio;
	}

	public void setNumVersio(String numVersio) {
		this.numVersio = numVersio;
	}

}
