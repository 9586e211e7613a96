package es.caltelix.edi.model;

/**
 * Result of a document download: the name of the file saved in the temporary folder and the time
 * the download took, in milliseconds.
 */
public class RetornDocumentDownload {

	private String retorn;
	private long httpTime;

	public String getRetorn() {
		return retorn;
	}

	public void setRetorn(String retorn) {
		this.retorn = retorn;
	}

	public void setHttpTime(long httpTime) {
		this.httpTime = httpTime;
	}

}
