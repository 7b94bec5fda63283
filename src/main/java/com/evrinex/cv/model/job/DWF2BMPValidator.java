/*
 * Validates DWF2BMP and DWF2PNG jobs: an input is required and parameters are optional, but any
 * that are given must be exactly integer Height and Width, with height not above width.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.util.CVUtil;

public class DWF2BMPValidator extends Validator {
    @Override
    protected void validateOthers(Job job) throws InvalidJobException {
        JobValidateUtil.CheckInput(job.input);
        if (CVUtil.isNullOrEmpty(job.parameters)) {
            return;
        }
        JobValidateUtil.CheckIntegerParameter(job.parameters, Parameter.Height);
        JobValidateUtil.CheckIntegerParameter(job.parameters, Parameter.Width);

        int width = Integer.parseInt(job.getParameter(Parameter.Width));
        int heigth = Integer.parseInt(job.getParameter(Parameter.Height));
        // Equal values pass: Width 300 with Height 300 is accepted, while Height 301 is rejected.
        if (heigth > width) {
            throw new InvalidJobException("The height must be less than width");
        }
        // The count is checked last, so a map with an extra key still reports a height or width
        // error first if one applies.
        JobValidateUtil.CheckParameterSize(job.parameters, 2);
    }

}
