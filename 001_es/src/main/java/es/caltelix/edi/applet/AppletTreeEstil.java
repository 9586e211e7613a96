/*
 * Display node for a style: it copies the id and name from the response model, and toString
 * returns the name shown in the tree. The no-argument constructor fills in fixed placeholder
 * strings.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.model.EstilMarcaResponseViewModel;

public class AppletTreeEstil {
	private String idEstil;
    private String nomEstil;
	
	public AppletTreeEstil(EstilMarcaResponseViewModel estil){
		this.idEstil=estil.getIdEstil();
		this.nomEstil=estil.getNomEstil();
	}
	
	public String toString(){
		return nomEstil;
	}

	public AppletTreeEstil() {
		this.idEstil = "idEstil";
		this.nomEstil = "nomEstil";
	}

	public String getIdEstil() {
		return idEstil;
	}

	public void setIdEstil(String idEstil) {
		this.idEstil = idEstil;
	}

	public String getNomEstil() {
		return nomEstil;
	}

	public void setNomEstil(String nomEstil) {
		this.nomEstil = nomEstil;
	}
	
	
}
