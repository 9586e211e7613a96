/*
 * Middle level of the resolution tree, between ValorResolucioResponseViewModel and its
 * SubValorResponseViewModel leaves.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Second-level value of a resolution; its sub-list may be null.
 */
public class Valor2ResolucioResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String valor2;
	/**
	 * Stays null when never set, so readers must check it before iterating; the getter returns
	 * this list itself, not a copy.
	 */
	private List<SubValorResponseViewModel> subllistaValors;

	public String getValor2() {
		return valor2;
	}

	public void setValor2(String valor2) {
		this.valor2 = valor2;
	}

	public List<SubValorResponseViewModel> getSubllistaValors() {
		return subllistaValors;
	}

	public void setSubllistaValors(List<SubValorResponseViewModel> subllistaValors) {
		this.subllistaValors = subllistaValors;
	}

}
