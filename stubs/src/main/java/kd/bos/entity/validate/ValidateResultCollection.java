// Stand-in of the platform: the validation result of an operation. The stand-in runs no validators, so
// every operation passes validation.
package kd.bos.entity.validate;

public class ValidateResultCollection {
    public boolean isSuccess() {
        return true;
    }
}
