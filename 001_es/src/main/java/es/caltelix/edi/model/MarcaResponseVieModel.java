/*
 * A plain bean for one mark of the tree: identity, type, two indicator strings, an optional
 * resolution and a list of styles. GrupMarquesResponseViewModel holds these in its llistaMarques,
 * and nothing here checks or derives any value.
 */
package es.caltelix.edi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Mark of the tree with its resolution (null when not resolved) and its applicable styles.
 */
public class MarcaResponseVieModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idMarca;
	private String nomMarca;
	private String descMarca;
	/**
	 * The type is kept as free text; no values are defined or checked here.
	 */
	private String tipusMarca;
	/**
	 * Both indicators are strings, not booleans. This class assigns no meaning to their values, so
	 * readers must compare the text themselves.
	 */
	private String indMarcaNoResolta;
	private String indRetroalimentacio;
	private ResolucioResponseViewModel resolucio;
	/**
	 * Elements are EstilMarcaResponseViewModel; the list is null until the setter is called.
	 */
	private List<EstilMarcaResponseViewModel> llistaEstil;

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

	public String getDescMarca() {
		return descMarca;
	}

	public void setDescMarca(String descMarca) {
		this.descMarca = descMarca;
	}

	public String getTipusMarca() {
		return tipusMarca;
	}

	public void setTipusMarca(String tipusMarca) {
		this.tipusMarca = tipusMarca;
	}

	public String getIndMarcaNoResolta() {
		return indMarcaNoResolta;
	}

	public void setIndMarcaNoResolta(String indMarcaNoResolta) {
		this.indMarcaNoResolta = indMarcaNoResolta;
	}

	public String getIndRetroalimentacio() {
		return indRetroalimentacio;
	}

	public void setIndRetroalimentacio(String indRetroalimentacio) {
		this.indRetroalimentacio = indRetroalimentacio;
	}

	public ResolucioResponseViewModel getResolucio() {
		return resolucio;
	}

	public void setResolucio(ResolucioResponseViewModel resolucio) {
		this.resolucio = resolucio;
	}

	public List<EstilMarcaResponseViewModel> getLlistaEstil() {
		return llistaEstil;
	}

	public void setLlistaEstil(List<EstilMarcaResponseViewModel> llistaEstil) {
		this.llistaEstil = llistaEstil;
	}

}
