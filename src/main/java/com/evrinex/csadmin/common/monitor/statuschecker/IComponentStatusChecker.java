package com.evrinex.csadmin.common.monitor.statuschecker;

import com.evrinex.csadmin.common.model.ComponentStatus;

/**
 * The Interface IComponentStatusChecker.
 */
public interface IComponentStatusChecker {
	
	/**
	 * Gets the component status.
	 *
	 * @param hostname the hostname
	 * @param port the port
	 * @return the component status
	 */
	ComponentStatus getComponentStatus(String hostname,String port);
}
