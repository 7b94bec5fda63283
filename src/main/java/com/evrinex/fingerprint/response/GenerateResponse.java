package com.evrinex.fingerprint.response;

import com.evrinex.framework.api.response.ServiceResponse;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GenerateResponse extends ServiceResponse
{
   /** Logging handle */
   private static final Logger LOGGER = Logger.getLogger(GenerateResponse.class);
   
   private transient List<Entry> entries = null;
   private String entryResponse = null; 
   
   static
   {
      xstream.alias("GenerateResponse", GenerateResponse.class);
   }
   
   /**
    * Constructor for the response of a service.
    * The status of the service provide information about whether the request
    * processing turn out to be successful.
    * 
    * @param sId Service ID
    * @param sName Service name
    * @param sDescription Service Description 
    * @param status Status of the Services
    */
   public GenerateResponse( 
         String sId, 
         String sName, 
         String sDescription , AbstractMessage.Status status ) 
   {
      super( sId, sName, sDescription , status );
   }
   
   /**
    * Returns a list of Entry.
    * @return a list of Entry.
    */
   public List<Entry> getEntries()
   {
      return this.entries;
   }
   
   /**
    * Sets a list of Entries.
    * @param entries
    */
   public void setEntries(List<Entry> entries)
   {
      this.entries = entries;
   }
   
   /**
    * Adds an Entry to the list of Entries.
    * @param entry entry to add.
    */
   public void addEntry(com.evrinex.seek.common.entry.Entry entry)
   {
      if (this.entries == null)
      {
         this.entries = new ArrayList<Entry>();
      }
      this.entries.add(entry);
   }
   
   /**
    * Creates an object from a string containing the XML rpresentation
    * of the ServiceReponse.
    * @param xml the XML representation.
    * 
    * @return an Service Reponse.
    */
   public static GenerateResponse fromXML(String xml)
   {
      if (StringUtil.isEmpty(xml)) 
      { 
         return null; 
      }
      GenerateResponse serviceResponse = (GenerateResponse)xstream.fromXML(xml);
      try
      {
        int entryBeginIndex = xml.indexOf("<entryResponse");
        if (entryBeginIndex != -1)
        {
          int entryEndIndex = 0;
          if ((entryEndIndex = xml.indexOf("</entryResponse")) != -1)
          {
            // the "+1" is added to remove the ">".
            entryBeginIndex = xml.indexOf(">", entryBeginIndex) + 1;
            serviceResponse.entryResponse = xml.substring(entryBeginIndex, entryEndIndex).trim();
            serviceResponse.entries = XMLEntryUtil.xmlToEntries(serviceResponse.entryResponse);
          }
        }
      }
      catch (Exception exc) 
      {
        LOGGER.warn("Issue while unmarshalling the entry", exc);
        Message message = new Message("fromXML", 
            "unmarshalling", 
            "Issue while unmarshalling the entry",
            AbstractMessage.Status.ERROR, exc);
        serviceResponse.addMessage( message );
        serviceResponse.setStatus(AbstractMessage.Status.ERROR); 
       }
      return serviceResponse;
   }
   
   /*
    * (non-Javadoc)
    * @see com.evrinex.framework.api.response.ServiceResponse#toXML()
    */
   @Override
   public String toXML()
   {
     
     if(entries != null )
     {
        try
        {
           entryResponse = XMLEntryUtil.entriesToXML(entries);
        }
        catch(Exception exc)
        {
           LOGGER.warn("Issue while marshalling the entry", exc);
           Message message = new Message("toXML", 
               "marshalling", 
               "Issue while marshalling the entry",
               AbstractMessage.Status.ERROR, exc);
           this.addMessage( message );
           this.setStatus(AbstractMessage.Status.ERROR); 
        }
     }
     return xstream.toXML(this);
   }

}
