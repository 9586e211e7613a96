/*
 * Display node for a mark group. It keeps the group name from the response model and returns it
 * from toString for display.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.model.GrupMarquesResponseViewModel;

public class AppletTreeGrupMarca {
	String nomGrupMarca;

	public AppletTreeGrupMarca(GrupMarquesResponseViewModel grupMarques) {
		this.nomGrupMarca = grupMarques.getNomGrupMarques();
	}

	public String toString() {
		return nomGrupMarca;
	}

	public String getNomGrupMarca() {
		return nomGrupMarca;
	}

	public void setNomGrupMarca(String nomGrupMarca) {
		this.nomGrupMarca = nomGrupMarca;
	}
}
