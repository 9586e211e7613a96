/*
 * A serializable bean that carries the values AppletDocumentInfoDialog displays. It holds the
 * template id and title, four procedure fields, two step fields, and two flags that decide whether
 * the procedure and step groups are shown. It has only plain getters and setters with no checks,
 * so every field stays null or false until it is set.
 */
package es.caltelix.edi.applet.dialog;

import java.io.Serializable;

public class AppletInfoDocumentParams implements Serializable {

	private static final long serialVersionUID = 6392098775853988233L;

	private String idPlantilla;
	private String titolDocument;
	/**
	 * When true, the dialog reads all four procedure fields and joins the number and year, so
	 * neither of those two may be null.
	 */
	private boolean showProcediment;
	private String procedimentNum;
	private String procedimentAny;
	private String procedimentTipus;
	private String procedimentSeccio;
	/**
	 * When true, the dialog shows the step number and description in their own section.
	 */
	private boolean showTramit;
	private String tramitNum;
	private String tramitDescripcio;

	public String getIdPlantilla() {
		return idPlantilla;
	}

	public void setIdPlantilla(String idPlantilla) {
		this.idPlantilla = idPlantilla;
	}

	public String getTitolDocument() {
		return titolDocument;
	}

	public void setTitolDocument(String titolDocument) {
		this.titolDocument = titolDocument;
	}

	public boolean isShowProcediment() {
		return showProcediment;
	}

	public void setShowProcediment(boolean showProcediment) {
		this.showProcediment = showProcediment;
	}

	public String getProcedimentNum() {
		return procedimentNum;
	}

	public void setProcedimentNum(String procedimentNum) {
		this.procedimentNum = procedimentNum;
	}

	public String getProcedimentAny() {
		return procedimentAny;
	}

	public void setProcedimentAny(String procedimentAny) {
		this.procedimentAny = procedimentAny;
	}

	public String getProcedimentTipus() {
		return procedimentTipus;
	}

	public void setProcedimentTipus(String procedimentTipus) {
		this.procedimentTipus = procedimentTipus;
	}

	public String getProcedimentSeccio() {
		return procedimentSeccio;
	}

	public void setProcedimentSeccio(String procedimentSeccio) {
		this.procedimentSeccio = procedimentSeccio;
	}

	public boolean isShowTramit() {
		return showTramit;
	}

	public void setShowTramit(boolean showTramit) {
		this.showTramit = showTramit;
	}

	public String getTramitNum() {
		return tramitNum;
	}

	public void setTramitNum(String tramitNum) {
		this.tramitNum = tramitNum;
	}

	public String getTramitDescripcio() {
		return tramitDescripcio;
	}

	public void setTramitDescripcio(String tramitDescripcio) {
		this.tramitDescripcio = tramitDescripcio;
	}

}
