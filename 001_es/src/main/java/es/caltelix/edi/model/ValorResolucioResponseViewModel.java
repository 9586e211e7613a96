/*
 * First level of a resolution: each entry of ResolucioResponseViewModel.llistaValors holds its own
 * strings and, below it, second-level values that may in turn hold sub-values.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Resolved value of a mark. The GDO document id travels as the JSON property "idGDO".
 */
public class ValorResolucioResponseViewModel implements Serializable {

	/**
	 * Fixed at 1 so Java serialization of this bean stays compatible; changing it makes objects
	 * serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String valor1;
	private String nomValor1;
	private String idGDO;
	private String nomBloc;
	/**
	 * Null until set; the getter returns the stored list itself, not a copy.
	 */
	private List<Valor2ResolucioResponseViewModel> llistaValors2;

	public String getValor1() {
		return valor1;
	}

	public void setValor1(String valor1) {
		this.valor1 = valor1;
	}

	public String getNomValor1() {
		return nomValor1;
	}

	public void setNomValor1(String nomValor1) {
		this.nomValor1 = nomValor1;
	}

	public String getIdGDO() {
		return idGDO;
	}

	public void setIdGDO(String idGDO) {
		this.idGDO = idGDO;
	}

	public String getNomBloc() {
		return nomBloc;
	}

	public void setNomBloc(String nomBloc) {
		this.nomBloc = nomBloc;
	}

	public List<Valor2ResolucioResponseViewModel> getLlistaValors2() {
		return llistaValors2;
	}

	public void setLlistaValors2(List<Valor2ResolucioResponseViewModel> llistaValors2) {
		this.llistaValors2 = llistaValors2;
	}

}
