/*
 * Defines a view of an OLAP result. It gives column and row positions, cell lookup by one or two
 * coordinates, the axis count, plain-text printing and a JSON form.
 */
package com.calrodor.analyzer.datagrid;

import java.io.PrintWriter;
import java.util.List;

import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.Position;

public interface DataGrid {
 
  public abstract List<Position> getColumnPositions();
  
  public abstract List<Position> getRowPositions();
    
  public abstract Cell getCell(int columnPosition, int rowPosition);

  public abstract Cell getCell(int columnPosition);

  public abstract int getAxisCount();

  public abstract void print(PrintWriter writer);

  public abstract JSONObject toJson();
  
}
