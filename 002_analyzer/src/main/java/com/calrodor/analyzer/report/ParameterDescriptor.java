/*
 * Describes one report parameter: its name, a label that starts out equal to the name, and a type
 * that defaults to java.lang.String. Level, values and predicate operator are set afterwards
 * through setters.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.util.List;

public class ParameterDescriptor {
  String name;
  String label;
  String formula;
  String type = "java.lang.String";
  String level;
  List<String> values;
  PredicateOperatorEnum operator;
  /**
   * These boxed flags have no setters in this class and start as null, so the matching is-methods
   * can return null. Unboxing such a result into a boolean throws NullPointerException.
   */
  Boolean required;
  Boolean multiValued;
  Boolean editable;
  
  public ParameterDescriptor(String name) {
    this.name = name;
    this.label = name;
  }
  
  public String getName() {
    return name;
  }
  public String getLabel() {
    return label;
  }
  public String getFormula() {
    return formula;
  }
  public String getType() {
    return type;
  }
  public Boolean isRequired() {
    return required;
  }
  public Boolean isMultiValued() {
    return multiValued;
  }
  public Boolean isEditable() {
    return editable;
  }
  public String getLevel() {
    return level;
  }
  public void setLevel(String level) {
    this.level = level;
  }
  public void setLabel(String label) {
    this.label = label;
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
