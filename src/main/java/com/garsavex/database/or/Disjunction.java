/*
 * Maps each of the two SQL logical connectives to the keyword text that SelectionArguments writes
 * between joined conditions; getKeyword returns that text, which matches the constant name.
 */
package com.garsavex.database.or;

public enum Disjunction {
	// ***************************************************  ENUM
		AND("AND"), 
		OR("OR");
	    
	
	// ***************************************************  CONSTRUCTOR
	
		private Disjunction(String keyword) {

			this.keyword = keyword;
		}
	
	
	// ***************************************************  ATTRIBUTE
	
		private String keyword;
	
	// ***************************************************  GETTER & SETTER
	
		public String getKeyword() {
			return keyword;
		}
}
