/*
 * Operations a job can request; JobFactory picks a validator for each one.
 */
package com.evrinex.cv.model;

public enum Operation {
	Image2Thumb,GenerateThumnail,
	Convert,Resize,Revit2DWF,Revit2PNG,
	DWF2BMP,DWF2PNG,
	DWG2DWF,DWG2PNG,
	GeneralContentExtract,ZIP2PNG;
	
}
