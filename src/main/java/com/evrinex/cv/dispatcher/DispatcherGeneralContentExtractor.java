/*
 * Dispatcher for the general content topic, with the plain shared job loop.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherGeneralContentExtractor extends AbstractDispatcher {
}
