package es.caltelix.edi.model.error;

import java.io.Serializable;

/**
 * One error of a ResponseError. Being in this package, this class is what the bare name Error
 * means in ResponseError and its readers, instead of java.lang.Error.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;
    private int code;
    private String message;

    public Error() {
    }

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
