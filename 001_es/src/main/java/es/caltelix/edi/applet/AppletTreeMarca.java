/*
 * Display node for a mark that copies its id, name, description and type from the response model.
 * It also keeps a separate format flag that decides the label order in toString.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.model.MarcaResponseVieModel;

public class AppletTreeMarca {
	private String idMarca;
	private String nomMarca;

	private String descMarca;
	private String tipusMarca;
	private String formatMarca;
	
	public AppletTreeMarca(MarcaResponseVieModel marca, String formatMarca){
		this.idMarca=marca.getIdMarca();
		this.nomMarca=marca.getNomMarca();
		this.descMarca=marca.getDescMarca();
		this.tipusMarca=marca.getTipusMarca();
		this.formatMarca=formatMarca;
	}
	
	

	public String toString(){
		// Format "C" puts the type and id first, and any other value (null included) puts the name
		// first. For example, type "T", id "7", name "Date" gives "T_7: Date" for "C" and "Date:
		// T_7" otherwise.
		if("C".equals(formatMarca)){
			return tipusMarca + "_"+ idMarca + ": " + nomMarca;
		}else{
			return nomMarca + ": " + tipusMarca + "_"+ idMarca ;
		}
	}



	public String getIdMarca() {
		return idMarca;
	}



	public void setIdMarca(String idMarca) {
		this.idMarca = idMarca;
	}



	public String getNomMarca() {
		return nomMarca;
	}



	public void setNomMarca(String nomMarca) {
		this.nomMarca = nomMarca;
	}


	public String getTipusMarca() {
		return tipusMarca;
	}



	public void setTipusMarca(String tipusMarca) {
		this.tipusMarca = tipusMarca;
	}

	public String getDescMarca() {
		return descMarca;
	}



	public void setDescMarca(String descMarca) {
		this.descMarca = descMarca;
	}



	public String getFormatMarca() {
		return formatMarca;
	}



	public void setFormatMarca(String formatMarca) {
		this.formatMarca = formatMarca;
	}

	
}
