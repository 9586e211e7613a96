package es.caltelix.edi.httpfiletransfer.exception;

/**
 * Error answer of the back end: the HTTP status code and a message (the reason phrase).
 */
public class JusticiaBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public JusticiaBusinessException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
