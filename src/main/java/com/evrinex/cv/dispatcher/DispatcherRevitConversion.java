/*
 * Dispatcher for the Revit topic, with the slow-message variant of the job loop.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherRevitConversion extends SlowMessageDispatcher {
}
