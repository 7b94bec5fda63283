/*
 * Renders every FreeMarker template ending in ".ftl" in a directory into an HTML file. reportAll
 * picks the templates and builds the output names. For each template, report rereads the CSV data
 * from the given file or folder, adds three timestamps to the same map, and processes the template
 * with that map. Each template therefore sees every CSV table by name plus now, one_day_ago and
 * one_week_ago.
 */
package com.evrinex.metrics.report;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

public class MetricsReporter {	
	public static void report(String tempDir, String tempFile,String csvFile,String outputFileName) throws IOException, TemplateException {
		File f = new File(csvFile);
		CsvFileReader reader = new CsvFileReader();
		reader.readFile(f);
		Map<String,Object> data = reader.getObject();
		decorateMetaData(data);
		Template temp = createTemp(tempDir,tempFile);
		FileWriter out = new FileWriter(outputFileName);
		try {
			// getObject returns the map decorateMetaData just filled. The timestamps are added
			// after the tables, so a table from a file named now.csv is replaced.
			temp.process(reader.getObject(), out);
		} finally {
			out.close();
		}
	}
	
	private static void decorateMetaData(Map data){
		data.put("now", new Timestamp(System.currentTimeMillis()));
		// These offsets are int products: one day is 86,400,000 ms and one week is 604,800,000 ms,
		// both within int range.
		data.put("one_day_ago", new Timestamp(System.currentTimeMillis()-1000*60*60*24));
		data.put("one_week_ago", new Timestamp(System.currentTimeMillis()-1000*60*60*24*7));
	}
	
	private static Template createTemp(String tempFolder,String tempFile) throws IOException {
		// A new Configuration is built on each call and loads the template by name from
		// tempFolder.
		Configuration cfg = new Configuration();
		cfg.setDirectoryForTemplateLoading(new File(tempFolder));
		cfg.setObjectWrapper(new DefaultObjectWrapper());
		return cfg.getTemplate(tempFile);
	}
	
	public static void reportAll(String tempDir, String csvFile,String outputFileDir) throws IOException, TemplateException{
		File tempFile = new File(tempDir);
		if(!tempFile.isDirectory()){
			throw new IOException("template dir '"+tempDir+"' is not exist!");
		}
		File[] tempFiles = tempFile.listFiles();
		for(File f:tempFiles){
			// Files without the .ftl suffix, subdirectories among them, are logged and skipped.
			if(!f.getName().toLowerCase().endsWith(".ftl")){
				System.out.println("Ingore file '"+f.getName()+"'.");
				continue;
			}	
			
			// The output name is the lower-cased template name with ".ftl" replaced, so
			// "Daily.FTL" becomes "daily.html" inside outputFileDir.
			String outputFile = outputFileDir+"/"+f.getName().toLowerCase().replace(".ftl", ".html");			
			System.out.println("Start compile template file '"+f.getAbsolutePath()+"' into '"+outputFile+"'.");
			report(tempDir,f.getName(),csvFile, outputFile);
			System.out.println("Compile file '" + outputFile + "' over.");
		}
	}
	
	public static void main(String[] args) throws IOException, TemplateException {
		if(args.length!=3){
			System.out.println("usage: [tempDir] [dataFileOrFolder] [outputFileDir]");
			return;
		}
		reportAll(args[0], args[1], args[2]);
	}	
}
