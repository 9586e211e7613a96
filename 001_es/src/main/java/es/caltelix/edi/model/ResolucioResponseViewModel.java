/*
 * Top of a four-level tree: resolution, resolved values, second-level values and sub-values.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Resolution of a mark: the list of resolved values.
 */
public class ResolucioResponseViewModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the getter and the setter share this one list, without copying it.
	 */
	private List<ValorResolucioResponseViewModel> llistaValors;

	public List<ValorResolucioResponseViewModel> getLlistaValors() {
		return llistaValors;
	}

	public void setLlistaValors(List<ValorResolucioResponseViewModel> llistaValors) {
		this.llistaValors = llistaValors;
	}

}
