/*
 * Validates Resize jobs: an input is required, and Height and Width must be integers within limits
 * read from PropertiesManager on every call, with 4096 passed as the fallback.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.Parameter;
import com.evrinex.framework.util.PropertiesManager;

public class ResizeValidator extends Validator {

    @Override
    protected void validateOthers(Job job) throws InvalidJobException {
        JobValidateUtil.CheckInput(job.input);
        JobValidateUtil.CheckIntegerParameter(job.parameters, Parameter.Height,
                PropertiesManager.getProperties().getIntProperty("com.evrinex.imagemagick.resize.width", 4096));
        JobValidateUtil.CheckIntegerParameter(job.parameters, Parameter.Width,
                PropertiesManager.getProperties().getIntProperty("com.evrinex.imagemagick.resize.heigth", 4096));
        // Fails only when the count isn't 2 and OutputFormat is absent: {Height, Width} passes,
        // {Height, Width, OutputFormat} passes and {Height, Width, viewtype} fails.
        if (job.parameters.size() != 2 && !job.containsParameter(Parameter.OutputFormat)) {
            throw new InvalidJobException("Contain invalid parameters");
        }
    }

}
