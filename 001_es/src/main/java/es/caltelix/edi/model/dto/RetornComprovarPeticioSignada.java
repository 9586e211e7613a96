/*
 * Returns the result of checking whether a request is signed: a flag that is false by default and
 * an error string that stays null unless set.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

public class RetornComprovarPeticioSignada implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error;
	private boolean peticioSignada;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isPeticioSignada() {
		return peticioSignada;
	}

	public void setPeticioSignada(boolean peticioSignada) {
		this.peticioSignada = peticioSignada;
	}

}
