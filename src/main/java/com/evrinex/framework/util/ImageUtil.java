/*
 * Decides whether an image file holds one uniform color. It loads the file through JAI and walks
 * every pixel row by row with a rectangle iterator, comparing each pixel's bands with those of the
 * first pixel. It stops at the first difference. A small main runs the check on a fixed path.
 */
package com.evrinex.framework.util;

import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.iterator.RectIter;
import javax.media.jai.iterator.RectIterFactory;

import org.apache.log4j.Logger;

public class ImageUtil {

	static Logger LOGGER = Logger.getLogger(ImageUtil.class);
	
	
	/*
	 * Check if image is an enpty image or not
	 */
	public static boolean isEmpty(String filePath) {
		boolean isEmpty = true;
		
		PlanarImage pi = JAI.create("fileload", filePath);
		try {

		int width = pi.getWidth();
		int height = pi.getHeight();
		
	    SampleModel sm = pi.getSampleModel();
	    int nbands = sm.getNumBands();

	    int pixel[] = new int[nbands];
	    int firstPixel[] = new int[nbands];

	    boolean isFirstPixel=true;
	    RectIter iterator = RectIterFactory.create((RenderedImage) pi, null);

	    // An image with zero width or height is never scanned and counts as empty.
	    for (int h = 0; h < height && isEmpty; h++) {
	    	for (int w = 0; w < width; w++) {
	    		iterator.getPixel(pixel);
	    		
	    		if(isFirstPixel){
	  	    	  		for(int band=0; band<nbands;band++)
	  	    	  			firstPixel[band]=pixel[band];
	  	    	  		isFirstPixel=false;
	    		}
	    		
	  	    		for(int band=0; band<nbands;band++){
	  	    	  		if(pixel[band]!=firstPixel[band]){
	  	    	  			LOGGER.info("The image is not empty ");
      					isEmpty=false;
	  	    	  			break;
	  	    	  		}
	  	    	  	   
	  	    	}
	  	    	// Leaves the row at the first mismatch, and the outer loop condition then ends the
	  	    	// scan.
	  	    	if(!isEmpty)
	  	    		break;
	  	    	
	  	    	iterator.nextPixel();
      		}
	    	// move to the start of the next row
	    	iterator.nextLine();
	    	// Rewinds to the first pixel of the new row, unless the last row has already passed.
	    	if(!iterator.finishedLines())
	    		iterator.startPixels();
		}
		} finally {
			pi.dispose();
		}


		return isEmpty;
	}
	
	
	public static void main(String[] args) { 
		String path = "c:/image/sample.png";
		if(isEmpty(path))
			System.out.println("the png image is empty");
		else
			System.out.println("the png image is not empty");
	
	}

}
