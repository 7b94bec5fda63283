/*
 * Writes a tab-separated, W3C-style text log that shares one buffered writer across all methods.
 * Call open first, then writeHeader, then writeField once per row, then close, because every
 * method writes through the writer field and it is only set by open. writeHeader emits a version
 * line, a local timestamp and a #Fields line naming 18 columns. writeField emits one row in that
 * same column order, with "-" standing in for null or empty values. IOExceptions in open, close
 * and writeHeader are printed and swallowed, while writeField rethrows them unchecked.
 */
package com.evrinex.report.tools.entrymerger;

import com.mysql.jdbc.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * A simple W3C-like log writer.
 */
public class SimpleW3CWriter {
	/**
	 * Stays null until open succeeds; the other methods assume it is set.
	 */
	private BufferedWriter writer = null;

	/**
	 * Open a log file.
	 * @param logPath
	 */
	public void open(String logPath) {
	    // A path with no directory part, such as "out.log", has a null parent, so the null check
	    // below is needed before mkdirs creates any missing ancestor directories.
	    File logFile = new File(logPath);
	    File parentDir = logFile.getParentFile();
	    if (parentDir != null) {
	        parentDir.mkdirs();
	    }
		try {
			// The single-argument FileWriter truncates an existing file and uses the platform
			// default charset.
			writer = new BufferedWriter(new FileWriter(logPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Close the log file.
	 */
	public void close() {
		try {
			// Closing flushes the buffer, so rows written since the last internal flush reach the
			// file only here.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeHeader() {
		try {
			writer.write("#Version 1.0");
            writer.newLine();

            // Calendar.getInstance uses the default time zone. MONTH is zero-based, hence the +1.
            // No field is zero-padded, so month index 6 prints as "7" and minute 3 prints as "3",
            // not "03".
            Calendar cal = Calendar.getInstance();
            writer.write("#Date: " + cal.get(Calendar.YEAR)
            		+ "-" + (cal.get(Calendar.MONTH) + 1)
            		+ "-" + cal.get(Calendar.DAY_OF_MONTH)
            		+ " " + cal.get(Calendar.HOUR_OF_DAY)
            		+ ":" + cal.get(Calendar.MINUTE)
            		+ ":" + cal.get(Calendar.SECOND));
            writer.newLine();
            
            // These names must stay in the same order as writeField's parameters. The last name
            // has no trailing tab, matching the row layout.
            writer.write("#Fields: ");
            writer.write("id\t");
            writer.write("loc\t");
            writer.write("priority\t");
            writer.write("entryTitle\t");
            writer.write("manufacturer\t");
            writer.write("manufProductNumber\t");
            writer.write("manufProductLine\t");
            writer.write("feedProvider\t");
            writer.write("feedCatalog\t");
            writer.write("feedTitle\t");
            writer.write("feedId\t");
            writer.write("entryId\t");
            writer.write("categoryLabel\t");
            writer.write("categoryScheme\t");
            writer.write("updateTime\t");
            writer.write("publishTime\t");
            writer.write("isApproved\t");
            writer.write("type");
            writer.newLine();
            // The second newLine leaves a blank line between the header and the first row.
            writer.newLine();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Writes one row: each argument in declared order, null or empty replaced by "-",
     * tab-separated, ended by a newline.
     */
    public void writeField(
        String id, 
        String loc, 
        String priority,
        String entryTitle,
        String manufacturer,
        String manufProductNumber,
        String manufProductLine,
        String feedProvider,
        String feedCatalog,
        String feedTitle,
        String feedId,
        String entryId,
        String categoryLabel,
        String categoryScheme,
        String updateTime,
        String publishTime,
        String isApproved,
        String type
    ) {
		try {
	        // isNullOrEmpty treats null and "" alike, so both become "-". A whitespace-only value
	        // is written as is.
	        if (StringUtils.isNullOrEmpty(id)) {
	        	id = "-";
	        }
	        writer.write(id);
	        writer.write("\t");

	        if (StringUtils.isNullOrEmpty(loc)) {
	        	loc = "-";
	        }
	        writer.write(loc);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(priority)) {
	        	priority = "-";
	        }
	        writer.write(priority);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(entryTitle)) {
	        	entryTitle = "-";
	        }
	        writer.write(entryTitle);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(manufacturer)) {
	        	manufacturer = "-";
	        }
	        writer.write(manufacturer);
	        writer.write("\t");
	
	        if (StringUtils.isNullOrEmpty(manufProductNumber)) {
	        	manufProductNumber = "-";
	        }
	        writer.write(manufProductNumber);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(manufProductLine)) {
	        	manufProductLine = "-";
	        }
	        writer.write(manufProductLine);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(feedProvider)) {
	        	feedProvider = "-";
	        }
	        writer.write(feedProvider);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(feedCatalog)) {
	        	feedCatalog = "-";
	        }
	        writer.write(feedCatalog);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(feedTitle)) {
	        	feedTitle = "-";
	        }
	        writer.write(feedTitle);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(feedId)) {
	        	feedId = "-";
	        }
	        writer.write(feedId);
	        writer.write("\t");

	        if (StringUtils.isNullOrEmpty(entryId)) {
	        	entryId = "-";
	        }
	        writer.write(entryId);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(categoryLabel)) {
	        	categoryLabel = "-";
	        }
	        writer.write(categoryLabel);
	        writer.write("\t");
	
	        if (StringUtils.isNullOrEmpty(categoryScheme)) {
	        	categoryScheme = "-";
	        }
	        writer.write(categoryScheme);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(updateTime)) {
	        	updateTime = "-";
	        }
	        writer.write(updateTime);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(publishTime)) {
	        	publishTime = "-";
	        }
	        writer.write(publishTime);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(isApproved)) {
	        	isApproved = "-";
	        }
	        writer.write(isApproved);
	        writer.write("\t");
	        
	        if (StringUtils.isNullOrEmpty(type)) {
	        	type = "-";
	        }
	        // No tab follows the last column, so each row has as many tab-separated fields as the
	        // #Fields line.
	        writer.write(type);
	        
	        writer.newLine();
		}catch (IOException e) {
			// Unlike the other methods, a write failure here aborts the caller through an
			// unchecked exception.
			throw new RuntimeException(e);
		}
    }
}
