/*
 * Chooses which Revit engine server to contact from two properties: a base name (default "revit")
 * and a server count (default 1).
 */
package com.evrinex.cv.convertor.revit;

import com.evrinex.framework.util.PropertiesManager;

import java.util.Random;

public class RevitEngineServerFinder {
	static int noOfServer = PropertiesManager.getProperties()
			.getIntProperty("cv.revit.engine.server.number", 1);
	static String revitEngineServerName = PropertiesManager.getProperties()
			.getProperty("cv.revit.engine.server.name", "revit");

	static Random random = new Random();

	public static String findServerName() {
		if (!revitEngineServerName.equals("localhost")) {
			// With name "revit" and number 3 this returns revit1, revit2 or revit3; the number
			// must be positive, since Random.nextInt rejects a zero or negative bound.
			return revitEngineServerName + (random.nextInt(noOfServer) + 1);
		} else {
			return revitEngineServerName;
		}
	}
}
