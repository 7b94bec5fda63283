/*
 * Validates Revit2DWF and Revit2PNG jobs: an input is required and parameters are optional, but if
 * any are present there must be exactly one, viewtype, whose value is 2d or 3d.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.util.CVUtil;

import java.util.HashSet;
import java.util.Set;

public class RevitValidator extends Validator {

    private static Set<String> ViewTypes = new HashSet<String>();

    static {
        ViewTypes.add("2d");
        ViewTypes.add("3d");
    }

    @Override
    protected void validateOthers(Job job) throws InvalidJobException {
        JobValidateUtil.CheckInput(job.input);

        if (CVUtil.isNullOrEmpty(job.parameters)) {
            return;
        }

        JobValidateUtil.CheckParameterSize(job.parameters, 1);
        JobValidateUtil.CheckParameter(job.parameters, Parameter.viewtype);

        String viewType = job.parameters.get(Parameter.viewtype);
        // Lower-casing makes the match case-insensitive, so "3D" is accepted; CheckParameter runs
        // first, so a missing viewtype is reported before this lookup.
        if (!ViewTypes.contains(viewType.toLowerCase())) {
            throw new InvalidJobException("Do not support the viewType:" + viewType);
        }
    }

}
