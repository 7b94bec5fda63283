/*
 * Lists three tokenizer choices whose string form is the lowercase constant name, for example
 * "nospace".
 */
package com.evrinex.seek.indexer.enums;

public enum TokenizerEnum {
	NO {
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	},
	STANDARD {
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	},
	NOSPACE {
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}
}
