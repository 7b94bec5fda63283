/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.evrinex.search.indexer.handlers;

class CmdHandlerIndex$1 {}
