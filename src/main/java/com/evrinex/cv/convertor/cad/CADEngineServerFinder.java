/*
 * Chooses the engine server name for each dwg2dwf job: unless the configured name is localhost, a
 * random index from 1 to the configured server count is appended, so name dwg2dwf with count 3
 * gives dwg2dwf1, dwg2dwf2 or dwg2dwf3.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.framework.util.PropertiesManager;

import java.util.Random;

public class CADEngineServerFinder
{
	static int noOfServer = PropertiesManager.getProperties().getIntProperty("cv.dwg2dwf.engine.server.number", 1);
	static String dwg2dwfEngineServerName = PropertiesManager.getProperties().getProperty("cv.dwg2dwf.engine.server.name", "dwg2dwf");
	static Random dwg2dwfSelector = new Random();
	
	public static String findServerName()
	{
		if(!dwg2dwfEngineServerName.equals("localhost"))
		{
			return dwg2dwfEngineServerName+(dwg2dwfSelector.nextInt(noOfServer)+1);		
			 
		}
		else
		{
			return dwg2dwfEngineServerName;
		}
	}
}
