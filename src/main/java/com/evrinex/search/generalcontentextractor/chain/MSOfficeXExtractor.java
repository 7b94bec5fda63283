package com.evrinex.search.generalcontentextractor.chain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.zip.ZipInputStream;

public abstract class MSOfficeXExtractor {
	
	 /**
     * The extracted text from document file.
     */
    protected StringBuffer textBuff;

    /**
     * The document in form of OOXML.
     * Actually it's a zip file.
     */
    protected InputStream inputStream;
    
    /**
     * The docuemnt's title.
     */
    protected String title;
    
    /**
     * The author of this document.
     */
    protected String author;
    
    /**
     * the description of this document
     */
    protected String description;
    
    /**
     * The create time.
     */
    protected String createTime;
    
    /**
     * The update time.
     */
    protected String updateTime;

	public MSOfficeXExtractor(InputStream inputStream){
        this.inputStream = inputStream;
    }
	
	/**
	 * Subclasses must fill textBuff before this is called.
	 */
	public String getText() {
        return textBuff.toString();
    }
	
	
	public String getTitle(){
		return title;
	}
	
    public String getAuthor(){
        return author;
    }
    
    public String getDescription(){
    	return description;
    }
    
    public Timestamp getCreateTime(){
    	// Turns an ISO form such as yyyy-mm-ddThh:mm:ssZ into yyyy-mm-dd hh:mm:ss, the form
    	// Timestamp.valueOf accepts. A null or other format throws.
    	String ct = createTime.replace("Z", "")
        .replace("T", " ");
    	return Timestamp.valueOf(ct);
    }
    
    /**
     * Same conversion as getCreateTime, applied to updateTime. A missing updateTime gives null.
     */
    public Timestamp getUpdateTime(){
        if (updateTime == null) return null;
        String ct = updateTime.replace("Z", "")
        .replace("T", " ");
        return Timestamp.valueOf(ct);
    }
    
    public Collection<String> getCotegories(){
    	// Always null here, so callers must handle a null collection.
    	return null;
    }
    
    /**
     * Get the file contents from zipped stream.
     * @param zis The OOXML stream.
     * @return The file byte buffer.
     * @throws IOException
     */
    protected ByteArrayOutputStream unzipFileToBuff(ZipInputStream zis)throws IOException{
    	int b = 0;
    	byte[] buff = new byte[1024];
		// available() only sizes the initial buffer; the loop below still reads to the end.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(zis.available());
		// read returns -1 at the end of the current zip entry, so only that entry is copied. The
		// caller moves between entries with getNextEntry.
		while ((b = zis.read(buff)) != -1) {
			bos.write(buff, 0, b);
		}
		
		return bos;
    }
    
}
