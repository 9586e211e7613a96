package es.caltelix.edi.applet.utils;

/**
 * Excepció de l'Applet.
 * 
 */
public class AppletException extends Exception {

	/**
	 * Fixed serial version so that serialized instances stay compatible while the class changes.
	 */
	private static final long	serialVersionUID	= -1456934325032206049L;

	/**
	 * Constructor de la classe d'excepció de l'Applet.
	 *
	 * @param errorMessage missatge d'error
	 * @param cause causa de l'excepció
	 */
	public AppletException(String errorMessage, Throwable cause) {
		// Keeps the cause so the original stack trace is reported along with the message.
		super(errorMessage, cause);
	}
	
	/**
	 * Constructor de la classe d'excepció de l'Applet.
	 *
	 * @param errorMessage missatge d'error
	 */
	public AppletException(String errorMessage) {
		super(errorMessage);
	}
}
