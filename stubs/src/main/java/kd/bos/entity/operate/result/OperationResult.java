// Stand-in of the platform: the result of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final boolean success;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
