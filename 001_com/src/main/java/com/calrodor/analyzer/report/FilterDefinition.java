/*
 * Holds the settings of one report filter field as a serializable value: its name, display label,
 * expression, value type, default, value list, operator and three Boolean flags.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.io.Serializable;
import java.util.List;

public class FilterDefinition implements Serializable {

	private static final long serialVersionUID = -9203259419597569658L;

	String fieldName;
	
	String displayName;
	
	String expression;
	
	/**
	 * Starts as the fully qualified name of String; the class has no setter for it, so only code
	 * in the same package can change it.
	 */
	String valueType = "java.lang.String";
	
	String defaultValue;
	
	List<String> values;
	
	PredicateOperatorEnum operator;
	
	/**
	 * Required, editable and visible are boxed and start null, so their getters return null until
	 * code in the package assigns them.
	 */
	Boolean required;
	
	Boolean editable;
	
	Boolean visible;
	
	public FilterDefinition(String fieldName) {
		this.fieldName = fieldName;
		// The display label starts equal to the field name until setDisplayName replaces it.
		this.displayName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getExpression() {
		return expression;
	}

	public String getValueType() {
		return valueType;
	}

	public Boolean getRequired() {
		return required;
	}

	public Boolean getEditable() {
		return editable;
	}

	public Boolean getVisible() {
		return visible;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public PredicateOperatorEnum getOperator() {
		return operator;
	}

	public void setOperator(PredicateOperatorEnum operator) {
		this.operator = operator;
	}
}
