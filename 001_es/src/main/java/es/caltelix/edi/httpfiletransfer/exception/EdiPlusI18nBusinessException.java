package es.caltelix.edi.httpfiletransfer.exception;

/**
 * Business error of the ediplus back end, read with Jackson from the body of an error answer,
 * e.g. {"code":3,"message":"..."}. The code selects the message shown to the user.
 */
public class EdiPlusI18nBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public EdiPlusI18nBusinessException() {
		super();
	}

	public EdiPlusI18nBusinessException(String message) {
		super(message);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

}
