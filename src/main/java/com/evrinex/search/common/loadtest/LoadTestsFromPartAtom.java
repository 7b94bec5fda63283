/*
 * Reads entries from a part atom file, measures the byte size of each allowed link, and then
 * load-tests those links at a request rate that rises by one on each pass. test() drives the whole
 * run: it gathers links into a size-ordered set through isLinkAllowed and getLinkSize, then starts
 * a Downloader thread for each request and sleeps between starts. The shared proceedTesting flag
 * lets the Operator, which gets this object as its OperationsController, end the run from another
 * thread. Problems are returned as messages rather than thrown.
 */
package com.evrinex.search.common.loadtest;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LoadTestsFromPartAtom implements OperationsController {
	private static final Logger LOGGER = Logger.getLogger(LoadTestsFromPartAtom.class);
	
	private static final String DEFAULT_ALL = "ALL";	
	private static final String ALLOWED_HREF_DOMAINS_PROPERTY = "allowed.href.domains";
	private static final String MAXIMUM_REQUEST_TIME_FACTORY_PROPERTY = "maximum.request.time.factor";
	private static final String MINIMUM_RPM_PROPERTY = "minimum.rpm";
	private static final String MAXIMUM_RPM_PROPERTY = "maximum.rpm";
	
	/**
	 * Volatile because other threads clear it through setProceedTesting, while the test loop reads
	 * it before every request.
	 */
	private volatile boolean proceedTesting = true;
	private final String partAtomFile;	
	//links is ordered data structure based of the size of each link.
	private SortedSet<Link> links = new TreeSet<Link>(new InnerLinkComparator());
	/**
	 * Stays null when the property is left at ALL, which makes isLinkAllowed accept every link;
	 * otherwise it holds the comma-separated entries, so "a.com,b.org" gives two entries.
	 */
	private String[] allowedHrefDomains;
	
	public LoadTestsFromPartAtom(String partAtomFile) {
		this.partAtomFile = partAtomFile;
		
		String allowedHrefDomainsProperties = PropertiesManager.getProperties().getProperty(ALLOWED_HREF_DOMAINS_PROPERTY, DEFAULT_ALL);
		if (!allowedHrefDomainsProperties.equals(DEFAULT_ALL)) {
			allowedHrefDomains = StringUtil.stringToArray(allowedHrefDomainsProperties, ","); 
		}
	}
	
	public void setProceedTesting(boolean proceedTesting) {
		this.proceedTesting = proceedTesting;
	}
	
	/**
	 * Builds one Messages report with SUCCESS status and adds an ERROR message for each entry
	 * without links, each rejected link and each link whose size can't be read. Any other
	 * exception, including an interrupt during sleep, ends the run and adds one entries error
	 * tagged with the last entry read.
	 */
	public Messages test() {
		Messages messages = new Messages("partatom", "Load testing from this part atom: '" + partAtomFile + "'.", null);
		messages.setStatus(AbstractMessage.Status.SUCCESS);
		Entry entry = null;
		try {
			XMLEntryReader entryReader = new XMLEntryReader(partAtomFile);
			LoadTestMessage message;
			
			//get links from part atom.
			while ((entry = entryReader.readEntry()) != null) {
				if (entry.getLinks() == null || entry.getLinks().isEmpty()) {
					message = new LoadTestMessage("links", "no links for entry", null, AbstractMessage.Status.ERROR, null);
					message.setFeedId(entry.getFeedId());
					message.setEntryId(entry.getId());					
					LOGGER.error("general error");
					messages.addMessage(message);
				}
				else {
					for (Link link : entry.getLinks()) {	
						//throws LoadTestGeneralException
						try {
							if (isLinkAllowed(link)) {
								// The size is set before insertion because the comparator orders
								// the set by it.
								link.setSize(getLinkSize(link));
								links.add(link);
							}
							else {
								message = new LoadTestMessage("href", "link not allowed to be added", "'" + link.getHref() + "'", AbstractMessage.Status.ERROR, null);
								message.setFeedId(entry.getFeedId());
								message.setEntryId(entry.getId());	
								message.setHref(link.getHref());
								LOGGER.info("is not allowed '" + link.getHref() + "'");
								messages.addMessage(message);
							}	
						} catch (LoadTestGeneralException exception) {							
							message = new LoadTestMessage("href", "link size could not be found", "'" + link.getHref() + "'", AbstractMessage.Status.ERROR, exception);
							message.setFeedId(entry.getFeedId());
							message.setEntryId(entry.getId());	
							message.setHref(link.getHref());
							LOGGER.info("The link threw an exception '" + link.getHref() + "'", exception);
							messages.addMessage(message);
						}
					}
				}
								
			}
			
			LOGGER.info("The links will be tested with are:");
			for (Link link : links) {
				LOGGER.info("Size: '" + link.getSize() + "'   Link '" + link.getHref() + "'.");
			}
			
			Link[] linksArray = links.toArray(new Link[0]);
			
			//run load testings
			if (linksArray.length >= 3) {
				boolean done = false;
				int linkPointer = 0;
				long sleepingTime = 0;
				
				Operator operator = new Operator(this, PropertiesManager.getProperties().getIntProperty(MAXIMUM_REQUEST_TIME_FACTORY_PROPERTY, 3));
				int minRpM = PropertiesManager.getProperties().getIntProperty(MINIMUM_RPM_PROPERTY, 3);
				int maxRpM = PropertiesManager.getProperties().getIntProperty(MAXIMUM_RPM_PROPERTY, 60);
				// Each outer pass uses one rate, from minimum.rpm up to maximum.rpm inclusive;
				// with the defaults 3 and 60 that gives 58 passes.
				int rpm = minRpM;
								
				while (proceedTesting && !done) {	
					// This is the gap between request starts: 60000 / 3 gives 20000 ms and 60000 /
					// 60 gives 1000 ms. A minimum.rpm of 0 makes this throw ArithmeticException,
					// which the outer catch reports.
					sleepingTime = 60000 / rpm;
					linkPointer = 0;
					int increment = 0;
					while (proceedTesting && !done) {
						// Each request runs on its own thread, so a slow download doesn't hold up
						// the schedule and only the sleep sets the pace.
						Thread downloader = new Thread(new Downloader(operator, linksArray[linkPointer].getHref(), linksArray[linkPointer].getSize(), rpm));
						downloader.start();
						
						Thread.sleep(sleepingTime);
						//each link is requested twice before moving to the next one
						if (increment++ > 0) {
							increment = 0;
							// The post-increment compares the old pointer, so a pass ends after
							// the second request for the last, largest link; a pass over n links
							// takes 2 × n × sleepingTime.
							if (linkPointer++ == linksArray.length - 1) {
								done = true;
							}
						} 
					}
					
					done = false;
					if (++rpm > maxRpM) {
						done = true;
					}
				}
				
				// Collects what the Operator has recorded by the time both loops exit.
				messages.addMessages(operator.getMessages());
			}
			
		} catch (Exception e) {
			LoadTestMessage message = new LoadTestMessage("entries", "error while getting entries", null, AbstractMessage.Status.ERROR, e);
			if (entry != null) {
				message.setFeedId(entry.getFeedId());
				message.setEntryId(entry.getId());
			}
			messages.addMessage(message);
		}
		
		
		return messages;
	}
	
	/**
	 * Returns the size of the link in bytes.
	 * 
	 * @param link
	 * @return
	 * @throws LoadTestGeneralException
	 */
	private int getLinkSize(Link link) throws LoadTestGeneralException {
		try {
			URL url = new URL(HttpUtils.specialEncoder(link.getHref()));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	        connection.setInstanceFollowRedirects(true);
	        connection.setReadTimeout(15000);
	        connection.setConnectTimeout(15000);           
	        connection.setDoOutput(true);
	        // getContentLength sends the request and returns the Content-Length header, or -1 when
	        // the header is absent.
	        int contentLength = connection.getContentLength();
	        
	        // Only a positive header is used; 0 or -1 falls through to reading the whole body and
	        // counting its bytes one read() at a time.
	        if (contentLength > 0) {
	        	connection.disconnect();
	        	return contentLength;
	        }
	        else {
	        	InputStream inputStream = connection.getInputStream();
	        	contentLength = 0;
	        	try {
	        		while(inputStream.read() != -1) {
	        			contentLength++;
	        		}
	        	} finally {
	        		try { inputStream.close(); } catch (Exception exception) {/*ignore*/}
	        	}
	        }
	        
	        return contentLength;
		} catch (MalformedURLException exception) {
			// Both failure types become LoadTestGeneralException, which test() turns into a "link
			// size could not be found" message.
			throw new LoadTestGeneralException("Exception throw while getting content length for '" + link.getHref() + "'.");
		} catch (IOException exception) {
			throw new LoadTestGeneralException("Exception throw while getting content length for '" + link.getHref() + "'.");
		}
		
	}
	
	/**
	 * We define a specific domains that links from this domains are allowed
	 * @param link
	 */
	private boolean isLinkAllowed(Link link) {
		String href = link.getHref();
		// An empty allowed list or an empty href accepts the link without checking its host.
		if ((allowedHrefDomains == null) || (allowedHrefDomains.length == 0) || StringUtil.isEmpty(href)) {
			return true;
		}
		
		//get the domain
		href = href.toLowerCase();
		int index = 0;
		int index2 = 0;
		// An href without "//" has no host to check, so it is rejected.
		if ((index = href.indexOf("//") )== -1) {
			return false;
		}
		
		if ((index2 = href.indexOf("/", index + 2)) == -1) {
			href = href.substring(index + 2, href.length());
		}
		else {
			href = href.substring(index + 2, index2);
		}
		
		//find domain in the allowedHrefDomains.
		for (int i=0;i < allowedHrefDomains.length; i++) {
			// A substring match: an allowed entry found anywhere in the host passes. The href and
			// the allowed entries are compared in lower case.
			if (href.contains(allowedHrefDomains[i].toLowerCase())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The class is responsible to compare between Link objects
	 * Sort with smallest first.
	 * 
	 *
	 */
	private class InnerLinkComparator implements Comparator {
		/**
		 * Orders by size, smallest first. Equal sizes return -1 instead of 0, so the TreeSet never
		 * sees two links as equal and keeps same-sized links as well.
		 */
		public int compare(Object o1, Object o2) {
			Link link1 = (Link)o1;
			Link link2 = (Link)o2;
			
			int tempCompare = (int)(link1.getSize() - link2.getSize());
			if (tempCompare == 0 ) tempCompare = -1;
		
			return tempCompare;
		}
	}

}
