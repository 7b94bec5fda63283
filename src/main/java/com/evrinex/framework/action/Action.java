package com.evrinex.framework.action;

import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.StringUtil;

/**
 * Base Action. To be extended by all Actions. This can be used with the
 * AsynchronousActionManager
 * 
 * 
 */
public abstract class Action {

	public static Object execute(final String actionClazz,
			final ActionParameters params) throws ActionException {
		if (StringUtil.isEmpty(actionClazz)) {
			throw new ActionException("actionClazz is empty");
		} else {
			Action action = null;
			try {
				action = (Action) Class.forName(actionClazz).newInstance();
			} catch (final Exception e) {
				throw new ActionException(e);
			}
			return action.execute(params);
		}
	}

	/**
	 * Executes this action
	 * 
	 * @param actionParameters
	 * @return
	 */
	public abstract Object execute(final ActionParameters actionParameters)
			throws ActionException;

	public String toString() {
		return "Action class is: " + getClass().getName();
	}

}
