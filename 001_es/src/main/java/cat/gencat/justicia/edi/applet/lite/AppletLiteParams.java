/*
 * A serializable holder for the lite editor's per-session values. MainEditorLiteJWS fills the
 * server path, user code and SSE request id from its launch parameters before anything else runs.
 * After the download it stores the local file name, and it reads the edit observations for its
 * label.
 */
package cat.gencat.justicia.edi.applet.lite;

import java.io.Serializable;

/**
 * Paràmetres de l'editor lite: servidor, usuari, petició SSE, fitxer descarregat i observacions
 * d'edició.
 */
public class AppletLiteParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Copied from the "pathServidor" launch parameter at start-up, before the signature check and
	 * the download run.
	 */
	private String pathServidor;

	private String codiUsuari;

	/**
	 * Copied from the "idPeticioSSE" parameter; the download, the signature check and the upload
	 * all receive this object.
	 */
	private String idPeticioSSE;

	/**
	 * Holds the local file name returned by the download; obrirDocument appends it to the base
	 * URL, and desconnexio deletes that file when it is not null.
	 */
	private String nomFitxer;

	/**
	 * Read into the bottom label right after the download; nothing in the editor class writes it.
	 */
	private String observacionsEdicio;

	public String getPathServidor() {
		return pathServidor;
	}

	public void setPathServidor(String pathServidor) {
		this.pathServidor = pathServidor;
	}

	public String getCodiUsuari() {
		return codiUsuari;
	}

	public void setCodiUsuari(String codiUsuari) {
		this.codiUsuari = codiUsuari;
	}

	public String getIdPeticioSSE() {
		return idPeticioSSE;
	}

	public void setIdPeticioSSE(String idPeticioSSE) {
		this.idPeticioSSE = idPeticioSSE;
	}

	public String getNomFitxer() {
		return nomFitxer;
	}

	public void setNomFitxer(String nomFitxer) {
		this.nomFitxer = nomFitxer;
	}

	public String getObservacionsEdicio() {
		return observacionsEdicio;
	}

	public void setObservacionsEdicio(String observacionsEdicio) {
		this.observacionsEdicio = observacionsEdicio;
	}
}
