/* Stand-in for the platform's validation results of an operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** All error messages, one per line. */
    public String getMessage() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(Object::toString).collect(Collectors.joining("\n"));
    }
}
