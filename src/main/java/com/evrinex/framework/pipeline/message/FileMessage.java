/*
 * Wraps a reference to a file as a pipeline message, together with ids, a file type, metadata and
 * the protocol that says how to reach it. Every constructor chains to the seven-argument one,
 * which is the only place fields are set. getFileReader opens a reader only for the file system
 * protocol and throws for the two web protocols. Location and protocol can be changed after
 * construction, so a message can be pointed at another copy of its file.
 */
package com.evrinex.framework.pipeline.message;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * 
 * Defines a message as a file reference.  A File message encapsulates a file, file path, and a protocol for accessing the file location. Only File System protocol is currently supported.
 */
public class FileMessage extends MessageImpl {
	
	private static final Logger LOGGER = Logger.getLogger(FileMessage.class);
	
	public enum Protocol {
		FILESYSTEM, HTTP, HTTPS
	}
		
	/**
	 * Missing arguments reach the full constructor as null.
	 */
	public FileMessage(String fileLocation, FileMessage.Protocol protocol) {
		this(null, fileLocation, protocol);	
	}
	
	public FileMessage(String filename, String fileLocation, FileMessage.Protocol protocol) {
		this(null, null, filename, fileLocation, protocol);
	}
	
	public FileMessage(String parentId, String id, String filename, String fileLocation, FileMessage.Protocol protocol) {
		this(parentId, id, filename, fileLocation, protocol, null);
	}
	
	public FileMessage(String parentId, String id, String filename, String fileLocation, FileMessage.Protocol protocol, String fileType) {
		this(parentId, id, filename, fileLocation, protocol, fileType, null);
	}
	
	public FileMessage(String parentId, String id, String filename, String fileLocation, FileMessage.Protocol protocol, String fileType, String fileMetaData) {
		this.id = id;
		this.fileLocation = fileLocation;
		this.protocol = protocol;
		this.filename = filename;
		this.fileType = fileType;
		this.parentId = parentId;
		this.fileMetaData = fileMetaData;
	}
	
	/**
	 * The protocol must not be null, because equals is called on it; HTTP and HTTPS throw
	 * UnsupportedOperationException instead of returning a reader.
	 */
	public Reader getFileReader() throws FileNotFoundException {
		if(protocol.equals(Protocol.FILESYSTEM)) {
			// The returned reader is open, so the caller must close it.
			return new FileReader(fileLocation);
		} else if (protocol.equals(Protocol.HTTP)) {
			throw new UnsupportedOperationException();
		} else if (protocol.equals(Protocol.HTTPS)) {
			throw new UnsupportedOperationException();
		} else {
			return null;
		}
	}
	
	public String getFileLocation() {
		return fileLocation;
	}
	
	public String getFilename() {
		return filename;
	}
		
	public String getId() {
		return id;
	}

	public String getFileType() {
		return fileType;
	}

	public String getParentId() {
		return parentId;
	}
	
	/**
	 * Only location and protocol can change after construction; the other fields are final.
	 */
	public void setFileLocation(String fileLocation){
		this.fileLocation = fileLocation;
	}
	
	public void setProtocol(FileMessage.Protocol protocol){
		this.protocol = protocol;
	}
	
	public String getFileMetaData() {
		return fileMetaData;
	}
	
	private String fileLocation;
	private Protocol protocol;
	private final String filename;
	private final String id;
	private final String parentId;
	private final String fileType;
	private final String fileMetaData;
	
}
