package es.caltelix.edi.model.dto;

/**
 * Adds edit observations and the idPeticioSSE request identifier to an upload that targets one
 * document.
 */
public class PujadaDocumentSSEDTO extends AccioDocumentDTO {

	private static final long serialVersionUID = 1L;

	private String observacionsEdicio;

	private String idPeticioSSE;

	/**
	 * @return the observacionsEdicio
	 */
	public String getObservacionsEdicio() {
		return observacionsEdicio;
	}

	/**
	 * @param observacionsEdicio the observacionsEdicio to set
	 */
	public void setObservacionsEdicio(String observacionsEdicio) {
		this.observacionsEdicio = observacionsEdicio;
	}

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
