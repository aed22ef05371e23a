/*
 * Pairs a name with a report Condition. Both are fixed at construction and read back only through
 * getters.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.Condition;

public class ConditionEntry
{

	private String name;
	private Condition condition;
	
	public ConditionEntry(String name, Condition condition){
		super();
		this.name = name;
		this.condition = condition;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	public Condition getCondition(){
		return this.condition;
	}
		
	
}
