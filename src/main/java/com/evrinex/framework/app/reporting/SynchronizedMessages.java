/*
 * Messages with every public method synchronized on the instance, so adds and XML rendering from
 * different threads run one at a time. toString re-enters toXML and getMessages on the same
 * monitor, which Java's reentrant locks allow.
 */
package com.evrinex.framework.app.reporting;

import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class SynchronizedMessages extends Messages 
{
	
	 public SynchronizedMessages(String id, String displayName, String description)
	 {	  	      
		 	super(id, displayName, description);
	 }
	 
	@Override
	public synchronized void addMessage(Message message) 
	{
		super.addMessage(message);
	}
	
	@Override
	public synchronized List<Message> getMessages() 
	{
		return super.getMessages();
	}
	
	@Override
	public synchronized void addMessages(Collection<Message> messages) 
	{
		super.addMessages(messages);
	}
	
	@Override
	public synchronized void toXML(XMLWriter writer) throws IOException 
	{
		super.toXML(writer);
	}
	
	/**
	 * Both toXML overloads lock, and the one-argument form re-enters this one.
	 */
	@Override
	public synchronized void toXML(XMLWriter writer, boolean includeDetail)
			throws IOException 
	{
		super.toXML(writer, includeDetail);
	}
	
	@Override
	public synchronized String toString() 
	{
		return super.toString();
	}
}
