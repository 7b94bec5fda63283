/*
 * Parses a part-atom XML stream with a namespace-aware DOM parser, optionally checking it against
 * an XML Schema, and returns every problem found as a Messages report. validate configures the
 * factory, resets the per-run counter and report, and parses the stream obtained from the
 * superclass. InnerHandler writes errors and warnings into that same report during parsing, while
 * the catch blocks add failures raised outside those callbacks.
 */
package com.evrinex.search.validation.partatom;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLPartAtomValidator extends PartAtomValidator
{
   /**
    * Shared by all instances so that each validation run's report gets a distinct id. It is only
    * read and incremented through nextGlobalId, which locks the class.
    */
   private static int globalCounter = 0;
   private static final String MESSAGES_ID_PREFIX = "XMLVLDTRMSGS", MESSAGE_ID_PREFIX = "XMLVLDTRMSG";
   private Messages messages = null;
   private int messageCounter = 0;

   private static synchronized int nextGlobalId()
   {
      return globalCounter++;
   }

   public XMLPartAtomValidator(String partatomFile) throws FileNotFoundException, PersistenceException
   {
      super(partatomFile);
   }
   
   public XMLPartAtomValidator(InputStream input)
   {
      super(input);
   }
   
   /**
    * Synchronized because messages and messageCounter are instance fields that the handler writes
    * during parsing; two overlapping runs on one instance would mix their reports.
    */
   public synchronized Messages validate(String xmlSchema) 
   {
      // A JVM-wide property, read by newInstance on the next line, that selects the Xerces factory
      // implementation.
      System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      String name = null;
      if (!StringUtil.isEmpty(xmlSchema))
      {
         factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
         factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", xmlSchema);
         factory.setValidating(true);
         name = "Validating with schema";
      }
      else
      {
         factory.setValidating(false);
         name = "Validating without a schema";
      }
      // Message ids restart at zero on each run, so the first message is XMLVLDTRMSG0, then
      // XMLVLDTRMSG1, and so on, whatever mix of errors and warnings produced them.
      this.messageCounter = 0;
      this.messages = new Messages(MESSAGES_ID_PREFIX + nextGlobalId(), name, "xmlSchema is: '" + xmlSchema + "', partAtomFile is: '" + getPartatomFile() + "'.");
      this.messages.setStatus(Status.SUCCESS);
      try
      {
         // keep external entities from being resolved
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         InnerHandler handler = new InnerHandler();
         builder.setErrorHandler(handler);
         // The parsed document is discarded; only the handler's callbacks and the exceptions below
         // fill the report.
         builder.parse(getPartatomInputStream());
      }
      catch(IOException e)
      {
         this.addErrorMessage(messages, e, MESSAGE_ID_PREFIX + this.messageCounter++);
      }
      catch(SAXException e)
      {
         // A parse exception here was already recorded by the handler's fatalError.
         if (!(e instanceof SAXParseException))
         {
            this.addErrorMessage(messages, e, MESSAGE_ID_PREFIX + this.messageCounter++);
         }
      }
      catch (ParserConfigurationException e)
      {
         this.addErrorMessage(messages, e, MESSAGE_ID_PREFIX + this.messageCounter++);
      }
      return this.messages;
   }

   private class InnerHandler extends DefaultHandler
   {
      public void error(SAXParseException exception) throws SAXException 
      {
         // Returning without rethrowing lets the parser go on after a recoverable error, so one
         // run can record several.
         XMLPartAtomValidator.this.addErrorMessage(XMLPartAtomValidator.this.messages, exception, MESSAGE_ID_PREFIX + XMLPartAtomValidator.this.messageCounter++);
      }
      public void fatalError(SAXParseException exception) throws SAXException 
      {
         XMLPartAtomValidator.this.addErrorMessage(XMLPartAtomValidator.this.messages, exception, MESSAGE_ID_PREFIX + XMLPartAtomValidator.this.messageCounter++);
      }
      public void warning(SAXParseException exception) throws SAXException 
      {
         // Warnings take ids from the same counter as errors, so ids stay unique and follow the
         // order in which the parser reported them.
         XMLPartAtomValidator.this.messages.addMessage(new Message(MESSAGE_ID_PREFIX + XMLPartAtomValidator.this.messageCounter++, "WARNING", exception.getMessage(), Status.WARNING, exception));
      }
   }
}
