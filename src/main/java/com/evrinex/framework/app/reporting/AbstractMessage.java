package com.evrinex.framework.app.reporting;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

/**
 * Base of report entries: an id, a display name, an optional description and a status, written
 * as a "message" element.
 */
public abstract class AbstractMessage 
{
	/**
	 * Outcome of the reported step.
	 */
	public enum Status
	{
		SUCCESS, WARNING, ERROR
	}
	
	private final String id;
	private final String name;
	private String description;
	private Status status;
	
	public AbstractMessage(String id, String name, String description, Status status)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.status = status;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public Status getStatus()
	{
		return status;
	}
	
	public void setStatus(Status status)
	{
		this.status = status;
	}
	
	public void toXML(XMLWriter writer) throws IOException
	{
		writer.startTag("message");
		innerToXML(writer);
		writer.endTag();
	}
	
	/**
	 * Writes id, name, description (only when not empty) and status (only when set) as child
	 * elements of the current element.
	 */
	protected void innerToXML(XMLWriter writer) throws IOException
	{
		writeElement(writer, "id", id);
		writeElement(writer, "name", name);
		if(!StringUtil.isEmpty(description))
		{
			writeElement(writer, "description", description);
		}
		if(status != null)
		{
			writeElement(writer, "status", status.toString());
		}
	}
	
	private static void writeElement(XMLWriter writer, String tag, String value) throws IOException
	{
		writer.startTag(tag);
		if(value != null)
		{
			writer.text(value);
		}
		writer.endTag();
	}
}
