/*
 * Shares text printing and JSON access among grid implementations, and leaves positions, cells and
 * axis count to subclasses. print writes each column position as a brace-wrapped list of member
 * unique names, then the row positions when there is more than one axis, then one line of
 * formatted cell values per row. With one axis, a single "Row # 0" line holds every column cell,
 * fetched through the one-argument getCell. toJson returns the JSON object passed to the
 * constructor.
 */
package com.calrodor.analyzer.datagrid.impl;

import com.calrodor.analyzer.datagrid.DataGrid;

import java.io.PrintWriter;
import java.util.List;

import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

public abstract class AbstractDataGrid implements DataGrid {

  /**
   * Stored as passed in and returned as is by toJson; the constructor makes no copy.
   */
  JSONObject json;
  
  public AbstractDataGrid(JSONObject json) {
    this.json = json;
  }
  
  /* (non-Javadoc)
   * @see com.calrodor.analyzer.datagrid.DataGrid#print(java.io.PrintWriter)
   */
  @Override
  public void print(final PrintWriter writer) {
    writer.println("Column Axis:");
    printPositions(writer, getColumnPositions());

    if (getAxisCount() > 1) {
      writer.println("Row Axis:");
      printPositions(writer, getRowPositions());
    }

    printRows(writer);
  }

  /**
   * @param writer
   */
  private void printRows(final PrintWriter writer) {

    final List<Position> columns = getColumnPositions();
    final List<Position> rows = getRowPositions();

    // Only an axis count of exactly 2 takes the row-by-column path; any other count prints one
    // line from the column axis alone.
    if (getAxisCount() == 2) // Both Row and Column axis
    {
      for (int rowPosition = 0; rowPosition < rows.size(); rowPosition++) {
        writer.print("Row # " + rowPosition + ": ");

        for (int columnPosition = 0; columnPosition < columns.size(); columnPosition++) {
          // The separator goes before every cell except the first, so three cells print as "a, b,
          // c" with no trailing comma.
          if (columnPosition > 0) {
            writer.print(", ");
          }
          printCell(writer, columnPosition, rowPosition);
        }
        writer.println();
      }
    } else // Only a column axis
    {
      writer.print("Row # 0: ");
      for (int columnPosition = 0; columnPosition < columns.size(); columnPosition++) 
      {
        if (columnPosition > 0) {
          writer.print(", ");
        }
        printCell(writer, columnPosition);
      }
      writer.println();
    }
  }

  /**
   * @param writer
   * @param positions
   */
  private void printPositions(final PrintWriter writer, final List<Position> positions) {

    for (Position position : positions) {
      boolean firstMember = true;
      writer.print("{");

      for (Member member : position.getMembers()) {

        if (!firstMember) {
          writer.print(", ");
        }

        writer.print(member.getUniqueName());
        firstMember = false;
      }

      writer.println("}");
    }
  }

  private void printCell(final PrintWriter writer, int columnPosition, int rowPosition) {

    final Cell cell = getCell(columnPosition, rowPosition);
    writer.print(cell.getFormattedValue());
  }

  private void printCell(final PrintWriter writer, int columnPosition) {

    final Cell cell = getCell(columnPosition);
    writer.print(cell.getFormattedValue());
  }

  @Override
  public JSONObject toJson() {
    return json;
  }
  
}
