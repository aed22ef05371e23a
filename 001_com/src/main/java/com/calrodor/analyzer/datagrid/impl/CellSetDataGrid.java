/*
 * Adapts an olap4j CellSet to the grid interface. It reads the column positions at construction,
 * and the row positions only when the set has more than one axis. Cells are fetched by building a
 * coordinate list with the column index first, then the row index if one is given.
 */
package com.calrodor.analyzer.datagrid.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.Position;

public class CellSetDataGrid extends AbstractDataGrid implements Serializable {
  
  private static final long serialVersionUID = 5265950864494895300L;

  private CellSet cellSet = null;

  /**
   * Stays null for a one-axis set, so getRowPositions then returns null; check getAxisCount before
   * using it.
   */
  private List<Position> rowPositions;
  private List<Position> columnPositions;
  private int axisCount = 1;

  public CellSetDataGrid(final CellSet cellSet, JSONObject json) {

    super(json);

    this.cellSet = cellSet;
    this.columnPositions = cellSet.getAxes().get(Axis.COLUMNS.axisOrdinal()).getPositions();

    if (cellSet.getAxes().size() > 1) {
      rowPositions = cellSet.getAxes().get(Axis.ROWS.axisOrdinal()).getPositions();
      axisCount = 2;
    }
  }

  @Override
  public Cell getCell(int columnPosition) {

    final List<Integer> coords = new ArrayList<Integer>();
    coords.add(Integer.valueOf(columnPosition));
    return cellSet.getCell(coords);
  }

  @Override
  public Cell getCell(int columnPosition, int rowPosition) {

    // Coordinate order is column then row, matching the ordinals of olap4j's COLUMNS and ROWS
    // axes.
    final List<Integer> coords = new ArrayList<Integer>();
    coords.add(Integer.valueOf(columnPosition));
    coords.add(Integer.valueOf(rowPosition));
    return cellSet.getCell(coords);
  }

  @Override
  public List<Position> getColumnPositions() {
    return this.columnPositions;
  }

  @Override
  public List<Position> getRowPositions() {
    return this.rowPositions;
  }

  @Override
  public int getAxisCount() {
    return this.axisCount;
  }


}
