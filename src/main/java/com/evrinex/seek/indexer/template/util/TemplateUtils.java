/*
 * Loads the index template and derives lookups from it. getTemplate downloads the file bytes,
 * decodes them as UTF-8 and passes the XML to IndexTemplateMarshaller. The getDefaultIndexField
 * overloads chain from a path, to a loaded template, to a scan for the first field flagged as
 * default. getAnalyzers turns the field list into a per-field Lucene analyzer. The path-based
 * calls reload the template each time, since nothing here caches it.
 */
package com.evrinex.seek.indexer.template.util;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.indexer.exception.InvalidAnalyzerException;
import com.evrinex.search.indexer.exception.InvalidTemplateException;
import com.evrinex.seek.common.analyzers.PipeAnalyzer;
import com.evrinex.seek.indexer.enums.TokenizerEnum;
import com.evrinex.seek.indexer.template.model.IndexField;
import com.evrinex.seek.indexer.template.model.IndexTemplate;
import com.evrinex.seek.indexer.template.xml.IndexTemplateMarshaller;
import com.thoughtworks.xstream.XStreamException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class TemplateUtils
{
	/**
	 * Used whenever a caller passes a null or empty path, including the no-argument overloads.
	 */
	private static final String DEFAULT_TEMPLATE_FILE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.search.indexer.templatepath", "/index/index_template.xml");

	private static final Logger LOGGER = Logger.getLogger(TemplateUtils.class);

	/**
	 * Builds an analyzer that uses a pipe analyzer for "nospace" fields and
	 * the standard analyzer for all others.
	 */
	public static Analyzer getAnalyzers(IndexTemplate template) throws InvalidAnalyzerException
	{		
		// Keyed by field name, so a name listed twice with "nospace" gets a single PipeAnalyzer.
		HashMap<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();
		for (IndexField field : template.indexFields)
		{
			if (field.tokenize.toLowerCase().equals(TokenizerEnum.NOSPACE.toString()))
			{
				if(!fieldAnalyzers.containsKey(field.getName()))
				{
					fieldAnalyzers.put(field.getName(), new PipeAnalyzer());						
				}
			}
		}		
		// Any field not in the map, and any field not named in the template, is analyzed by the
		// StandardAnalyzer given here.
		PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer());
		for (Map.Entry e : fieldAnalyzers.entrySet())
		{
			analyzer.addAnalyzer((String) e.getKey(), (Analyzer) e.getValue());
		}
		return analyzer;
		
	}

	public static IndexTemplate getTemplate(String templateFilePath) throws InvalidTemplateException
	{
		//if the file path is not given use default path
		if(StringUtil.isEmpty(templateFilePath))
		{
			templateFilePath = DEFAULT_TEMPLATE_FILE_PATH;
		}
		byte[] templateBytes = null;
		try {
			// A null or zero-length download is rejected just like a missing file, with an
			// InvalidTemplateException that names the path.
			templateBytes = FileFactory.getDownloaderInstance().download(templateFilePath);
			//check if the file is empty
			if(templateBytes == null || templateBytes.length <= 0)
			{
				throw new InvalidTemplateException("Index template file is empty. " + templateFilePath);
			}
		}
		catch (PersistenceException e) 
		{
			throw new InvalidTemplateException(e);
		}
		catch (FileNotFoundException e) 
		{
			throw new InvalidTemplateException(e);
		}
		
		String templateXml = null;
		try 
		{
			// The template is decoded as UTF-8; the platform default charset is used only if that
			// encoding is reported unsupported.
			templateXml = new String(templateBytes, "UTF-8");	
		} 
		catch (UnsupportedEncodingException e) 
		{
			LOGGER.warn("Could not convert template file with UTF-8 encoding, proceeding with system default", e);
			templateXml = new String(templateBytes);
		}
		IndexTemplate template = null;
		try
		{
			// XStream parse failures are logged and rethrown as InvalidTemplateException with the
			// path attached.
			template = IndexTemplateMarshaller.fromXml(templateXml);
		}
		catch(XStreamException e)
		{
			LOGGER.error("XStream serialization exception:", e);
			throw new InvalidTemplateException("Could not create IndexTemplate object from input xml file at " + templateFilePath, e);
		}
		
		return template;
	}

	public static String getDefaultIndexFieldName()
	{
		IndexField field = getDefaultIndexField();
		// Returns empty text rather than null when no default field exists or the template could
		// not be loaded.
		return (field == null)?"":field.getName();
	}

	public static IndexField getDefaultIndexField()
	{
		// An empty path makes getTemplate fall back to the default template path.
		return getDefaultIndexField("");
	}

	public static IndexField getDefaultIndexField(String templateFilePath)
	{
		try 
		{
			return getDefaultIndexField(getTemplate(templateFilePath));
		} 
		catch (InvalidTemplateException e) 
		{
			// Load failures are logged and turned into null, so callers see the same result as for
			// a template with no default field.
			LOGGER.warn("Could not load template file from " + templateFilePath);
			return null;
		}
	}

	public static IndexField getDefaultIndexField(IndexTemplate template)
	{
		// A null template or field list yields null instead of an exception.
		if (template == null || template.indexFields == null)
		{
			return null;
		}
		// Null entries are skipped and the first field flagged defaultfield wins. For example,
		// with fields a, b (default) and c (default), b is returned.
		for (IndexField field : template.indexFields)
		{
			if (field == null) continue;
			if (!field.defaultfield) continue;
			return field;
		}
		return null;
	}

	public static void main(String[] args)
	{
		// Prints the default field name from the default template, or an empty line if there is
		// none.
		System.out.println(TemplateUtils.getDefaultIndexFieldName());
	}
}
