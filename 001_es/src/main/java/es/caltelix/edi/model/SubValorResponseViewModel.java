/*
 * Leaf of the resolution tree, below Valor2ResolucioResponseViewModel: one string and a list of
 * strings, with no further nesting.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Sub-value of a second-level value.
 */
public class SubValorResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subValor1;
	/**
	 * Null until set; the getter returns the stored list itself, not a copy.
	 */
	private List<String> subValors2;

	public String getSubValor1() {
		return subValor1;
	}

	public void setSubValor1(String subValor1) {
		this.subValor1 = subValor1;
	}

	public List<String> getSubValors2() {
		return subValors2;
	}

	public void setSubValors2(List<String> subValors2) {
		this.subValors2 = subValors2;
	}

}
