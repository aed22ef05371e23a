/*
 * Holds a finished query's cell set together with its report spec and context, plus axis data set
 * later by its producer: axis layouts, per-row and per-column CellContext arrays, member summaries
 * and counts. Grid lookups translate display row and column indexes into cell set coordinates
 * through each CellContext's cell index. The constructor derives the axis depths and a no-measures
 * flag; everything else arrives through setters, so accessors that read rowAxes, columnAxes or
 * measuresByName need those set first.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.cells.CellSet;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.UIAttributes;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mondrian.olap.Cell;
import mondrian.olap.Member;
import mondrian.olap.Position;

public class ReportResult {
  private AnalysisContext reportDefinition;
  private ReportRequest request;
  private ReportDefinition reportSpec;
  private AxisLayout rowAxis;
  private AxisLayout columnAxis;
  private CellSet cellSet;
  private CellContext[] columnAxes;
  private CellContext[] rowAxes;
  private List<Position> columnPositions;
  private List<Position> rowPositions;
  private int rowDepth = 0;
  private int columnDepth = 0;
  private int dataRowCount = 0;
  private int rowCount = 0;
  private List<LevelSortInfo> columnMemberList;
  private List<LevelSortInfo> rowMemberList;
  private Map<String, Measure> measuresByName;
  /**
   * True when the spec has no visible measures; set once in the constructor.
   */
  private boolean hasNoFilters = false;
  private List<UIAttributes> uiAttributes;
  
  
  public ReportResult(AnalysisContext definition, ReportDefinition spec, CellSet set) {
    reportDefinition = definition;
    reportSpec = spec;
    cellSet = set;

    rowPositions = cellSet.getColumnPositions();
    if (rowPositions.size() > 0) {
      // The hierarchies are the same across all the members.  Just grab out the first member instead of looking for the max.
      rowDepth = rowPositions.get(0).size();
    }
    // With a single axis, columnPositions stays null and columnDepth stays 0.
    if (cellSet.getAxisCount() > 1) {
      columnPositions = cellSet.getRowPositions();
    }

    if (columnPositions != null && columnPositions.size() > 0) {
      // The hierarchies are the same across all the members.  Just grab out the first member instead of looking for the max.
      columnDepth = columnPositions.get(0).size();
    }
    
    // A null spec leaves hasNoFilters false and uiAttributes null.
    if ((spec != null) && spec.getVisibleMeasures().size() == 0) {
      hasNoFilters = true;
    }
    
    if (reportSpec != null) {
      uiAttributes = reportSpec.getUiAttributes();
    }

  }

  public void setMeasures(Map<String, Measure> m) {
    measuresByName = m;
  }
 
  /**
   * Requires setMeasures to have been called first.
   */
  public Measure getMeasure(String name) {
    return measuresByName.get(name);
  }

  public AxisLayout getColumnAxis() {
    return columnAxis;
  }
  public void setColumnAxis(AxisLayout columnAxis) {
    this.columnAxis = columnAxis;
  }
  public CellContext[] getRowAxes() {
    return rowAxes;
  }
  public void setRowAxes(CellContext[] rowAxes2) {
    this.rowAxes = rowAxes2;
  }
  public AxisLayout getRowAxis() {
    return rowAxis;
  }
  public void setRowAxis(AxisLayout rowAxis) {
    this.rowAxis = rowAxis;
  }
  public CellContext[] getColumnAxes() {
    return columnAxes;
  }
  public void setColumnAxes(CellContext[] columnAxes2) {
    this.columnAxes = columnAxes2;
  }

  public Cell getCell(int idx) {
    return cellSet.getCell(idx);
  }

  /**
   * Maps a display row and column to the cell set's two-dimensional coordinates through each
   * CellContext's cell index, so both axis arrays must be set.
   */
  public Cell getCellAt(int rowIndex, int colIndex) {
    int ri = rowAxes[rowIndex].getCellIndex();
    int ci = columnAxes[colIndex].getCellIndex();
    return getCellByIndex(ri, ci);
  }

  /**
   * Single-axis lookup that uses only the row context's cell index as a flat cell index.
   */
  public Cell getRowCell(int rowIndex) {
    int idx = rowAxes[rowIndex].getCellIndex();
    return getCell(idx);
  }

  public Cell getCellByIndex(int ri, int ci) {
    return cellSet.getCell(ri,ci);
  }

  public String getValue(int rowIndex) {
    int idx = rowAxes[rowIndex].getCellIndex();
    return getCell(idx).getFormattedValue();
  }

  public String getFormattedCell(int rowIndex, int colIndex) {
    Cell  cell = getCellAt(rowIndex, colIndex);
    return cell.getFormattedValue();
  }

  public int getAxisCount() {
    return cellSet.getAxisCount();
  }

  public List<Position> getRowPositions() {
    return rowPositions;
  }

  public List<Position> getColumnPositions() {
    return columnPositions;
  }

  public List<LevelSortInfo> getRowMemberList() {
    return rowMemberList;
  }

  /**
   * rowAxes must be set first. With assertions on, the summary must have one entry per member slot
   * of the first row context.
   */
  public void setRowMembers(List<LevelSortInfo> summary) {
    if (rowAxes.length > 0) {
      assert(rowAxes[0].getMembers().length == summary.size());
    }

    rowMemberList = summary;
  }

  public List<LevelSortInfo> getColumnMemberList() {
    return columnMemberList;
  }

  public void setColumnMembers(List<LevelSortInfo> columnMemberList) {
    if (columnAxes.length > 0) {
      assert(columnAxes[0].getMembers().length == columnMemberList.size());
    }
    this.columnMemberList = columnMemberList;
  }

  public ReportDefinition getReportSpec() {
    return reportSpec;
  }

  public CellSet getCellSet() {
    return cellSet;
  }

  /**
   * Requires a non-null spec. EXECUTE_MDX results never count as empty, and a spec with no
   * attributes and no visible measures always does. With row attributes, emptiness follows
   * rowCount; otherwise it follows dataRowCount. Example: no row attributes, one column attribute
   * and dataRowCount 0 give true.
   */
  public boolean isEmptyResult() {
    if (reportSpec.getExecutionMode() == ReportOperation.EXECUTE_MDX) {
      return false;
    } 
    if (reportSpec.getColumnAttributes().size() == 0 && reportSpec.getRowAttributes().size() == 0 && reportSpec.getVisibleMeasures().size() == 0) {
      return true; 
    }
    if (reportSpec.getRowAttributes().size() > 0) {
      if (rowCount == 0) {
        return true;
      }
    } else if (dataRowCount == 0) {
      return true;
    }
    return false;
  }

  public int getRowDepth() {
    return rowDepth;
  }

  public int getColumnDepth() {
    return columnDepth;
  }

  public int getDataRowCount() {
    return dataRowCount;
  }

  public void setDataRowCount(int dataRowCount) {
    this.dataRowCount = dataRowCount;
  }

  /**
   * Reports 0 whenever isEmptyResult holds, even if a nonzero rowCount was set.
   */
  public int getRowCount() {
    if (isEmptyResult()) {
      return 0;
    } else {
      return rowCount;
    }
  }

  public void setRowCount(int rowCount) {
    this.rowCount = rowCount;
  }

  public void print(PrintWriter pw) {
    cellSet.print(pw);
  }

  /**
   * Takes the first member of each position from getRowPositions; with assertions on, each
   * position must be non-empty.
   */
  public List<Member> getMembers() {
    List<Member> rowMembers = new ArrayList<Member>();
    List<Position> positions = getRowPositions();
    for(Position p : positions) {
      assert(p.size() > 0);
      rowMembers.add(p.get(0));
    }
    return rowMembers;
  }

  public boolean isNoFilters() {
    return hasNoFilters;
  }

  public ReportRequest getRequest() {
    return request;
  }

  public void setRequest(ReportRequest request) {
    this.request = request;
  }

  /**
   * The cell value is cast to Number, so a non-numeric value throws ClassCastException, while null
   * passes through.
   */
  public Number getNumericValue(int rowIndex, int colIndex) {
    int ri = rowAxes[rowIndex].getCellIndex();
    int ci = columnAxes[colIndex].getCellIndex();
    return (Number)getCellByIndex(ri, ci).getValue();
  }

  /**
   * One-axis variant that uses the row context's cell index as a flat index.
   */
  public Number getNumericCellValue(int rowIndex) {
    int ri = rowAxes[rowIndex].getCellIndex();
    return (Number)getCell(ri).getValue();
  }

  public List<UIAttributes> getUiAttributes() {
    return uiAttributes;
  }

  public void setUiAttributes(List<UIAttributes> uiAttributes) {
    this.uiAttributes = uiAttributes;
  }

  /**
   * Returns the AnalysisContext given to the constructor as definition.
   */
  public AnalysisContext getReportDefinition() {
    return reportDefinition;
  }

}
