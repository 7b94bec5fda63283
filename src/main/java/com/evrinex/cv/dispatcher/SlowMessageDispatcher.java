/*
 * AbstractDispatcher's job loop tagged with ISlowMessage; it adds no members.
 */
package com.evrinex.cv.dispatcher;

import com.evrinex.framework.queue.ISlowMessage;

public class SlowMessageDispatcher extends AbstractDispatcher implements
		ISlowMessage {
}
