/*
 * Starts a queue consumer: main constructs an Extractor and calls init, and initDispatcherMap
 * registers the Revit dispatcher for its topic.
 */
package com.evrinex.search.revitcontentextractor;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.revitcontentextractor.dispatchers.RevitDispatcher;

public class Extractor extends BaseMQ {
	public static final void main(String[] args) throws Exception {
		try {
			Extractor extractor = new Extractor();
			extractor.init(args);
		} catch (Exception e) {
			// Startup failures are only printed, so main still exits normally.
			e.printStackTrace();
		}
	}

	public void init(String[] args) throws Exception {
		super.init();
	}

	@Override
	public void initDispatcherMap() {
		super.initDispatcherMap();
		registerDispatcher(RevitDispatcher.TOPIC_REVIT, new RevitDispatcher());
	}
}
