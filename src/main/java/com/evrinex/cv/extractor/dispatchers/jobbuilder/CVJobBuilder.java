/*
 * Base for the per-format builders. Each subclass picks an operation, and buildJob wraps it with
 * the input href, one output folder and the thumbnail setting into a Jobs set holding a single
 * job. Subclass constructors fix the metadata flag and the thumbnail array. inputID is drawn once
 * per builder, so every job built by one instance carries the same input id, while the output id
 * is fresh on each call.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilder;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.cv.model.job.Thumbnail;
import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CV Jobs Builder
 *
 */
public abstract class CVJobBuilder
{	
	/**
	 * When generateStandardThumbs is false, thumbs stays null, and getThumbsSetting then hands
	 * that null to the job factory.
	 */
	CVJobBuilder(boolean generateMeta, boolean generateStandardThumbs)
	{
		isGenerateMetadata = generateMeta;
		if(generateStandardThumbs)
		{
			thumbs = new Thumbnail[]{Thumbnail.StandardDetail, Thumbnail.StandardThumbnail}; 
		}
	}

	public abstract Operation getOperation(String href)throws InvalidJobException;
	
    public Jobs buildJob(String href, String outputFolder) throws InvalidJobException
    {
    	if(StringUtil.isEmpty(href))
    	{
    		throw new InvalidJobException("Bad job parameter : empty input file");
    	}
    	
        Map<Parameter, String> params = new HashMap<Parameter, String>();        
        
        String outputId = UUID.randomUUID().toString();
		JobsBuilder jobBuilder = new JobsBuilder(
		        JobFactory.createJob(
		                getOperation(href),
		                new Input(inputID, href),
		                params,
		                new Output[]{ new Output(outputId, outputFolder, Output.Type.S3FolderURL) },
		                getThumbsSetting()));
		
		Jobs jobs = jobBuilder.toJobs();
		
		// Only the first job gets the metadata flag, and the builder holds just the single job
		// created above.
		jobs.getJob(0).setGenerateMetadata(isGenerateMetadata());

		return jobs;
    }
    
    private boolean isGenerateMetadata = true;
    Thumbnail[] thumbs = null;

    protected CVJobBuilder()
    {
    }
    
	public boolean isGenerateMetadata()
	{
		return isGenerateMetadata;
	}
	
	public Thumbnail[] getThumbsSetting()
	{
		return thumbs;
	}
	
	protected String inputID = UUID.randomUUID().toString(); 
}
