/*
 * Represents a result with no data: one axis, an empty column position list, null row positions,
 * and cell and member lookups that throw IllegalStateException. Printed through AbstractCellSet,
 * it yields only the "Column Axis:" header and an empty "Row # 0: " line.
 */
package com.calrodor.analyzer.cells.impl;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Cell;
import mondrian.olap.Member;
import mondrian.olap.Position;

/**
 * Implementation of CellSet without cells: an empty column axis and no row axis.
 */
public class EmptyCellSet extends AbstractCellSet {

  public Cell getCell(int iColumnOrdinal) {
    throw new IllegalStateException();
  }

  public Cell getCell(int iColumnOrdinal, int iRowOrdinal) {
    throw new IllegalStateException();
  }

  public List<Position> getColumnPositions() {
    return new ArrayList<Position>();
  }

  public List<Position> getRowPositions() {
    return null;
  }

  public int getAxisCount() {
    return 1;
  }
  
  public Member[] getMembers() {
    throw new IllegalStateException();
  }
  

}
