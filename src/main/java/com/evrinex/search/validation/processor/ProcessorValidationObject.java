package com.evrinex.search.validation.processor;

/**
 * Used by various processor validation validators.
 */
public class ProcessorValidationObject 
{
   /**
    * Folder paths compared by the processor validators. If either is null or empty,
    * ProcessorCountValidator skips its check.
    */
   public String originalProcessedFolder = null;
   public String newProcessedFolder = null;
}
