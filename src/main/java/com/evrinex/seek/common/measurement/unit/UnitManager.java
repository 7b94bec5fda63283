package com.evrinex.seek.common.measurement.unit;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Singleton holding the parsed units configuration; units are built lazily from the XML root on
 * the first getUnits call.
 */
public class UnitManager {
	private static UnitManager singleton = null;
	private static volatile boolean isInitialized = false;

	private Element root = null;
	private HashMap<String, UnitWrapper> assistMap = null;
	ArrayList<Unit> units = null;

	/**
	 * Loads the units configuration file.
	 * 
	 * @throws Exception
	 *             if the file is missing or cannot be parsed
	 */
	private UnitManager() throws Exception {
		// The path is ROOT_DIR, a slash and the units.config.file property.
		String filePath = String.format("%1$s%2$s%3$s",
				Constants.ROOT_DIR, "/", PropertiesManager.getProperties()
						.getProperty("units.config.file"));
		// Checked first so a missing file is reported with its path rather than as a parse error.
		if (!(new File(filePath)).exists())
			throw new FileNotFoundException("Error: " + filePath
					+ " could not be located");
		parse(filePath);
		// Must exist before getUnits, which records unit priorities by id in it.
		assistMap = new HashMap<String, UnitWrapper>();
	}

	/**
	 * Retrieve the singleton
	 * 
	 * @return UnitManager
	 * @throws Exception
	 *             if the instance cannot be created
	 */
	public static UnitManager getInstance() throws Exception {
		// If the constructor throws, singleton stays null and isInitialized false, so the next
		// call tries again.
		if (!isInitialized) {
			synchronized (UnitManager.class) {
				if (UnitManager.singleton == null) {
					UnitManager.singleton = new UnitManager();
					isInitialized = true;
				}
			}
		}
		return UnitManager.singleton;
	}

	/**
	 * Parses the XML file and keeps its root element.
	 * 
	 * @param path
	 *            path of the XML file
	 * @throws DocumentException
	 *             if the file cannot be parsed
	 */
	public void parse(String path) throws DocumentException {
		File xmlFile = new File(path);
		SAXReader reader = new SAXReader();
		// External entities are switched off so the configuration cannot pull in other files. A
		// failure to set them comes as SAXException and is rethrown to keep the signature.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		Document document = reader.read(xmlFile);
		this.root = document.getRootElement();
	}

	/**
	 * Retrieve a copy of the units
	 * 
	 * @return ArrayList<Unit>
	 */
	public ArrayList<Unit> getUnits() {
		// Built once. Each call returns a new list holding the same Unit objects, so changes to
		// the list do not reach the cache but changes to a unit do.
		if (units == null) {
			units = new ArrayList<Unit>();
			List<Element> groups = this.root.elements();
			for (Element tmp : groups) {
				parseUnit(tmp, units);
			}
		}
		ArrayList<Unit> us = new ArrayList<Unit>(units.size());
		for (Unit u : units) {
			us.add(u);
		}
		return us;
	}

	/**
	 * Adds the units of a group element to the list.
	 * 
	 * @param groupEle
	 *            the group element
	 * @param units
	 *            the list receiving the units
	 */
	private void parseUnit(Element groupEle, List<Unit> units) {
		// Each child of the root is a group whose name attribute becomes the group name of its
		// units.
		List<Element> elements = groupEle.elements();
		String groupName = groupEle.attributeValue("name");
		Unit tmpUnit = null;
		for (Element temp : elements) {
			tmpUnit = operateUnit(temp, groupName);
			if (tmpUnit == null)
				continue;
			units.add(tmpUnit);
		}
	}

	/**
	 * Builds a unit from its element.
	 * 
	 * @param unit
	 *            the unit element
	 * @param groupName
	 *            the name of the group
	 * @return Unit, or null if a unit with the same name has a higher or equal priority
	 */
	private Unit operateUnit(Element unit, String groupName) {
		// name, alias, conversion with a and b, and case-sensitive are required child elements; a
		// missing one throws NullPointerException. priority and symbol are optional.
		String id = unit.element("name").getText();
		id = id.trim();
		String b = unit.element("alias").getText();
		// Aliases are comma separated and trimmed; an empty alias element yields one empty string,
		// which getKeyList skips.
		String[] alias = b.split(",");
		for (int i = 0; i < alias.length; i++) {
			alias[i] = alias[i].trim();
		}
		// Among units with the same id that have a priority, a strictly higher priority replaces
		// the earlier one and an equal or lower one is dropped. Units without a priority are
		// always added.
		if (unit.element("priority") != null) {
			float value = Float.valueOf(unit.element("priority").getText());
			if (assistMap.containsKey(id)) {
				if (value > assistMap.get(id).getPriority()) {
					// remove the unit with lower priority
					int removed = assistMap.get(id).getUnitIndex();
					units.remove(removed);
					for (UnitWrapper w : assistMap.values()) {
						if (w.unitIndex > removed)
							w.unitIndex--;
					}
					assistMap.put(id, new UnitWrapper(units.size(), value));
				} else {
					return null;
				}

			} else {
				UnitWrapper uw = new UnitWrapper(units.size(), value);
				assistMap.put(id, uw);
			}
		}
		String conversionA = unit.element("conversion").element("a").getText();
		String conversionB = unit.element("conversion").element("b").getText();
		Conversion con = new LinearConversion(
				Double.valueOf(conversionA).doubleValue(),
				Double.valueOf(conversionB).doubleValue());
		
		String value = unit.element("case-sensitive").getText();
		Element symbolElement = unit.element("symbol");
		String symbol = null;
		if(symbolElement != null)
			symbol = symbolElement.getText();
		// Any text but true, in any case, makes the unit case-insensitive.
		boolean isCaseSensitive = Boolean.valueOf(value).booleanValue();
		return new Unit(id, alias, isCaseSensitive, groupName, con,symbol);
	}

	/**
	 * Priority of the unit kept for an id, and the list index recorded when it was added.
	 */
	class UnitWrapper {
		private float priority = 0;
		private int unitIndex = -1;

		UnitWrapper(int unitIndex, float priority) {
			this.unitIndex = unitIndex;
			this.priority = priority;
		}

		public float getPriority() {
			return priority;
		}

		public int getUnitIndex() {
			return unitIndex;
		}
	}
}
