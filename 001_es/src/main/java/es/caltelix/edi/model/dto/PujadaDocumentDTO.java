package es.caltelix.edi.model.dto;

import java.util.Set;

/**
 * Upload request; it inherits the document identifier and the wrapper fields from its parent
 * classes.
 */
public class PujadaDocumentDTO extends AccioDocumentDTO {

	private static final long serialVersionUID = 1L;

	private String tipusPropietari;
	/**
	 * esPlantDoc and esNou are strings rather than booleans, so their accepted values are decided
	 * by whoever reads them.
	 */
	private String esPlantDoc;
	private String esNou;
	private String nomFitxer;
	private String dades;
	private String titolDocument;
	private String codiIdioma;
	/**
	 * The mark IDs here are Long, while RecuperarInterpretacioMarquesBlocDTO holds mark IDs as
	 * String, so passing them between the two needs a conversion.
	 */
	private Set<Long> idMarques;
	/**
	 * Nested DTO that may be null when the upload carries no procedure data.
	 */
	private DadesProcedimentDTO dadesProcediment;
	/**
	 * Primitive boolean, so canviVersio defaults to false when it is never set.
	 */
	private boolean canviVersio;

	/**
	 * @return the tipusPropietari
	 */
	public String getTipusPropietari() {
		return tipusPropietari;
	}

	/**
	 * @param tipusPropietari the tipusPropietari to set
	 */
	public void setTipusPropietari(String tipusPropietari) {
		this.tipusPropietari = tipusPropietari;
	}

	/**
	 * @return the esPlantDoc
	 */
	public String getEsPlantDoc() {
		return esPlantDoc;
	}

	/**
	 * @param esPlantDoc the esPlantDoc to set
	 */
	public void setEsPlantDoc(String esPlantDoc) {
		this.esPlantDoc = esPlantDoc;
	}

	/**
	 * @return the esNou
	 */
	public String getEsNou() {
		return esNou;
	}

	/**
	 * @param esNou the esNou to set
	 */
	public void setEsNou(String esNou) {
		this.esNou = esNou;
	}

	/**
	 * @return the nomFitxer
	 */
	public String getNomFitxer() {
		return nomFitxer;
	}

	/**
	 * @param nomFitxer the nomFitxer to set
	 */
	public void setNomFitxer(String nomFitxer) {
		this.nomFitxer = nomFitxer;
	}

	/**
	 * @return the dades
	 */
	public String getDades() {
		return dades;
	}

	/**
	 * @param dades the dades to set
	 */
	public void setDades(String dades) {
		this.dades = dades;
	}

	/**
	 * @return the titolDocument
	 */
	public String getTitolDocument() {
		return titolDocument;
	}

	/**
	 * @param titolDocument the titolDocument to set
	 */
	public void setTitolDocument(String titolDocument) {
		this.titolDocument = titolDocument;
	}

	/**
	 * @return the dadesProcediment
	 */
	public DadesProcedimentDTO getDadesProcediment() {
		return dadesProcediment;
	}

	/**
	 * @param dadesProcediment the dadesProcediment to set
	 */
	public void setDadesProcediment(DadesProcedimentDTO dadesProcediment) {
		this.dadesProcediment = dadesProcediment;
	}

	/**
	 * @return the canviVersio
	 */
	public boolean isCanviVersio() {
		return canviVersio;
	}

	/**
	 * @param canviVersio the canviVersio to set
	 */
	public void setCanviVersio(boolean canviVersio) {
		this.canviVersio = canviVersio;
	}

	/**
	 * @return the idMarques
	 */
	public Set<Long> getIdMarques() {
		return idMarques;
	}

	/**
	 * @param idMarques the idMarques to set
	 */
	public void setIdMarques(Set<Long> idMarques) {
		this.idMarques = idMarques;
	}

	/**
	 * @return the codiIdioma
	 */
	public String getCodiIdioma() {
		return codiIdioma;
	}

	/**
	 * @param codiIdioma the codiIdioma to set
	 */
	public void setCodiIdioma(String codiIdioma) {
		this.codiIdioma = codiIdioma;
	}

}
