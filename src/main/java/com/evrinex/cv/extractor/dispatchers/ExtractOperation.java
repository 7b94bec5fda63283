package com.evrinex.cv.extractor.dispatchers;

/**
 * Enum over a few operations available from Convert extractors.
 * 
 */
public enum ExtractOperation {
    Image2Thumb,
    DWF2Thumb,
    DWG2Thumb,
    Revit2Thumb,
    GeneralContentExtract
}
