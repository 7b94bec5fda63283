/*
 * Entry point of the dispatcher process. The static block initializes the framework and then the
 * resources when the class loads, before any instance exists. initDispatcherMap adds one
 * dispatcher per conversion topic after the base entries. Revit and ACAD topics get slow-message
 * dispatchers, and the other three topics get plain ones.
 */
package com.evrinex.cv.dispatcher;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.rm.ResourceManager;

public class CVDispatcherMain extends BaseMQ 
{
	static
	{
		Initializer.init();
		ResourceManager.initializeResources();
	}

	/**
	 * Registers a dispatcher for each conversion topic.
	 */
	public void initDispatcherMap() {
		super.initDispatcherMap();
		
		registerDispatcher(DispatcherConstants.Topic_Revit, new DispatcherRevitConversion());
		registerDispatcher(DispatcherConstants.Topic_ACAD, new DispatcherACADConversion());
		registerDispatcher(DispatcherConstants.Topic_Image, new DispatcherImageConversion());
		registerDispatcher(DispatcherConstants.Topic_GeneralContentExtract, new DispatcherGeneralContentExtractor());
		registerDispatcher(DispatcherConstants.Topic_ZIPExtract, new DispatcherZIPConversion());
	}
	
	public void init(String[] args) {
		super.init();
	}
	

	public static void main(String[] args) {
		CVDispatcherMain dispatcher = new CVDispatcherMain();
		dispatcher.init(args);
	}
}
