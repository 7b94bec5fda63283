/*
 * Dispatcher for the ACAD topic, using the slow-message variant of the shared job loop.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherACADConversion extends SlowMessageDispatcher {
}
