/*
 * Names the two orderings a filter sorter can use: by spread or by name.
 */
package com.evrinex.seek.search.engine.filters;

public enum SorterType {SPREAD, 
						NAME};
