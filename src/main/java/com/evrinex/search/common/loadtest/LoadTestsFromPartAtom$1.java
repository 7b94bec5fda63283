/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.evrinex.search.common.loadtest;

class LoadTestsFromPartAtom$1 {}
