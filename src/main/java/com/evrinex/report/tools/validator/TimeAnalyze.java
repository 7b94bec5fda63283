/*
 * Counts log entries per hour and per machine over every file in a fixed local folder, then writes
 * the counts as an HTML table. The machine is the name of each file's parent directory. The hour
 * bucket is the first 13 characters of the entry's time field. Counts build up in the static
 * hourSet map, and the table lists hours in sorted order with one column per fixed machine name.
 */
package com.evrinex.report.tools.validator;

import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeAnalyze {
	
	/**
	 * Maps an hour bucket to an inner map of machine name to entry count.
	 */
	private static Map<String, HashMap<String,Integer>> hourSet = new HashMap<String, HashMap<String,Integer>>(); 
	
	public static void main(String[] args) throws IOException
	{
		List<String> fileList = FileUtils
				.getFileListUnderFolder("C:\\data\\test\\");
		int mfd = 0;
		int download = 0;
		int idrop = 0;
		for (String f : fileList) {
			SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
			loader.open(f);
			
			String machineName = getMachineName(f);
			for(LogEntry logEntry : loader.getLogEntries())
			{
				String time = logEntry.getField("time");
				
				// bucket entries by hour
				String hourTime = time.substring(0, 13);
						
				// The inner map for an hour is created the first time that hour appears, and each
				// machine's count starts at zero before it is incremented.
				if(!hourSet.containsKey(hourTime))
				{
					hourSet.put(hourTime, new HashMap<String, Integer>());
				}
						
				HashMap<String, Integer> machineStatCount = hourSet.get(hourTime);
				if(!machineStatCount.containsKey(machineName))
				{
					machineStatCount.put(machineName, 0);
				}
				
				int count = machineStatCount.get(machineName).intValue();
				count++;
				machineStatCount.put(machineName, count);
			}
			
		} 
		
		System.out.println("mfd: " + mfd);
		System.out.println("download: " + download);
		System.out.println("idrop: " + idrop);
		
		String[] machineList = {"node01.example","node02.example","node03.example","node04.example","node05.example"};
		Object[] keys = hourSet.keySet().toArray();
		// The keys are Strings, so Arrays.sort orders them lexicographically by their natural
		// ordering.
		Arrays.sort(keys);

		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		sb.append("<tr><td>Data</td><td>Machine 1</td><td>Machine 2</td><td>Machine 3</td><td>Machine 4</td><td>Machine 5</td></tr>");

		int count = 0;
		for(Object k : keys)
		{
			// Because count++ is a post-increment, the machine-name header row is written before
			// keys 0, 24, 48 and so on, that is, before the first row and after every 24 hour
			// rows.
			if( (count++) % 24 == 0)
			{
				sb.append("<tr>");
				sb.append("<td></td>");
				for(String machine : machineList)
				{
					sb.append("<td>");
					sb.append(machine);
					sb.append("</td>");
				}
				sb.append("</tr>");
			}
			
			HashMap<String, Integer> machineCount = hourSet.get(k);
			sb.append("<tr>");
			sb.append("<td>" + k + "</td>");
			for(String machine : machineList)
			{
				sb.append("<td style='text-align:center'>");
				// A listed machine with no entries in that hour shows 0. Machines not in
				// machineList never appear in the table.
				if(machineCount.containsKey(machine))
				{
					sb.append(machineCount.get(machine));
				}
				else{
					sb.append(0);
				}						
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		// FileWriter with a path truncates the file, so each run replaces the previous result.
		BufferedWriter stream = new BufferedWriter(new FileWriter("c:/result.htm"));
		stream.write(sb.toString());
		stream.close();
	}

	private static String getMachineName(String path) {
		// The machine name is the immediate parent directory's name. For example,
		// C:\data\test\node01.example\a.log gives node01.example.
		return new File(path).getParentFile().getName();
	}
}
