/*
 * Starts the pre-crawler service on the BaseMQ queue framework. init runs the base set-up and then
 * registers the PreCrawl and PreCrawlBatch command handlers, and initDispatcherMap adds the
 * StartPreCrawling and MsgPreCrawlBatch dispatchers to the base ones.
 */
package com.evrinex.search.precrawler;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.precrawler.dispatchers.DispatcherPreCrawlBatch;
import com.evrinex.search.precrawler.dispatchers.StartPreCrawlDispatcher;
import com.evrinex.search.precrawler.handlers.CommandPreCrawl;
import com.evrinex.search.precrawler.handlers.CommandPreCrawlBatch;

public class PreCrawler extends BaseMQ {
	
	public static final void main(final String[] args) {
		PreCrawler crawler = new PreCrawler();
		crawler.init(args);
	}
	
	public void init(final String[] args) {
		super.init();

		try {
			//Add command handler to map.
			registerCommand("PreCrawl", new CommandPreCrawl());
			registerCommand("PreCrawlBatch", new CommandPreCrawlBatch());
		} catch (Exception e) {
			// A registration failure is printed, and start-up carries on without any command not
			// yet registered.
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void initDispatcherMap() {
		super.initDispatcherMap();
		registerDispatcher("StartPreCrawling", new StartPreCrawlDispatcher());
		registerDispatcher("MsgPreCrawlBatch", new DispatcherPreCrawlBatch());
	}
}
