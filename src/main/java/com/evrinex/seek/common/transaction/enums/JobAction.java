package com.evrinex.seek.common.transaction.enums;

/**
 * Values are not one bit each: PARSE through PROCESS_PICTURES are a power of two plus 1, so they
 * share the lowest bit with UPLOAD; e.g. PROCESS 65 & UPLOAD 1 is 1.
 */
public interface JobAction
{
    public final int UNKNOWN = 0;
    // a general purpose upload, could be one file or a group of files in a part or Atom
    public final int UPLOAD = 1;
    // explicitly requested publication to the web
    public final int SUBMIT = 2;   
    // auto (uploader initiated) or explicit (UI requested) publication of a part (or atom) to the SB-web 
    public final int PUBLISH = 4;   	
    // parsing a file in SB-web before cataloging in browse. example parse a step file to get mtd_meta_data
 	public final int PARSE = 9;             // 8 + 1
 	// precrawling id extracted using the part atom data saved in db
 	public final int PRECRAWL = 17;		// 16 + 1
 	// crawling the solr index (read part atom from cabinet) to pre populate browse
 	public final int CRAWL = 33;            // 32 + 1
 	// processing the part atom (and attached files) in SB-web
	public final int PROCESS = 65;    		// 64 + 1
	public final int PROCESS_PICTURES = 129;// 128 + 1
	// indexing into elastic search for searching
	public final int INDEX = 256;    		// 256 + 0
 }
