package es.caltelix.edi.model.dto;

/**
 * Abstract base fields (nomDocBase, idUnitat, modul, usuari) are inherited; this class only adds
 * the identifier of the single document the action targets.
 */
public class AccioDocumentDTO extends WrapperDTO {

	private static final long serialVersionUID = 1L;

	private String idDocument;

	/**
	 * @return the idDocument
	 */
	public String getIdDocument() {
		// Returns the stored value as set, with no default; it is null until setIdDocument is
		// called.
		return idDocument;
	}

	/**
	 * @param idDocument the idDocument to set
	 */
	public void setIdDocument(String idDocument) {
		this.idDocument = idDocument;
	}

}
