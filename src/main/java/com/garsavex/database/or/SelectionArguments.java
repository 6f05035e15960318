/*
 * Builds the text of an SQL WHERE condition together with the ordered list of values to bind to
 * its ? placeholders. Callers add column conditions, nested SelectionArguments groups and
 * subselects, then call toString(List). That call writes the conditions first and then each nested
 * group in parentheses, all joined by this instance's single Disjunction keyword. It appends bind
 * values in the same order as their placeholders. Each Condition keeps its own text and bind
 * values, which are fixed when it is added.
 */
package com.garsavex.database.or;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectionArguments implements Serializable {
	
	// ***************************************************  CONST
	
	public static final String SQL_NULL = "NULL";
	public static final String SQL_IS_FOR_BIND = " ? ";
 
	// ***************************************************  ATTRIBUTE
	private static final long serialVersionUID = -8868214613898003498L;
	
	private List<Condition> mConditions = new ArrayList<>();
	private List<SelectionArguments> mSelectionArguments = new ArrayList<>();
	/**
	 * One keyword joins every pair of siblings at this level, while nested groups use their own,
	 * so mixing AND and OR needs a nested instance, e.g. a AND (b OR c).
	 */
	private Disjunction mDisjunction = Disjunction.AND;
	
	// ***************************************************  CONSTRUCTOR
	
	public SelectionArguments() {}
	public SelectionArguments(Disjunction an) {
		
		mDisjunction = an;
	}
	
	/**
	 * Wraps sa as one nested group, holding the same reference, unless sa has neither conditions
	 * nor groups; isEmpty alone would miss a group-only sa. The new instance keeps the AND
	 * default.
	 */
	public SelectionArguments(SelectionArguments sa) {
		
		if (!sa.isEmpty() || !sa.mSelectionArguments.isEmpty()) {
			add(sa);
		}
	}

	// ***************************************************  METHODS
	
	public SelectionArguments add(String columnName, Object stringifyable, Operator op) {
		
		// A null value turns any operator except IS_NOT_NULL into IS_NULL, so add("name", null,
		// EQUALS) writes name IS NULL. NULL conditions write the literal NULL and bind nothing, IN
		// casts the value to List<String> and writes one placeholder per element in parentheses,
		// and any other value is bound as String.valueOf.
		if (stringifyable == null && op != Operator.IS_NOT_NULL)
			op = Operator.IS_NULL;
		
		Condition cond = new Condition(columnName, op);
		if (Operator.IS_NULL.equals(op) || Operator.IS_NOT_NULL.equals(op))
			cond.add(SelectionArguments.SQL_NULL);
		else if (Operator.IN.equals(op))
			cond.add((List<String>)stringifyable);
		else
			cond.add(String.valueOf(stringifyable));
		
		mConditions.add(cond);
		
		return this;
	}
	
	public SelectionArguments add(String columnName, Object stringifyable) {
		
		return add(columnName, stringifyable, Operator.EQUALS);
	}
	
	public SelectionArguments add(SelectionArguments selArg) {
		
		mSelectionArguments.add(selArg);
		
		return this;
	}
	
	/**
	 * subSelect is used as a String.format pattern whose argument is "where " plus selArg's text;
	 * selArg's bind values are copied in now, so later changes to selArg are not seen.
	 */
	public SelectionArguments addSubselect(String columnName, Operator op, String subSelect, SelectionArguments selArg) {
		
		Condition cond = new Condition(columnName, op);
		cond.addSubselect(subSelect, selArg);
		mConditions.add(cond);
		
		return this;
	}
	
	/**
	 * Adds one EQUALS condition per entry in the map's key iteration order; null values become IS
	 * NULL.
	 */
	public void addAll(Map<String, Object> nameValHash) {
		
		String columnName = null;
		Iterator<String> iter = nameValHash.keySet().iterator();
		
		while (iter.hasNext()) {
			
			columnName = iter.next();
			add(columnName, nameValHash.get(columnName));
		}
	}
	
	/**
	 * Counts own conditions only, not nested groups.
	 */
	public boolean isEmpty() {
		
		return mConditions.isEmpty();
	}
	
	/**
	 * Appends to bindValues without clearing it, so each query needs a fresh list. Example:
	 * add("a", 1).add("b", null) yields "a =  ?  AND b IS NULL" and appends "1".
	 */
	public String toString(List<String> bindValues) {
		
		StringBuffer 		sb 		= new StringBuffer();
		List<String> 		bv 		= null;
		Iterator<Condition> iter 	= mConditions.iterator();
		Condition 			cond 	= null;
		
		while (iter.hasNext()) {
			
			cond = iter.next();
			sb
				.append(cond.columnName)
				.append(' ')
				.append(cond.operator.toString())
				.append(' ');
			
			sb.append(cond.conditionString);
			bindValues.addAll(cond.bindValue);
			if (iter.hasNext())
				sb.append(' ').append(mDisjunction.getKeyword()).append(' ');
		}
		
		Iterator<SelectionArguments> iterArg = mSelectionArguments.iterator();
		// The keyword bridges the last condition and the first group only when both exist.
		if (mConditions.size() > 0 && iterArg.hasNext())
			sb.append(' ').append(mDisjunction.getKeyword()).append(' ');
		
		while (iterArg.hasNext()) {
			
			bv = new ArrayList<>();
			
			sb.append("(");
			sb.append(iterArg.next().toString(bv));
			bindValues.addAll(bv);
			sb.append(")");
			
			if (iterArg.hasNext())
				sb.append(' ').append(mDisjunction.getKeyword()).append(' ');
		}
		
		return sb.toString();
	}
		
	// ***************************************************  INNER CLASS
	
	
	public class Condition implements Serializable {
	
		static final long serialVersionUID = 7950021550796536318L;
		
		public List<String> bindValue 		= new ArrayList<>();
		public StringBuffer conditionString = new StringBuffer();
		
		public String columnName;
		public Operator operator;
		
		public Condition(String columnName, Operator operator) {

			this.columnName 	= columnName;
			this.operator 		= operator;
		}
	
		public void add(String string) {
			
			List<String> sList = new ArrayList<>();
			sList.add(string);
			
			buildWhere(sList);
		}
		
		public void add(List<String> string) {
			
			conditionString.append("(");
			buildWhere(string);
			conditionString.append(")");
		}
		
		public void addSubselect(String subselect, SelectionArguments sa) {
			
			conditionString.append("(")
				.append(String.format(subselect, "where " + sa.toString(bindValue)))
				.append(")");
		}

		private void buildWhere(List<String> string) {

			Iterator<String> iter = string.iterator();
			String val = null;
			
			while (iter.hasNext()) {
				
				val = iter.next();
				
				// A value equal to the text NULL is written literally and not bound, whatever the
				// operator.
				if (SQL_NULL.equals(val)) {
					
					conditionString.append(SQL_NULL);
				} else {
					
					conditionString.append(SQL_IS_FOR_BIND);
					bindValue.add(val);
				}
				
				if (iter.hasNext())
					conditionString.append(", ");
			}
		}
	}
	
	
	// ***************************************************  ENUM
	
	public enum Operator {
		EQUALS("="), 
		EQUALS_OR_GREATER(">="), 
		EQUALS_OR_SMALLER("<="), 
		GREATER(">"), 
		SMALLER("<"),
		NOT_EQUALS("!="),
		IS_NULL("IS"),
		IS_NOT_NULL("IS NOT"),
		LIKE("LIKE"),
		IN("IN");
		
		// ***************************************************  CONSTRUCTOR
		
		private Operator(String sql) {
			
			this.sql = sql;
		}
		
	    // ***************************************************  ATTRIBUTE
		
		private String sql;
		
		// ***************************************************  METHOD

		@Override
		public String toString() {
			
			return sql;
		}
	}
}
