// Plain stand-in of the host platform: the errors the validators of an operation found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public String getMessage() {
        return validateErrors.isEmpty() || validateErrors.get(0).getAllErrorInfo().isEmpty()
                ? null : validateErrors.get(0).getAllErrorInfo().get(0).getMessage();
    }
}
