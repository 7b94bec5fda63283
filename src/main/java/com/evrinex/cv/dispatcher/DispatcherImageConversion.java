/*
 * Dispatcher for the image topic, with the plain shared job loop.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherImageConversion extends AbstractDispatcher {
}
