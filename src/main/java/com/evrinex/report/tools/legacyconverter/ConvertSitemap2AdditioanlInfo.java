/*
 * Flattens sitemap XML files into tab-separated "additional info" logs. For each input folder,
 * every .xml file under it is parsed into enriched URL records, and each record becomes one row
 * whose columns follow the #Fields header written first. Empty text fields are written as "-" so
 * every row keeps the same column count. The no-argument convert runs four fixed folder and output
 * pairs in sequence, and the enrichment class in this package later loads files with these output
 * names.
 */
package com.evrinex.report.tools.legacyconverter;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.report.tools.localsitemap.URLEnriched;
import com.evrinex.report.tools.localsitemap.URLSet;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.SiteMapUtil;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ConvertSitemap2AdditioanlInfo {
	public void convert() throws IOException {
		convert("/data/metrics/sitemap55/","/data/metrics/additional_info_sitemap55.log");
		convert("/data/metrics/sitemap56/","/data/metrics/additional_info_sitemap56.log");
		convert("/data/metrics/sitemap57/","/data/metrics/additional_info_sitemap57.log");
		convert("/data/metrics/sitemap58/","/data/metrics/additional_info_sitemap58.log");
	}
	
	/**
	 * Converts every .xml file under the folder path into one output file. FileWriter is opened
	 * without append, so an existing output is replaced, and the finally block closes the writer
	 * even when a file fails to parse.
	 */
	protected void convert(String path, String outputPath) throws IOException{
		List<String> fileList = FileUtils.getFileListUnderFolder(path);
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
		try {
		// The column order here must match the order of the writes in the loop below, so adding or
		// moving a field means changing both.
		writer.write("#Fields: id\tloc\tpriority\tentryTitle\tmanufacturer\tmanufProductNumber\tmanufProductLine\tfeedProvider\tfeedCatalog\tfeedTitle\tfeedId\tentryId\tcategoryLable\tcategoryScheme\tupdateTime\tpublishTime\tisApproved\ttype");
		writer.newLine();
		for(String f: fileList){
			// Backslashes become slashes so paths from the folder listing have a single separator
			// style.
			f = f.replace("\\", "/");
			if(!f.endsWith(".xml")){
				continue;
			}
			List<URLEnriched> urlSet = URLSet.fromXML(new FileInputStream(f));
			for(URLEnriched url: urlSet){
				// The id is derived from the record's loc through SiteMapUtil.getKey, and an empty
				// result is written as "-".
				String id = SiteMapUtil.getKey(url.loc);
				
				writer.write(StringUtil.isEmpty(id)? "-" : id);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.loc)? "-" : url.loc);
				writer.write("\t");
				
				// Priority is a float written with Float.toString, so this column is never "-";
				// for example, 0.5f is written as "0.5".
				writer.write(Float.toString(url.priority));
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.entryTitle)? "-" : url.entryTitle);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.manufacturer)? "-" : url.manufacturer);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.manufProductNumber)? "-" : url.manufProductNumber);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.manufProductLine)? "-" : url.manufProductLine);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.feedProvider)? "-" : url.feedProvider);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.feedCatalog)? "-" : url.feedCatalog);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.feedTitle)? "-" : url.feedTitle);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.feedId)? "-" : url.feedId);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.entryId)? "-" : url.entryId);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.categoryLable)? "-" : url.categoryLable);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.categoryScheme)? "-" : url.categoryScheme);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.updateTime)? "-" : url.updateTime);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.publishTime)? "-" : url.publishTime);
				writer.write("\t");
				
				writer.write(StringUtil.isEmpty(url.isApproved)? "-" : url.isApproved);
				writer.write("\t");
				
				// The last column ends with a newline instead of a tab, so each row holds 18
				// fields separated by 17 tabs.
				writer.write(StringUtil.isEmpty(url.type)? "-" : url.type);
				writer.newLine();
			}
		}
		} finally {
			writer.close();
		}
	}
	
	
	public static void main(String[] args) throws IOException{
		ConvertSitemap2AdditioanlInfo csai = new ConvertSitemap2AdditioanlInfo();
		csai.convert();
	}
}
