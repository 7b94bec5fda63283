package com.evrinex.csadmin.common.monitor.statuschecker;

import com.evrinex.csadmin.common.enums.ComponentType;

/**
 * A factory for creating ComponentStatusChecker objects.
 */
public class ComponentStatusCheckerFactory {
	
	/**
	 * Gets the component status checker.
	 *
	 * @param compType the comp type
	 * @return the component status checker, or null for an unsupported type
	 */
	public static IComponentStatusChecker getComponentStatusChecker(ComponentType compType) {
		IComponentStatusChecker componentStatusChecker = null;
		// A null compType makes this switch throw a NullPointerException, and any type other than
		// CONSOLE or WEB falls through to return null.
		switch (compType) {
			case CONSOLE : componentStatusChecker = new ConsoleComponentStatusChecker();
						   break;
			case WEB : componentStatusChecker = new WebComponentStatusChecker();
					   break;
			default : break;
		}
		return componentStatusChecker;
	}
	
}
