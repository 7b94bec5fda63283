/*
 * Checks a folder of collected metrics logs and gathers every problem as a message instead of
 * throwing. validate first checks that each configured machine has a folder and that each machine
 * folder holds each expected log, then loads every file under the root and checks its entries
 * against the per-type rules from ValidateRuleLoader. The machine and log lists must be set with
 * addMachineList and addMetricsLogList before validate; left empty, those checks report nothing.
 * main builds a validator from MetricsToolConfiguration, logs to a per-run file and writes each
 * collected message at error level.
 */
package com.evrinex.report.tools.validator;

import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsToolConfiguration;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.validator.rule.FieldRuler;
import com.evrinex.report.tools.validator.rule.LogRuler;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MetricsLogValidator {
	static Logger LOGGER = Logger.getLogger(MetricsLogValidator.class);
	private ErrorInfos errInfos = new ErrorInfos();
	private ValidateRuleLoader ruleLoader = new ValidateRuleLoader();
	private List<String> machineList = new ArrayList<String>();
	private List<String> metricsLogList = new ArrayList<String>();
	
	public void validate(String path) throws IOException
	{
		// A fresh ErrorInfos on each call keeps messages from an earlier validate run out of
		// getErrorInfos.
		errInfos = new ErrorInfos();
		validateMachineList(path);
		validateMetricsLogs(path);
	}
	
	public void addMachineList(List<String> machines)
	{
		this.machineList = machines;
	}
	
	public void addMetricsLogList(List<String> logList)
	{
		this.metricsLogList = logList;
	}
	
	public List<String> getErrorInfos()
	{
		return errInfos.get();
	}
	
	
	private void validateMachineList(String path)
	{
		// A configured machine counts as present when any folder path contains its name as a
		// substring, not only when the name is equal to the folder path.
		List<String> machineFolders = MetricsUtils.getMachineBaseFolder(path);
		for(String machine : this.machineList)
		{
			boolean status = false;
			for(String machineFolder : machineFolders)
			{
				if(machineFolder.contains(machine))
				{
					status = true;
					break;
				}
			}
			if(status == false)
				this.errInfos.add("We can't found the machine: " + machine);
		}
		
		
		// Second pass: inside each machine folder, each expected log name must appear as a
		// substring of some file path, giving one message per missing folder and log pair.
		for(String machineFolder : machineFolders)
		{
			List<String> fileList = FileUtils.getFileListUnderFolder(machineFolder);
			
			for(String metricsLog : this.metricsLogList)
			{
				boolean status = false;
				for(String f : fileList)
				{
					if(f.contains(metricsLog) )
					{
						status = true;
					}
				}
				
				if(status == false)
				{
					this.errInfos.add("The machine " + machineFolder + " miss logs" + metricsLog);
				}
			}
		}
		
	}
	
	private void validateMetricsLogs(String path)
	{
		// Each listed file is loaded as a W3C log. A file that throws IOException is recorded as
		// an error, and the loop moves on to the next file.
		List<String> fileList = FileUtils.getFileListUnderFolder(path);
		
		for(String f : fileList)
		{
			LOGGER.info("validate logs " + f);
			
			SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
			try {
				loader.open(f);
				validateLogEntries(f, loader.getLogEntries());
			} catch (IOException e) {
				this.errInfos.add("Can't open logs " + f);
			}

		}
	}
	
	// the log type is taken from the log file path
	private void  validateLogEntries(String path, List<LogEntry> entries)
	{
		// The type comes from the first name found in the path, checked in this fixed order. A
		// path containing both "download" and "impressions" is checked as download, and a path
		// matching none of the names is skipped with no message.
		if(path.indexOf("download") != -1)
		{
			for(LogEntry entry : entries)
			{
				validateEntryLogs("download", entry);
			}
		}
		else if(path.indexOf("search-query") != -1)
		{
			for(LogEntry entry : entries)
			{
				validateEntryLogs("search-query", entry);
			}
		}
		else if(path.indexOf("seek-home") != -1)
		{
			for(LogEntry entry : entries)
			{
				validateEntryLogs("seek-home", entry);
			}
		}
		else if(path.indexOf("impressions") != -1)
		{
			for(LogEntry entry : entries)
			{
				validateEntryLogs("impressions", entry);
			}
		}
		else if(path.indexOf("product-page") != -1)
		{
			for(LogEntry entry : entries)
			{
				validateEntryLogs("product-page", entry);
			}
		}	
	}
	
	private boolean validateEntryLogs(String logName, LogEntry entry)
	{
		// The header check runs for each entry. As a result, a must-field missing from a file's
		// header is reported once per entry rather than once per file.
		LogHeader logHeader = entry.getLogHeader();
		// Each of the five type names needs a ruler configured, because the ruler is dereferenced
		// below without a null check.
		LogRuler logRuler = this.ruleLoader.getLogRuler(logName);
		
		validateLogHeader(logName, logHeader);
		
		for(String fieldName : logHeader.getHeaders())
		{
			String fieldValue = entry.getField(fieldName);
			FieldRuler fieldRuler = logRuler.getFieldRuler(fieldName);
			 
			// A field with no configured ruler is accepted with any value.
			if(fieldRuler != null)
			{
				if(!fieldRuler.match(fieldValue))
				{
					this.errInfos.add(logName + " field: " + fieldName + " can't match the condition , which its value " + fieldValue);
				}
			}
		}
		// Always returns true. Failures reach the caller only through errInfos.
		return true;
	}
	
	
	private void validateLogHeader(String logName, LogHeader logHeader)
	{
		LogRuler logRuler = this.ruleLoader.getLogRuler(logName);
		// The header names are copied into a set so each must-field lookup is a hash check, and
		// repeated header names collapse to one entry.
		Set<String> headers = new HashSet<String>();
		for(String header : logHeader.getHeaders())
		{
			headers.add(header);
		}
		
		for(String header : logRuler.getMustFields())
		{
			if(!headers.contains(header))
			{
				this.errInfos.add(logName + " line: inconsistent headers, miss " + header);
			}
		}
	}
	
	
	
	public static void main(String[] args) throws IOException
	{

		String time = args[0];		
		// The layout writes the date, the level padded to five characters, the thread, the source
		// file and line, and then the message.
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n"); 
		// args[0] is appended to both configured folders: the report folder here and the log
		// folder below. Running without an argument throws ArrayIndexOutOfBoundsException.
		String path = MetricsToolConfiguration.MetricsLogsLocalValidateReportFolder + time + "/validate.log";
		FileAppender appender = new FileAppender(layout, path);	
		// Attaching the appender to the root logger sends all log4j output of the run to this
		// validate.log file.
		BasicConfigurator.configure(appender);
		LOGGER.setLevel(Level.INFO);
		LOGGER.info("start to validate...");

		MetricsLogValidator validator = new MetricsLogValidator();
		validator.addMachineList(MetricsToolConfiguration.ProdMachineList);
		validator.addMetricsLogList(MetricsToolConfiguration.MetricsLogList);
		
		String logFolder = MetricsToolConfiguration.MetricsLogsLocalBackupFolder + time;
		validator.validate(logFolder);
		
		List<String> errors = validator.getErrorInfos();
		
		for(String e : errors)
			LOGGER.error(e);
	}
}
