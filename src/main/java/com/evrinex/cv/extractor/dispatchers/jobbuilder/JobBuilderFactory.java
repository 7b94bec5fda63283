/*
 * Maps a file extension or a builder category to a shared CVJobBuilder, built once when the class
 * loads. Lookups return the same instance on every call, so callers share its state, including
 * inputID and, for ImageJobs, anything set through setInputID. Extension entries and category
 * entries are separate instances, and each extension gets its own instance.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Factory to obtain CV Job Builders
 *
 */
public class JobBuilderFactory 
{
    public enum JobBuilderType
    {
        Image,
        ACAD,
        Revit,
        General,
        ZIP
    }
    
    /**
     * Keys are lower-case and matched exactly, so "JPG" or ".jpg" finds nothing.
     */
    private static Map<String, CVJobBuilder> Extension2InstanceMap = new HashMap<String, CVJobBuilder>();
    
    private static Map<JobBuilderType, CVJobBuilder> InstanceMap = new HashMap<JobBuilderType, CVJobBuilder>();

    private static final Logger LOGGER = Logger.getLogger(JobBuilderFactory.class);
    static 
    {
    	Extension2InstanceMap.put("jpg", new ImageJobs(true, true));
    	Extension2InstanceMap.put("bmp", new ImageJobs(true, true));
    	Extension2InstanceMap.put("gif", new ImageJobs(true, true));
    	Extension2InstanceMap.put("tiff", new ImageJobs(true, true));
    	Extension2InstanceMap.put("png", new ImageJobs(true, true));
    	Extension2InstanceMap.put("wmf", new ImageJobs(true, true));

    	// dwf has its own operation, while the other drawing extensions below share DWG2PNG.
    	Extension2InstanceMap.put("dwf", new ACADJobs(Operation.DWF2PNG));
    	
		Extension2InstanceMap.put("dwg", new ACADJobs(Operation.DWG2PNG));
		Extension2InstanceMap.put("dxf", new ACADJobs(Operation.DWG2PNG));		
		Extension2InstanceMap.put("dwt", new ACADJobs(Operation.DWG2PNG));
		Extension2InstanceMap.put("dws", new ACADJobs(Operation.DWG2PNG));
		
		Extension2InstanceMap.put("rfa", new RevitJobs());
		Extension2InstanceMap.put("rvt", new RevitJobs());
		Extension2InstanceMap.put("rte", new RevitJobs());
		
		Extension2InstanceMap.put("pdf", new GeneralContentJobs());
		Extension2InstanceMap.put("doc", new GeneralContentJobs());
		Extension2InstanceMap.put("docx", new GeneralContentJobs());
		Extension2InstanceMap.put("xls", new GeneralContentJobs());
		Extension2InstanceMap.put("xlsx", new GeneralContentJobs());
		Extension2InstanceMap.put("csv", new GeneralContentJobs());
		Extension2InstanceMap.put("zip", new GeneralContentJobs());
		Extension2InstanceMap.put("dgn", new GeneralContentJobs());
		Extension2InstanceMap.put("txt", new GeneralContentJobs());
		// This second put for zip replaces the GeneralContentJobs entry above, so zip resolves to
		// ZIPJobs.
		Extension2InstanceMap.put("zip", new ZIPJobs());

		
		// The ACAD category uses DWG2PNG, so a dwf file built through the type lookup gets DWG2PNG
		// rather than DWF2PNG.
		InstanceMap.put(JobBuilderType.Image, new ImageJobs(true, true));
		InstanceMap.put(JobBuilderType.ACAD, new ACADJobs(Operation.DWG2PNG));
		InstanceMap.put(JobBuilderType.General, new GeneralContentJobs());
		InstanceMap.put(JobBuilderType.Revit, new RevitJobs());
		InstanceMap.put(JobBuilderType.ZIP, new ZIPJobs());
    }


    /**
     * get the CVJobBuilder by the specified file extension, or null if there is none
     */
    public static CVJobBuilder getInstance(String extension)
    {
        // A miss only logs a warning and returns null, so callers must handle null.
        CVJobBuilder jobBuilder = Extension2InstanceMap.get(extension);
        if(jobBuilder == null)
        {
            String msg = "Do not have corresponding CVJobBuilder for extension:"+extension;
            LOGGER.warn(msg);

        }
        return jobBuilder;
    }
    
    public static CVJobBuilder getInstance(JobBuilderType type) throws Exception
    {
        // Every enum value is registered above, so this lookup misses only when type is null.
        CVJobBuilder jobBuilder = InstanceMap.get(type);
        if(jobBuilder == null)
        {
            String msg = "Do not have corresponding CVJobBuilder for type:"+type;
            LOGGER.error(msg);
            throw new Exception(msg);

        }
        return jobBuilder;
    }
}
