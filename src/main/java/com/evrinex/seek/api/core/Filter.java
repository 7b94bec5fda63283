/*
 * Names the filter kinds. Each toString gives the capitalised prefix that FilterFactory joins with
 * "Filter" to form a class name.
 */
package com.evrinex.seek.api.core;

public enum Filter {
	
	SOURCE {
		public String toString() {
			return "Source";
		}
	}, 
	
	PRODUCT {
		public String toString() {
			return "Product";
		}
	},
	
	REL {
		public String toString() {
			return "Rel";
		}
	}, 
	
	TAXONOMY {
		public String toString() {
			return "Taxonomy";
		}
	}
}
