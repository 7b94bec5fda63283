package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.InvalidJobException;

/**
 * Build Job for General content files, e.g. pdf/xls etc.
 *
 */
public class GeneralContentJobs extends CVJobBuilder
{
    /**
     * Metadata is on and no standard thumbnails are requested, so getThumbsSetting returns null.
     */
    public GeneralContentJobs(){
        super(true,false);
    }
    
    public Operation getOperation(String href)throws InvalidJobException
    {
    	return Operation.GeneralContentExtract;
    }
}
