/*
 * A report entry that adds an optional Throwable to the fields AbstractMessage holds, and writes
 * it as an extra "exception" element after the inherited XML content.
 */
package com.evrinex.framework.app.reporting;

import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Message extends AbstractMessage 
{
	private final Throwable exception;
	
	public Message(String id, String displayName, String description, Status status, Throwable exception)	
	{
		super(id, displayName, description, status);
		this.exception = exception;
	}
	
	public Throwable getException()
	{
		return exception;
	}
	
	@Override
	protected void innerToXML(XMLWriter writer)throws IOException
	{
        super.innerToXML(writer);
        // When exception is null nothing extra is written, so the element appears only for
        // messages built with a Throwable.
        if(exception != null)
        {
        	writer.startTag("exception");
        	StringWriter wr = new StringWriter();
            exception.printStackTrace(new PrintWriter(wr));
            // The element text is the exception message, a newline, then the full printed stack
            // trace.
            writer.text(exception.getMessage() + "\n" + wr.toString());
            writer.endTag();
        }
	}
    	
}
