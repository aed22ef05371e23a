package com.calrodor.analyzer.cells;

import java.io.PrintWriter;
import java.util.List;

import mondrian.olap.Cell;
import mondrian.olap.Position;

/**
 * Interface abstracting a matrix of MDX Cell objects.
 */
public interface CellSet {

  /**
   * @return list of Position in the cell set header 
   */
  public abstract List<Position> getColumnPositions();

  /**
   * @return list of Position in the cell set row header 
   */
  public abstract List<Position> getRowPositions();

  /**
   *  @param ordinal 0-based (left to right) column coordinate 
   */
  public abstract Cell getCell(int ordinal);

  /**
   * @param ordinal0 - 0-based column coordinate from left to right
   * @param ordinal1 - 0-based row coordinate from top to bottom
   */
  public abstract Cell getCell(int ordinal0, int ordinal1);

  /**
   * Get the number of axis for this cell set
   * e.g. 1 would mean this data matrix has only a column axis
   * @return number of axis 
   */
  public abstract int getAxisCount();

  /**
   * Prints data in a cell set to a PrintWriter 
   */
  public abstract void print(PrintWriter pw);

}
