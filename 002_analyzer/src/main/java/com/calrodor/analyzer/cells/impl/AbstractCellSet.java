/*
 * Prints any CellSet as plain text using only the interface's position, cell and axis-count
 * accessors. print writes the column axis positions, then the row axis positions when there is
 * more than one axis, then the cell values. Each position is printed on its own line as a
 * brace-wrapped, comma-separated list of member unique names. Cells are printed one row per line:
 * two-axis sets are addressed by (column, row), and any other set is shown as a single row
 * labelled 0.
 */
package com.calrodor.analyzer.cells.impl;

import com.calrodor.analyzer.cells.CellSet;

import java.io.PrintWriter;
import java.util.List;

import mondrian.olap.Member;
import mondrian.olap.Position;

public abstract class AbstractCellSet implements CellSet {
    
  /**
   * @param pw  A PrintWriter Object into which the CellSet data will be written.
   */
  @SuppressWarnings("unchecked")
  public void print(final PrintWriter pw) {
    pw.println("Column Axis:");
    printPositions(pw, getColumnPositions());
    // Row positions are listed only when there is more than one axis, so a one-axis set such as
    // EmptyCellSet, whose row positions are null, is never iterated here.
    if(getAxisCount() > 1) {
      pw.println("Row Axis:");
      printPositions(pw, getRowPositions());
    }
    printCells(pw);    
  }

  private void printCells(final PrintWriter pw) {
    @SuppressWarnings("unchecked")
    final
    List<Position> columnPositions = getColumnPositions();
    @SuppressWarnings("unchecked")
    final
    List<Position> rowPositions = getRowPositions();
    // Only an axis count of exactly 2 selects the grid; any other count takes the single-row
    // branch, which uses the one-coordinate getCell. For example, 3 rows and 2 columns print "Row
    // # 0: a, b" through "Row # 2: e, f".
    if(getAxisCount() == 2) {
      for (int i = 0; i < rowPositions.size(); i++) {
        pw.print("Row # " + i + ": ");
        for (int j = 0; j < columnPositions.size(); j++) {
          if (j > 0) {
            pw.print(", ");
          }
          // The order is column j then row i, matching getCell(ordinal0 = column, ordinal1 = row).
          printCell(pw, j, i);
        }
        pw.println();
      }
    } else {
      pw.print("Row # 0: ");
      for(int j = 0; j < columnPositions.size(); j++) {
        if (j > 0) {
          pw.print(", ");
        }
        printCell(pw, j);
      }
      pw.println();
    }
  }
  
  @SuppressWarnings("unchecked")
  private void printPositions(final PrintWriter pw, final List<Position> positions) {
    for (final Position position : positions) {
      // The flag puts a separator before every member except the first, so a position holding
      // members a and b prints as {a, b}.
      boolean firstMember = true;
      pw.print("{");
      for (Member member : position) {
        if (!firstMember) {
          pw.print(", ");
        }
        pw.print(member.getUniqueName());
        firstMember = false;
      }
      pw.println("}");
    }
  }

  /**
   * Format a single cell of data to the PrintWriter provided.
   */
  private void printCell(final PrintWriter pw, final int iColumn, final int iRow) {
    pw.print(getCell(iColumn, iRow).getFormattedValue());
  }
  
  /**
   * Format a single cell of data to the PrintWriter provided.
   */
  private void printCell(final PrintWriter pw, final int iColumn) {
    pw.print(getCell(iColumn).getFormattedValue());
  }

}
