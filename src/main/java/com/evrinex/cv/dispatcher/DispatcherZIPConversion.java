/*
 * Dispatcher for the ZIP topic, with the plain shared job loop.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherZIPConversion extends AbstractDispatcher {
}
