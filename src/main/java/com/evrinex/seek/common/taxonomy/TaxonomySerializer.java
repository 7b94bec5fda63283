/*
 * Moves a taxonomy between storage and memory. deserialize parses XML from a reader with
 * TaxonomyHandler, filling the taxonomy and enumeration map given to the constructor, while
 * serialize hands the work to TaxonomyDb and does not use those fields. Failures in either
 * direction are rethrown as TaxonomyException.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.Initializer;
import com.evrinex.seek.common.taxonomy.db.TaxonomyDb;

import java.io.Reader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TaxonomySerializer
{
	static Logger logger = Logger.getLogger(TaxonomySerializer.class);

	private Taxonomy taxonomy;
	private HashMap<String, Enumeration> enumerations;
	
	public TaxonomySerializer(Taxonomy taxonomy, HashMap<String, Enumeration> enumerations)
	{
		this.taxonomy = taxonomy;
		this.enumerations = enumerations;
	}

	public void serialize() throws TaxonomyException
	{
		logger.info("begin serializing taxonomy");

		try
		{
			// Each call creates a new TaxonomyDb, initializes it and then serializes it.
			TaxonomyDb taxonomyDb = new TaxonomyDb();
			taxonomyDb.init();
			taxonomyDb.serialize();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TaxonomyException("Error serializing taxonomy from database", e);
		}

		logger.info("end serializing taxonomy");
	}

	public void deserialize(Reader reader) throws TaxonomyException
	{
		logger.info("begin deserializing taxonomy");

		try
		{
			// A new handler is made for each call, so its attribute map starts empty; the taxonomy
			// and enumerations are shared and updated in place.
			TaxonomyHandler taxonomyHandler = new TaxonomyHandler(taxonomy, enumerations);
			createTaxonomy(reader, taxonomyHandler);
		}
		catch (Exception e)
		{
			// Parse errors, including SAXExceptions raised by the handler, arrive here already
			// wrapped once by createTaxonomy.
			throw new TaxonomyException("Error deserialzing taxonomy.", e);
		}
		
		logger.info("end deserializing taxonomy");
	}
	
	private void createTaxonomy(Reader reader, TaxonomyHandler taxonomyHandler) throws TaxonomyException
	{
		logger.info("begin creating taxonomy");

    	// Use the given handler as the SAX event handler
		SAXParserFactory factory = SAXParserFactory.newInstance();
		XMLReader xmlReader = null;
        
		try
		{
			factory.setValidating(false);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    SAXParser parser	= factory.newSAXParser();
	    	xmlReader 			= parser.getXMLReader();
	    	// The handler receives its events while parse runs, so the taxonomy is complete when
	    	// parse returns.
	    	xmlReader.setContentHandler(taxonomyHandler);
	    	
	    	// Parse the input
	    	InputSource ip = new InputSource(reader);
	    	xmlReader.parse(ip);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			throw new TaxonomyException("Error parsing taxonomy", e);
		}
 
		logger.info("finish creating taxonomy");
	}
	
	
	public static void main(String[] argv)
	{
		try 
		{
			Initializer.init();
			
			// Runs the database path with an empty canonical taxonomy, which serialize does not
			// read.
			CanonicalTaxonomy taxonomy		= new CanonicalTaxonomy();
			HashMap<String, Enumeration> enumerations = new HashMap<String, Enumeration>();
			TaxonomySerializer serializer 	= new TaxonomySerializer(taxonomy, enumerations);
			serializer.serialize();
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
