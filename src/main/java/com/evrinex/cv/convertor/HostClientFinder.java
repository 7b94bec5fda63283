package com.evrinex.cv.convertor;

import com.evrinex.framework.util.PropertiesManager;

import java.util.Random;

import org.apache.log4j.Logger;

public class HostClientFinder {
	private static Logger LOGGER = Logger
			.getLogger(HostClientFinder.class);
	private static Random revitRandom = new Random();
	private static Random cadRandom = new Random();
	private static Random imageRandom = new Random();
	private static Random defaultRandom = new Random();

	/**
	 * Pick a random host client name for the given engine
	 * 
	 * @param engine
	 *            For example, "Revit", "CAD", "Image"
	 * @return Client host name, the lower-cased engine followed by a server
	 *         number (for example "revit1"), or null on failure.
	 */
	public static String findServerName(String engine) {
		try {
			Random r = defaultRandom;

			engine = engine.toLowerCase();

			if (engine.equals("revit")) {
				r = revitRandom;
			} else if (engine.equals("cad")) {
				r = cadRandom;
			} else if (engine.equals("image")) {
				r = imageRandom;
			}

			String enginePropName = "cv." + engine + ".servers.num";

			if (null == PropertiesManager.getProperties().getProperty(
					enginePropName)) {
				throw new Exception(
						"No configure value in property file for property '"
								+ enginePropName + "', configure it.");
			}

			int nOfEngineServer = PropertiesManager.getProperties()
					.getIntProperty(enginePropName, 1);
			return engine + (r.nextInt(nOfEngineServer) + 1);

		} catch (Throwable t) {
			LOGGER.error(t);
			return null;
		}

	}

	public static void main(String[] argv) {
		for (int i = 0; i < 10; i++) {
			System.out.println(HostClientFinder.findServerName("revit"));
		}
	}
}
