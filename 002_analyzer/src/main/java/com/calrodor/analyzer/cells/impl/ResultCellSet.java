/*
 * Adapts a Mondrian Result to CellSet. It caches axis 0 positions as columns and, when present,
 * axis 1 positions as rows. Cell lookups are forwarded to the result as coordinate arrays.
 */
package com.calrodor.analyzer.cells.impl;

import java.util.List;

import mondrian.olap.Cell;
import mondrian.olap.Position;
import mondrian.olap.Result;

/**
 * Implementation of CellSet abstraction wrapping a Mondrian OLAP MDX Result object.
 */
public class ResultCellSet extends AbstractCellSet {
  
  private Result result = null; 
  private List<Position> rowPositions;
  private List<Position> columnPositions;
  /**
   * Starts at 1 and becomes 2 only when the result has more than one axis; axes beyond the second
   * are ignored, and rowPositions stays null for a one-axis result.
   */
  private int axisCount = 1;

  public ResultCellSet(Result iResult) {
    this.result = iResult;
    // Axis 0 is read without a check, so the result must have at least one axis.
    columnPositions = iResult.getAxes()[0].getPositions();
    if(iResult.getAxes().length > 1) {
      rowPositions = iResult.getAxes()[1].getPositions();
      axisCount = 2;
    }
  }

  public Cell getCell(int iColumnOrdinal) {
    return result.getCell(new int[] { iColumnOrdinal });
  }

  public Cell getCell(int iColumnOrdinal, int iRowOrdinal) {
    // The array order {column, row} follows the result's axis order, with axis 0 as columns and
    // axis 1 as rows.
    return result.getCell(new int[] { iColumnOrdinal, iRowOrdinal });
  }

  @SuppressWarnings("unchecked")
  public List<Position> getColumnPositions() {
    return columnPositions;
  }

  @SuppressWarnings("unchecked")
  public List<Position> getRowPositions() {
    return rowPositions;
  }

  public int getAxisCount() {
    return axisCount;
  }
  

}
