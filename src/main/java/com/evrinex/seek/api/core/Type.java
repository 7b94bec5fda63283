/*
 * Lists the result flavours a transformer can be requested for. Each constant's toString is the
 * class-name suffix that TransformerFactory appends, so LITE with api "search" ends in
 * "SearchLite".
 */
package com.evrinex.seek.api.core;

public enum Type {

    DEFAULT {		
		@Override
		public String toString() {			
			return "Default";
		}
	}, CATEGORY{		
		@Override
		public String toString() {			
			return "Category";
		}		
	}, LITE {
		@Override
		public String toString() {			
			return "Lite";
		}		
	}, PA {
		@Override
		public String toString() {
			return "PA";
		}
	}, CUSTOM {
		@Override
		public String toString() {
			return "Custom";
		}
	}, LINKS {
		@Override
		public String toString() {
			return "Links";
		}
	}, ATOM10 {
		@Override
		public String toString() {
			return "Atom10";
		}
	};
}
