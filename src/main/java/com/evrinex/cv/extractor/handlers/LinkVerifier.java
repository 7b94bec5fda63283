/*
 * Handles the VerifyLink network command. For each entry of a part atom file, it loads the
 * generated entry from that entry's S3 output folder and compares link hrefs, optionally limited
 * to one relationship. Hrefs on both sides go through replaceHosts and are compared as sorted
 * sets. A source href absent from the generated entry is reported only when its .done marker
 * exists in the folder. Entries whose generated file is missing, unreadable or failing are
 * reported too.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LinkVerifier implements INetServerCommandHandler
{
	private static final Logger LOGGER = Logger.getLogger(LinkVerifier.class);
	public static final String CommandName = "VerifyLink";
	/**
	 * Read once at class load; each entry folder is turned into an S3 URL under this bucket for
	 * the done-marker check.
	 */
	private static final String Bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");

	/**
	 * With one parameter, it is the file and all links are checked. With two, the first names a
	 * relationship, upper-cased before lookup, and the second is the file. An unknown name is
	 * reported without a line break and leaves rel null. No parameters at all ends in the catch as
	 * an Error line.
	 */
	public void execute(String[] params, DataOutputStream ds) throws IOException
	{
		try
		{
			Link.Relationship rel = null;
			//default is all of the links.
			if(params.length < 2)
			{
				rel = null;
			}
			else
			{
				try
				{
					rel = Link.Relationship.valueOf(params[0].toUpperCase());
				}
				catch(Exception e)
				{
					ds.writeBytes("bad relation ship string - " + params[0] + ", will check all links");
					ds.flush();
				}
			}

			String file = params.length < 2 ? params[0] : params[1];
			processParAtom(file, ds, rel);
		}
		catch(Exception e)
		{
			LOGGER.error("Error during bulkschudler", e);
			ds.writeBytes("Error: " + e.getMessage());
			ds.writeBytes("\r\n");
			ds.flush();
		}
	}

	private void processParAtom(String file, DataOutputStream ds, Link.Relationship rel) throws ProcessorException
	{
		XMLEntryReader entryReader = null;
		try
		{
			entryReader = new XMLEntryReader(file);
			Entry entry = null;

			while((entry = entryReader.readEntry()) != null)
			{
				String path = OutputFolderBuilder.buildEntryOutputFolder(entry);

				try
				{
					byte[] bs = DownloaderJetS3.getInstance().download(path+"/generate-entry.xml");

					if(bs == null)
					{
						ds.writeBytes("Entry Missed:" + path);
						ds.writeBytes("\r\n");
						continue;
					}

					// The generated bytes are decoded with the platform default charset.
					XMLEntryReader generatedEntryReader = new XMLEntryReader(new StringReader(new String(bs)));
					Entry genEntry = generatedEntryReader.readEntry();
					if(genEntry == null)
					{
						ds.writeBytes("Entry BadFormated:" + path + "/generate-entry.xml");
						continue;
					}
					Collection<Link> orgLinks = entry.getLinks();
					TreeSet<String> orgHrefs = toHrefs(orgLinks, rel);

					Collection<Link> genLinks = genEntry.getLinks();
					// The generated side is not filtered by relationship, so a matching href of
					// any relationship counts as present.
					TreeSet<String> genHrefs = toHrefs(genLinks, null);

					//orgHrefs minus geneHrefs = what we missed in the generate entry
					orgHrefs.removeAll(genHrefs);
					if(!orgHrefs.isEmpty())
					{
						for(String missedHref : orgHrefs)
						{
							// Only hrefs whose done marker exists are reported, that is, links
							// already converted but absent from the generated entry.
							if(LinkVerifier.checkDoneFileExist(missedHref, S3Util.path2URL(Bucket, path)))
							{
								ds.writeBytes("Link Missed: folder - " + path + ",missed link - " + missedHref);
								ds.writeBytes("\r\n");
							}
						}
					}
				}
				catch(Exception e)
				{
					ds.writeBytes(path);
					ds.writeBytes("\r\n");
				}
			}
		}
		catch(Exception e)
		{
			String msg ="Exception happend in read partatom file: "+file;
			LOGGER.error(msg, e);
			throw new ProcessorException(msg, e);
		}
		finally
		{
			if(entryReader != null)
			{
				try
				{
					entryReader.close();
				}
				catch(IOException e)
				{
					LOGGER.error(e);
				}
			}
			try{ds.flush();}catch(IOException e){}
		}
	}
	
	/**
	 * In the sorted set, duplicate hrefs collapse to one, and with rel null every link is kept.
	 */
	private TreeSet<String> toHrefs(Collection<Link> ls, Link.Relationship rel)
	{
		TreeSet<String> hrefs = new TreeSet<String>();
		for(Link l : ls)
		{
			if (rel == null)
				hrefs.add(replaceHosts(l.getHref()));
			else if(l.getRelationship() == rel)
				hrefs.add(replaceHosts(l.getHref()));
		}
		return hrefs;
	}

	public static boolean checkDoneFileExist(String href, String s3FolderURL)
	{
		//check whether this link's done file exists on s3
		String s3Link = s3FolderURL + "/" + OutputNamingUtil.hashFileName(href, IOUtils.extractFilename(href) + ".done");
		return S3Util.checkFileExistOnS3(s3Link);
	}

	private static String HostedSite = PropertiesManager.getProperties().getProperty("hosted.site");

	/**
	 * "{hosted}" is eight characters long, so "{hosted}/docs/a.pdf" becomes the hosted.site value
	 * followed by "/docs/a.pdf"; other hrefs pass through unchanged.
	 */
	private static String replaceHosts(String href)
	{
		if (href.startsWith("{hosted}"))
			href = HostedSite + href.substring(8, href.length());
		return href;
	}

	public String usage()
	{
		return "VerifyLink <relationship> partatom.xml - will retun the list of failed links status which rel = <relationship>, if relationship is none, will check all.";
	}
}
