/*
 * Loads CSV files into memory as named tables. A directory is walked recursively, and each file
 * whose lower-cased path ends in "csv" becomes a list of rows, each row a map from header name to
 * field value. Every table goes into one shared map under the file name minus its last four
 * characters, so repeated calls merge their results and a later file with the same base name
 * replaces the earlier table. getObject hands that same map to callers.
 */
package com.evrinex.metrics.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CsvFileReader {
	Map<String, List<Map<String, String>>> resultSets = new HashMap<String, List<Map<String, String>>>();

	public void readFile(File f) throws IOException {
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			for (File theFile : fs) {
				readFile(theFile);
			}
		}else{
			if(f.getAbsolutePath().toLowerCase().endsWith("csv")){
				// Only a file that cannot be opened is printed and skipped; any other I/O error
				// propagates to the caller.
				try{					
					readCSVFile(f);					
					System.out.println("read csv file '"+f.getAbsolutePath()+"' over.");
				}catch(FileNotFoundException e){
					System.out.println(e.getMessage());
				}
			}
		}
	}

	private void readCSVFile(File f) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
		String line = null;
		// read head of csv file
		String headLine = reader.readLine();
		if (headLine == null) {
			System.out.println("csv file '" + f.getAbsolutePath() + "' is empty.");
			// An empty file still gets an entry: there are no data lines, so an empty row list is
			// stored under its name.
			headLine = "";
		}
		// Header names come from String.split, which does not trim and drops trailing empty names,
		// so "a, b" gives the keys "a" and " b".
		String[] heads = headLine.split(",");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		while (null != (line = reader.readLine())) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			String[] vals = splitValues(line, ',');
			Map<String, String> row = new HashMap<String, String>();
			// A row whose field count differs from the header count is printed and dropped, e.g.
			// "1,2,3" under the header "a,b".
			if (vals.length != heads.length) {
				System.out.println("line '" + line + "' is in bad format.");
				continue;
			}
			for (int i = 0; i < heads.length; i++) {
				row.put(heads[i], vals[i]);
			}
			rows.add(row);
		}
		// The table key drops four characters, so "sales.csv" is stored as "sales".
		resultSets.put(f.getName().substring(0, f.getName().length()-".csv".length()), rows);
		} finally {
			reader.close();
		}
	}

	/**
	 * Returns the live map, not a copy; MetricsReporter adds its own entries to it.
	 */
	public Map getObject() {
		return resultSets;
	}

	/**
	 * Fields are split on the separator with no quote handling and each one is trimmed. ", Inc"
	 * and ", LLC" become ". Inc" and ". LLC" first, so a company suffix does not start a new
	 * field. A trailing separator yields an empty last field: "x, y," gives ["x", "y", ""].
	 */
	private String[] splitValues(String row, char splitChar) {
		if(row.contains(", Inc")){
			row=row.replaceAll(", Inc", ". Inc");
		}
		if(row.contains(", LLC")){
			row=row.replaceAll(", LLC", ". LLC");
		}
		List<String> vals = new ArrayList<String>();
		StringBuilder val = new StringBuilder();
		for (int i = 0; i < row.length(); i++) {
			char c = row.charAt(i);
			if (c == splitChar) {
				vals.add(val.toString().trim());
				val = new StringBuilder();
			} else {
				val.append(c);
			}
		}
		vals.add(val.toString().trim());
		return vals.toArray(new String[vals.size()]);
	}

	/**
	 * Prints each table's name and row count, then every row as key=value pairs in HashMap order.
	 */
	public static void main(String args[]) throws IOException {
		CsvFileReader reader = new CsvFileReader();
		reader.readFile(new File("/data/metrics/report/"));
		Map<String, List<Map<String, String>>> m = reader.getObject();
		for (Entry<String, List<Map<String, String>>> e : m.entrySet()) {
			System.out
					.println("---------" + e.getKey() + ", count '" + e.getValue().size() + "'-------");
			for (Map<String, String> row : e.getValue()) {
				for (Entry<String, String> val : row.entrySet()) {
					System.out.print(val.getKey());
					System.out.print("=");
					System.out.print(val.getValue());
					System.out.print(",\t");
				}
				System.out.println();
			}
		}
	}
}
