/*
 * Holds a list of error entries, each built from a numeric code and a message, and can be
 * serialized; the list can be supplied whole, replaced later, or started from one code and
 * message.
 */
package es.caltelix.edi.model.error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResponseError implements Serializable {

    private static final long serialVersionUID = 3626211819197624092L;
    private List<Error> errors = new ArrayList<Error>(0);

    public ResponseError() {
    }

    /**
     * Keeps the caller's list object itself, so later changes through either reference are shared.
     */
    public ResponseError(List<Error> errors) {
        this.errors = errors;
    }

    /**
     * Produces a one-entry list wrapping the given code and message.
     */
    public ResponseError(int code, String message) {

        Error error = new Error(code, message);
        if (errors == null) {
            errors = new ArrayList<Error>(0);
        }
        errors.add(error);
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }
}
