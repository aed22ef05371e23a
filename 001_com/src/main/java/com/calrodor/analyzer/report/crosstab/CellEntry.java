package com.calrodor.analyzer.report.crosstab;

import org.olap4j.Cell;

/**
 * CellEntry represents a measure value and the MemberTuples for its row and column.
 */
class CellEntry  {
  /**
   * Holds the row tuple and the column tuple, the olap4j cell, and its value, which may be null.
   */
  private MemberTuple[] tuples;
  private Cell cell;
  private Number value;
  
  CellEntry(MemberTuple[] coords, Cell cell, Number value) {
    
    this.tuples = coords;
    this.cell = cell;
    this.value = value;
  }
  
  MemberTuple[] getTuples() {
    return tuples;
  }
  
  Cell getCell() {
    return cell;
  }
  
  Number getValue() {
    return value;
  }
}
