/*
 * Turns an Entry's update time into a millisecond timestamp, truncated to a resolution that is
 * read once from properties when the class loads. The static block picks a SimpleDateFormat
 * pattern for that resolution. extractValue then formats the date with that pattern and parses the
 * text back, so every finer part of the time is dropped.
 */
package com.evrinex.seek.indexer.template.customhandlers;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Entry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class EntryUpdateTimeHandler implements ICustomFieldHandler
{
    private static final Logger LOGGER = Logger.getLogger(EntryUpdateTimeHandler.class);
    
    /**
     * The default is "day", and the value is lowercased, so "DAY" or "Hr" match the branches
     * below.
     */
    private static final String TIME_RESOLUTION = PropertiesManager.getProperties().getProperty("com.evrinex.seek.indexer.template.customhandlers.update.resolution", "day").toLowerCase();

    private static SimpleDateFormat DAY_DATE_FORMAT = null;
    

    /**
     * Any value not matched here, including a misspelling, gets the same "yyyy-MM-dd" pattern as
     * "day".
     */
    static
    {
    	if(TIME_RESOLUTION.equals("yr"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy");
    	}
    	else if(TIME_RESOLUTION.equals("month"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
    	}
    	else if (TIME_RESOLUTION.equals("day"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    	}
    	else if (TIME_RESOLUTION.equals("hr"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH");    		
    	}
    	else if(TIME_RESOLUTION.equals("min"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
    	}
    	else if(TIME_RESOLUTION.equals("sec"))
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    	}
    	else
    	{
    		DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    	}
    }
	
	/**
	 * Truncates the entry's update time to the configured resolution and
	 * returns it in milliseconds.
	 */
	public String extractValue(Object object)
	{
		// Input that is null or not an Entry yields null, as does an Entry with no update time.
		if ((object != null) && (object instanceof Entry))
		{
			Entry entry = (Entry) object;
			Date updatedDate = entry.getUdpated();
			if(updatedDate == null)
			{
				return null;
			}
			try
			{
				// Example with "hr": a time of 14:37:05 formats to its "yyyy-MM-dd-HH" text, which
				// parses back to 14:00:00 of the same day in the default time zone. Its getTime is
				// then returned as decimal text.
				return String.valueOf(DAY_DATE_FORMAT.parse(DAY_DATE_FORMAT.format(updatedDate)).getTime());
			} 
			catch (ParseException e)
			{
				// If parsing fails, the untruncated milliseconds are returned instead of null.
				LOGGER.warn("Could not format date to day, returning the date as it is");
				return String.valueOf(updatedDate.getTime());
			}
		}
		return null;
	}
}
