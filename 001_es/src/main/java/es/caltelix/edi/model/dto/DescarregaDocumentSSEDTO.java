package es.caltelix.edi.model.dto;

/**
 * Adds the file name and the idPeticioSSE request identifier to the inherited document identifier
 * and wrapper fields.
 */
public class DescarregaDocumentSSEDTO extends AccioDocumentDTO {

	private static final long serialVersionUID = 1L;

	private String nomFitxer;
	private String idPeticioSSE;

	public String getNomFitxer() {
		return nomFitxer;
	}

	public void setNomFitxer(String nomFitxer) {
		this.nomFitxer = nomFitxer;
	}

	public String getIdPeticioSSE() {
		return idPeticioSSE;
	}

	public void setIdPeticioSSE(String idPeticioSSE) {
		this.idPeticioSSE = idPeticioSSE;
	}

}
