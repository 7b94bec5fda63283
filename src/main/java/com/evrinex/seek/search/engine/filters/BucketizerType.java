/*
 * Bucketizer kinds that BucketizerFactory builds, looked up by exact constant name.
 */
package com.evrinex.seek.search.engine.filters;

public enum BucketizerType {
	DEFAULT, SD;
}
