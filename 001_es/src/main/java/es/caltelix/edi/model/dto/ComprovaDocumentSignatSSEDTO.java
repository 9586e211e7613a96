package es.caltelix.edi.model.dto;

/**
 * Adds the idPeticioSSE request identifier to the inherited document identifier and wrapper
 * fields.
 */
public class ComprovaDocumentSignatSSEDTO extends AccioDocumentDTO {

	private static final long serialVersionUID = 1L;

	private String idPeticioSSE;

	/**
	 * @return the idPeticioSSE
	 */
	public String getIdPeticioSSE() {
		return idPeticioSSE;
	}

	/**
	 * @param idPeticioSSE the idPeticioSSE to set
	 */
	public void setIdPeticioSSE(String idPeticioSSE) {
		this.idPeticioSSE = idPeticioSSE;
	}

}
