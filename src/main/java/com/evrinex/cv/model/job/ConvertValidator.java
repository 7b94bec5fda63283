/*
 * Validates Convert jobs: an input must be present, and the only parameter must be OutputFormat
 * with a value from a fixed set of format names.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.Parameter;

import java.util.HashSet;
import java.util.Set;

public class ConvertValidator extends Validator {

    /**
     * Matching is exact and case-sensitive, so "png" passes and "PNG" fails; "thumb" and "detail"
     * are the extensions of Thumbnail's two standard instances.
     */
    public static Set<String> OutputFormat = new HashSet<String>();
    static {
        OutputFormat.add("jpg");
        OutputFormat.add("jpeg");
        OutputFormat.add("bmp");
        OutputFormat.add("gif");
        OutputFormat.add("tiff");
        OutputFormat.add("png");
        OutputFormat.add("wmf");
        OutputFormat.add("detail");
        OutputFormat.add("thumb");
    }
    @Override
    protected void validateOthers(Job job) throws InvalidJobException {
        JobValidateUtil.CheckInput(job.input);
        // Exactly one parameter is required, so adding Width next to OutputFormat fails here
        // before the format is looked at.
        JobValidateUtil.CheckParameterSize(job.parameters, 1);
        JobValidateUtil.CheckParameter(job.parameters, Parameter.OutputFormat);
        String outputFormat = job.getParameter(Parameter.OutputFormat);
        if (!OutputFormat.contains(outputFormat)) {
            throw new InvalidJobException("OutputFormat:" + outputFormat + " is not supported");
        }
    }

}
