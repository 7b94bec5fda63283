/*
 * Job builder that always requests the Image2Thumb operation. Its constructors choose between the
 * standard thumbnail pair and a thumbnail array given by the caller, and may replace the random
 * input id.
 */
package com.evrinex.cv.extractor.dispatchers.jobbuilder;

import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.Thumbnail;

import java.util.HashSet;
import java.util.Set;

public class ImageJobs extends CVJobBuilder
{
	public ImageJobs(boolean generateMeta, boolean generateStandardThumbs){
		super(generateMeta, generateStandardThumbs);
	}

	/**
	 * The base constructor leaves thumbs null here, and the given array is then stored as passed,
	 * with no check.
	 */
	public ImageJobs(boolean generateMeta, Thumbnail[] thums){
		super(generateMeta, false);
		this.thumbs = thums;
	}

	public ImageJobs(boolean generateMeta, Thumbnail[] thums, String inputID){
		super(generateMeta, false);
		this.thumbs = thums;
		this.inputID = inputID;
	}

	public ImageJobs(boolean generateMeta, boolean generateStandardThumbs, String inputID){
		super(generateMeta, generateStandardThumbs);
		this.inputID = inputID;
	}

	public void setInputID(String inputID)
	{
		this.inputID = inputID;
	}

	public Operation getOperation(String href)
	{
		return Operation.Image2Thumb;
	}

	/**
	 * Lower-case JPEG file extensions, filled once when the class loads; the set is public and can
	 * be changed.
	 */
	public static Set<String> JPEGExtension = new HashSet<String>();
    static
    {
    	JPEGExtension.add("jpeg");
    	JPEGExtension.add("jpg");
    	JPEGExtension.add("jpe");
    	JPEGExtension.add("jfif");
    }
}
