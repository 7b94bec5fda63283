package com.evrinex.cv.model.job;

/**
 * Needs only a non-empty outputs array; the input is not checked.
 */
public class DefaultJobValidator extends Validator {

    @Override
    protected void validateOthers(Job job) throws InvalidJobException {
        // No operation-specific checks; only the outputs are validated.
    }

}
