/*
 * Static factories that build ready-made conversion pipelines as Jobs. Each one starts a
 * JobsBuilder with one job made by JobFactory.createJob, whose Input carries a random UUID id and
 * the caller's file URL. Later steps are added with appendJob, naming the previous step's output
 * id as the input id. JobsBuilder rejects an input id that no earlier job produced and any output
 * id already used, so the ids must be threaded in this order; random UUIDs keep them distinct.
 * Appended steps get the builder's default timeout and an Input with no URL.
 */
package com.evrinex.cv.model;

import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class JobsBuilderUtil {
	/**
	 * Two steps: DWF to bitmap, then Convert to "png"; the second job's input is the first job's
	 * outputId.
	 */
	public static Jobs buildDWF2PNGJobs(String inputDwfFile) throws InvalidJobException {
		if(StringUtil.isEmpty(inputDwfFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        // outputId is generated before the first job so the same value can name its output and the
        // second job's input.
        String outputId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWF2BMP, new Input(UUID.randomUUID().toString(), inputDwfFile),params,
                new Output[]{new Output(outputId)}));
        
        // A new map for each job, so the png format set below never lands in the map given to the
        // first job.
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, "png");
        // This appendJob form wraps the single Output in an array and uses the default timeout.
        jobBuilder.appendJob(outputId, Operation.Convert, params, new Output(UUID.randomUUID().toString()));
        return jobBuilder.toJobs();
	}
	
	public static Jobs buildRevit2PNGJobs(String inputRevitFile, boolean d2Or3D ) throws InvalidJobException {
		if(StringUtil.isEmpty(inputRevitFile))
        	throw new InvalidJobException("Bad job parameter : empty input revit file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        // true selects "2d" and false selects "3d"; for example, buildRevit2PNGJobs(f, false)
        // gives the first job viewtype=3d.
        if(d2Or3D){
        	params.put(Parameter.viewtype, "2d");
        }else{
        	params.put(Parameter.viewtype, "3d");

        }

        String outputDwfId = UUID.randomUUID().toString();
        // The constructor records the first job's output ids, which makes outputDwfId a valid
        // input for the next append.
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Revit2DWF, new Input(UUID.randomUUID().toString(), inputRevitFile),params,
        		new Output[]{new Output(outputDwfId)}));
        
        params = new HashMap<Parameter,String>();
        String outputBmpId = UUID.randomUUID().toString();
        // At this point the DWF output id from the first job is the only id the builder knows, so
        // this append must come before the Convert step.
        jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, "png");
        String outputPngId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputPngId));
        
        // Jobs come back in append order: Revit2DWF, DWF2BMP, Convert.
        return jobBuilder.toJobs();
	}
	
	/**
	 * Single Convert job. outputFormat is passed through unchecked, so a null format becomes a
	 * null map value.
	 */
	public static Jobs buildConvertJobs(String inputFile, String outputFormat) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputFormat);
        String outputId = UUID.randomUUID().toString();
        // The input id is a fresh UUID unrelated to the output id; only outputs are matched by the
        // builder.
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Convert, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId)}));                
        // The builder holds only this one job, so its output id is the only one registered.
        return jobBuilder.toJobs();
	}
	
	/**
	 * Same as the two-argument form, except the output carries outputPath with type S3FileURL
	 * instead of an id alone.
	 */
	public static Jobs buildConvertJobs(String inputFile, String outputFormat, String outputPath) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputFormat);
        String outputId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Convert, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId,outputPath,Output.Type.S3FileURL)}));                
        return jobBuilder.toJobs();
	}
	
	/**
	 * Three steps: Convert to outputFormat, Resize to height and width, then Convert to extension,
	 * written to outputPath as an S3FileURL output.
	 */
	public static Jobs extractThumbFromImageJobs(String inputFile, String outputFormat, String height, String width , String outputPath, String extension) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputFormat);
        String outputId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Convert, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId)}));
        
        params = new HashMap<Parameter,String>();
        // Height and width stay strings exactly as given; nothing here parses or checks them.
        params.put(Parameter.Height, height);
        params.put(Parameter.Width, width);
        String outputPngId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputId, Operation.Resize, params, new Output(outputPngId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, extension);
        // Only the last step gets a path; earlier outputs are identified by id alone.
        jobBuilder.appendJob(outputPngId, Operation.Convert, params, new Output(UUID.randomUUID().toString(),outputPath,Output.Type.S3FileURL));
        
        return jobBuilder.toJobs();
	}
	
	/**
	 * Four steps: DWF to bitmap, Convert to outputFormat, Resize, then Convert to extension at
	 * outputPath.
	 */
	public static Jobs extractThumbFromDWFJobs(String inputFile, String outputFormat, String height, String width , String outputPath, String extension) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
		Map<Parameter, String> params = new HashMap<Parameter,String>();
		String outputBMPId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWF2BMP, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputBMPId)}));
        // second job convert to image
        params = new HashMap<Parameter,String>();
        // The bitmap is converted to outputFormat before Resize, so Resize works on that format
        // rather than on the bitmap.
        params.put(Parameter.OutputFormat, outputFormat);
        String outputImageId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBMPId, Operation.Convert, params, new Output(outputImageId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.Height, height);
        params.put(Parameter.Width, width);
        String outputId = UUID.randomUUID().toString();
        // Resize reads outputImageId and produces outputId, which the last Convert then reads.
        jobBuilder.appendJob(outputImageId, Operation.Resize, params, new Output(outputId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, extension);
        jobBuilder.appendJob(outputId, Operation.Convert, params, new Output(UUID.randomUUID().toString(),outputPath,Output.Type.S3FileURL));
        
        return jobBuilder.toJobs();
	}
	
	/**
	 * Five steps, each reading the previous output: DWG to DWF, DWF to bitmap, Convert to
	 * outputFormat, Resize, and a final Convert to extendsion at outputPath.
	 */
	public static Jobs extractThumbFromDWGJobs(String inputFile, String outputFormat, String height, String width , String outputPath, String extendsion) throws InvalidJobException {  
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input revit file");     
		Map<Parameter, String> params =  new HashMap<Parameter,String>();
		String outputDwfId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWG2DWF, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputDwfId)}));
		
		params = new HashMap<Parameter,String>();
        String outputBmpId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputFormat);
        String outputImageId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputImageId));
        
        // A new map here keeps the Resize keys out of the Convert step's map above.
        params = new HashMap<Parameter,String>();
        params.put(Parameter.Height, height);
        params.put(Parameter.Width, width);
        String outputId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputImageId, Operation.Resize, params, new Output(outputId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, extendsion);
        jobBuilder.appendJob(outputId, Operation.Convert, params, new Output(UUID.randomUUID().toString(),outputPath,Output.Type.S3FileURL));
        
        return jobBuilder.toJobs();		
	}
	

	/**
	 * Like the DWG thumbnail chain, but it starts with Revit to DWF, which gets an empty parameter
	 * map, so no viewtype is set.
	 */
	public static Jobs extractThumbFromRevitJobs(String inputFile, String outputFormat, String height, String width , String outputPath, String extension) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input revit file");        
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        String outputDwfId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Revit2DWF, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputDwfId)}));
        // second job dwf2bmp
        params = new HashMap<Parameter,String>();
        String outputBmpId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
        // third job convert to image
        params = new HashMap<Parameter,String>();
        // outputFormat shapes the intermediate image; the final format comes from extension in the
        // last step.
        params.put(Parameter.OutputFormat, outputFormat);
        String outputImageId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputImageId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.Height, height);
        params.put(Parameter.Width, width);
        String outputId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputImageId, Operation.Resize, params, new Output(outputId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, extension);
        jobBuilder.appendJob(outputId, Operation.Convert, params, new Output(UUID.randomUUID().toString(),outputPath,Output.Type.S3FileURL));
        
        return jobBuilder.toJobs();		
	}
	
	
	/**
	 * Single Resize job. The ints become decimal strings; for example, width 320 and height 240
	 * give Width="320" and Height="240".
	 */
	public static Jobs buildResizeJobs(String inputFile, int width, int height) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        params.put(Parameter.Width, width+"");
        params.put(Parameter.Height, height+"");
        String outputId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Resize, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId)}));
        return jobBuilder.toJobs();    
	}
	
	/**
	 * Three steps: DWG to DWF, DWF to bitmap, then Convert to outputFormat. The final output has
	 * an id but no path.
	 */
	public static Jobs buildDWG2ImageJobs(String inputFile, String outputFormat) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input revit file");
        
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        String outputDwfId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWG2DWF, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputDwfId)}));

        params = new HashMap<Parameter,String>();
        String outputBmpId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
        
        params = new HashMap<Parameter,String>();
        // The final format comes from the caller; buildDWG2ImageJobs(f, "jpg") ends with a Convert
        // to jpg.
        params.put(Parameter.OutputFormat, outputFormat);
        String outputPngId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputPngId));
        return jobBuilder.toJobs();    
	}
    
    /**
     * Two steps: DWF to bitmap, then Convert to outputformat.
     */
    public static Jobs buildDWF2ImageJobs(String inputFile, String outputformat) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input dwf file");
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        String outputId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWF2BMP, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId)}));
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputformat);
        // The last output id is random and not returned, so callers find it through the Jobs they
        // get back.
        jobBuilder.appendJob(outputId, Operation.Convert, params, new Output(UUID.randomUUID().toString()));
        return jobBuilder.toJobs();    
    }
	
    /**
     * Three steps: Revit to DWF with no parameters, DWF to bitmap, then Convert to outputFormat.
     */
    public static Jobs buildRevit2ImageJobs(String inputFile, String outputFormat) throws InvalidJobException {
		if(StringUtil.isEmpty(inputFile))
        	throw new InvalidJobException("Bad job parameter : empty input revit file");
        
        Map<Parameter, String> params = new HashMap<Parameter,String>();
        String outputDwfId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.Revit2DWF, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputDwfId)}));

        params = new HashMap<Parameter,String>();
        String outputBmpId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
        
        params = new HashMap<Parameter,String>();
        params.put(Parameter.OutputFormat, outputFormat);
        String outputPngId = UUID.randomUUID().toString();
        jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputPngId));
        
        return jobBuilder.toJobs();    
    }
	
	
	
    /**
     * Single DWF to bitmap job with no parameters.
     */
    public static Jobs buildDWF2BMPJobs(String inputFile) throws InvalidJobException {
    	if(StringUtil.isEmpty(inputFile))
    		throw new InvalidJobException("Bad job parameter : empty input dwf file");
    	Map<Parameter, String> params = new HashMap<Parameter,String>();
    	String outputId = UUID.randomUUID().toString();
    	JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWF2BMP, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputId)}));
    	return jobBuilder.toJobs();
    }
    
    /**
     * Single Revit to DWF job; viewType is added only when it is neither null nor empty.
     */
    public static Jobs buildRevit2DWFImageJobs(String inputFile, String viewType) throws InvalidJobException{
    	if(StringUtil.isEmpty(inputFile))
    		throw new InvalidJobException("Bad job parameter : empty input dwf file");
    	Map<Parameter,String> params = new HashMap<Parameter,String>();
    	if(!CVUtil.isNullOrEmpty(viewType))
    		params.put(Parameter.viewtype, viewType);
    	// This output id is the text of a random double between 0 and 1 rather than a UUID; with
    	// one job it only has to be unique within this builder.
    	String outputDwfId = new Random().nextDouble()+"";
    	JobsBuilder jobBuilder = new JobsBuilder(JobFactory.createJob(Operation.Revit2DWF, new Input(UUID.randomUUID().toString(),inputFile),params,
    			new Output[]{new Output(outputDwfId)}));
    	return jobBuilder.toJobs();
    }
   
   	/**
   	 * Builds Revit to DWF, DWF to bitmap, an optional Convert, then Resize, with each step reading
   	 * the output id of the one before.
   	 */
   	public static Jobs buildRevit2ImageJobs(String inputFile, String viewType, String outputformat, String height, String width) throws InvalidJobException{
    	Map<Parameter,String> params = new HashMap<Parameter,String>();
    	// Only null skips viewtype here; an empty string is still stored.
    	if(viewType != null)
    		params.put(Parameter.viewtype, viewType);
    	String outputDwfId = UUID.randomUUID().toString();
    	// job revit2dwf
     	JobsBuilder jobBuilder = new JobsBuilder(JobFactory.createJob(Operation.Revit2DWF, new Input(UUID.randomUUID().toString(),inputFile),params,
    			new Output[]{new Output(outputDwfId)}));
    	// job dwf2bmp
     	params = new HashMap<Parameter,String>();
     	String outputBmpId = UUID.randomUUID().toString();
		// dwf2bmp reads outputDwfId, the first job's output.
		jobBuilder.appendJob(outputDwfId, Operation.DWF2BMP, params, new Output(outputBmpId));
		// outputId tracks whichever output Resize will read: the Convert output when a format is
		// given, otherwise the bitmap output. For example, a null outputformat gives three jobs,
		// with Resize reading outputBmpId, while "png" gives four.
		String outputId = "";
		// job convert
		if(outputformat != null){
			params = new HashMap<Parameter,String>();
			params.put(Parameter.OutputFormat, outputformat);
			outputId = UUID.randomUUID().toString();
			jobBuilder.appendJob(outputBmpId, Operation.Convert, params, new Output(outputId));
		}else{
			outputId = outputBmpId;
		}
		// resize
		params = new HashMap<Parameter,String>();
		params.put(Parameter.Height, height);
		params.put(Parameter.Width, width);
		String outputPngId = UUID.randomUUID().toString();
		// The Resize output gets an id but no path, like the intermediate steps in the thumbnail
		// chains.
		jobBuilder.appendJob(outputId, Operation.Resize, params, new Output(outputPngId));
		
    	return jobBuilder.toJobs();
    }
    
   	/**
   	 * Single DWG to DWF job with an empty parameter map.
   	 */
   	public static Jobs buildDWG2DWFJobs(String inputFile) throws InvalidJobException{
		if(StringUtil.isEmpty(inputFile))
    		throw new InvalidJobException("Bad job parameter : empty input dwf file");
		Map<Parameter, String> params = new HashMap<Parameter,String>();
        String outputDwfId = UUID.randomUUID().toString();
        JobsBuilder jobBuilder= new JobsBuilder(JobFactory.createJob(Operation.DWG2DWF, new Input(UUID.randomUUID().toString(), inputFile),params,
                new Output[]{new Output(outputDwfId)}));
        return jobBuilder.toJobs();
		
	}
   

}
