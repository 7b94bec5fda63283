/*
 * Groups Message entries under one summary and renders them as a "messages" element. That element
 * holds a "summary" with the group's own fields, then, when asked, a "detail" with each child's
 * XML in the order added. toString wraps the same output in a full UTF-8 XML document.
 */
package com.evrinex.framework.app.reporting;

import com.evrinex.framework.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Messages extends AbstractMessage
{
    /**
     * Holds children in insertion order; duplicates and nulls are not filtered.
     */
    private List<Message> messages = new ArrayList<Message>();
    
    public Messages(String id, String displayName, String description)
    {
    	this(id, displayName, description, null);
    }

    public Messages(String id, String displayName, String description, Status status)
    {
    	super(id, displayName, description, status);
    }
    
    public void addMessage(Message message)
    {
    	messages.add(message);
    }
    
    public List<Message> getMessages()
    {
    	// Callers get a read-only view, so additions must go through addMessage or addMessages.
    	return Collections.unmodifiableList(messages);
    }
    
    public void addMessages(Collection<Message> messages)
    {
    	this.messages.addAll(messages);
    }

    
    /**
     * The one-argument form always includes the detail section.
     */
    public void toXML(XMLWriter writer) throws IOException 
    {
    	toXML(writer, true);
    }
    
    public void toXML(XMLWriter writer, boolean includeDetail) throws IOException
    {
        writer.startTag("messages");
        {
        	writer.startTag("summary");
        	innerToXML(writer);
        	writer.endTag();
        	if(includeDetail && getMessages() != null)
        	{
        		writer.startTag("detail");
        		// Reads through getMessages rather than the field, so a subclass override of it is
        		// used here too.
        		for (Message message : getMessages()) {
					message.toXML(writer);					
				}
        		writer.endTag();
        	}
        }
        writer.endTag();
    }
    
	public String toString()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		XMLWriter writer = null;
		
		try
		{
			writer = new XMLWriter(stream, "UTF-8");
			writer.startDocument("UTF-8", true);
			this.toXML(writer);
			writer.endDocument();
			writer.flush();
		}
		catch(IOException ioe)
		{
			// Any write failure makes toString return null instead of partial XML.
			return null;
		}
		finally
		{
			if(writer != null)
				try{writer.close();}catch(Exception ex){}
		}
		
		return new String(stream.toByteArray(), StandardCharsets.UTF_8);
	}
    	
}
