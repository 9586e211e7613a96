package es.caltelix.edi.model.dto;

/**
 * Body of the lock call. It carries exactly what AccioDocumentsDTO carries (wrapper fields plus
 * idDocuments), so it adds nothing.
 */
public class BloqueigDocumentsDTO extends AccioDocumentsDTO {

	private static final long serialVersionUID = 1L;

}
