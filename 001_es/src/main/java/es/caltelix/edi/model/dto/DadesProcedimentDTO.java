package es.caltelix.edi.model.dto;

import java.io.Serializable;

/**
 * Field names, types and serialVersionUID together define the serialized form, so changing a field
 * can break reading instances that were written earlier.
 */
public class DadesProcedimentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String numProcediment;
	/**
	 * A primitive long, so an unset year reads as 0 rather than null.
	 */
	private long anyProcediment;
	private String tipusProcediment;
	private String organProductor;
	/**
	 * Also primitive, so an ordre that was never set is indistinguishable from an explicit 0.
	 */
	private long ordre;

	/**
	 * @return the numProcediment
	 */
	public String getNumProcediment() {
		return numProcediment;
	}

	/**
	 * @param numProcediment the numProcediment to set
	 */
	public void setNumProcediment(String numProcediment) {
		this.numProcediment = numProcediment;
	}

	/**
	 * @return the anyProcediment
	 */
	public long getAnyProcediment() {
		return anyProcediment;
	}

	/**
	 * @param anyProcediment the anyProcediment to set
	 */
	public void setAnyProcediment(long anyProcediment) {
		this.anyProcediment = anyProcediment;
	}

	/**
	 * @return the tipusProcediment
	 */
	public String getTipusProcediment() {
		return tipusProcediment;
	}

	/**
	 * @param tipusProcediment the tipusProcediment to set
	 */
	public void setTipusProcediment(String tipusProcediment) {
		this.tipusProcediment = tipusProcediment;
	}

	/**
	 * @return the organProductor
	 */
	public String getOrganProductor() {
		return organProductor;
	}

	/**
	 * @param organProductor the organProductor to set
	 */
	public void setOrganProductor(String organProductor) {
		this.organProductor = organProductor;
	}

	/**
	 * @return the ordre
	 */
	public long getOrdre() {
		return ordre;
	}

	/**
	 * @param ordre the ordre to set
	 */
	public void setOrdre(long ordre) {
		this.ordre = ordre;
	}

}
