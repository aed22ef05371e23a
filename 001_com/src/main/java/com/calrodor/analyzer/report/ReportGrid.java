/*
 * Wraps a query result grid for report rendering. The constructor caches the column and row
 * positions and the member count of each axis's first position. Callers later attach mapping
 * arrays, layouts, headers, measures and counts through setters. The rows and columns arrays turn
 * report row and column numbers into axis indexes, so getCell(row, column), getNumber and
 * getFormattedValue work only after setRows and setColumns. The caller-set rowCount and
 * columnCount, together with the request's attribute lists, decide isEmptyResult and so
 * getEffectiveRowCount.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.datagrid.DataGrid;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.schema.report.Measure;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

public class ReportGrid implements Serializable {
    private static final long serialVersionUID = 3934793251593257692L;

    private AnalysisContext context;
    private ReportRequest settings;
    private ReportDefinition request;

    private ReportAxisLayout columnIndex;
    private ReportAxisLayout rowIndex;

    /**
     * Every cell read in this class delegates to this grid.
     */
    private DataGrid cellSet;
    /**
     * Indexed by report column or row number; each entry's axis index locates the matching cell in
     * cellSet.
     */
    private QueryResultInfo[] columns;
    private QueryResultInfo[] rows;
    private List<Position> rowPositions;
    private List<Position> columnPositions;

    /**
     * Taken from the first position only, so these stay 0 when that axis has no positions.
     */
    private int columnMemberCount = 0;
    private int rowMemberCount = 0;
    /**
     * Set by callers rather than derived from cellSet; isEmptyResult and getEffectiveRowCount read
     * them.
     */
    private int columnCount = 0;
    private int rowCount = 0;

    private List<ReportLevel> rowHeaders;
    private List<ReportLevel> columnHeaders;

    private Map<String, Measure> measures;

    /**
     * Flag set only in the constructor and returned by isEmpty; isEmptyResult does not read it and
     * works from counts and cell values instead.
     */
    private boolean empty = false;


    /**
     * Row positions stay null when the result has a single axis, and rowMemberCount then stays 0.
     * A request with no measures marks the grid empty; a null request never does.
     */
    public ReportGrid(AnalysisContext context, ReportDefinition request, DataGrid cellSet) {
        this.context = context;
        this.request = request;
        this.cellSet = cellSet;

        columnPositions = cellSet.getColumnPositions();
        if (columnPositions.size() > 0) {
            columnMemberCount = columnPositions.get(0).getMembers().size();
        }
        if (cellSet.getAxisCount() > 1) {
            rowPositions = cellSet.getRowPositions();
        }
        if (rowPositions != null && rowPositions.size() > 0) {
            rowMemberCount = rowPositions.get(0).getMembers().size();
        }

        if (request != null) {
            if (request.getMeasures().size() == 0) {
                empty = true;
            }
        }
    }

    public void setMeasures(Map<String, Measure> measures) {
        this.measures = measures;
    }

    /**
     * Requires setMeasures first; a field name missing from the map yields null.
     */
    public Measure getMeasure(String fieldName) {
        return measures.get(fieldName);
    }

    public ReportAxisLayout getRowIndex() {
        return rowIndex;
    }


    public void setRowIndex(ReportAxisLayout rowIndex) {
        this.rowIndex = rowIndex;
    }


    public QueryResultInfo[] getRows() {
        return rows;
    }

    public void setRows(QueryResultInfo[] rows) {
        this.rows = rows;
    }

    public ReportAxisLayout getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(ReportAxisLayout columnIndex) {
        this.columnIndex = columnIndex;
    }


    public QueryResultInfo[] getColumns() {
        return columns;
    }

    public void setColumns(QueryResultInfo[] columns) {
        this.columns = columns;
    }

    public Cell getCell(int x) {
        return cellSet.getCell(x);
    }

    /**
     * Converts report coordinates to axis indexes, e.g. report row 2 whose entry has axis index 5
     * and report column 0 with axis index 3 read cellSet cell (5, 3).
     */
    public Cell getCell(int rowIndex, int columnIndex) {
        return getAxisCell(getRows()[rowIndex].getAxisIndex(), getColumns()[columnIndex].getAxisIndex());
    }

    /**
     * Passes the row entry's axis index to cellSet as a single ordinal.
     */
    public Cell getRowCell(int x) {
        return getCell(getRows()[x].getAxisIndex());
    }

    public Cell getAxisCell(int rowAxisIndex, int columnAxisIndex) {
        return cellSet.getCell(rowAxisIndex, columnAxisIndex);
    }

    public String getFormattedRowValue(int x) {
        return getRowCell(x).getFormattedValue();
    }

    public String getFormattedValue(int rowIndex, int columnIndex) {
        return getCell(rowIndex, columnIndex).getFormattedValue();
    }

    public int getAxisCount() {
        return cellSet.getAxisCount();
    }

    public List<Position> getColumnPositions() {
        return columnPositions;
    }

    public List<Position> getRowPositions() {
        return rowPositions;
    }

    public List<ReportLevel> getColumnHeaders() {
        return columnHeaders;
    }

    /**
     * Requires setRows first; with assertions enabled, the first row's member count must equal the
     * number of column headers.
     */
    public void setColumnHeaders(List<ReportLevel> columnHeaders) {
        if (rows.length > 0) {
            assert (rows[0].getMembers().length == columnHeaders.size());
        }
        this.columnHeaders = columnHeaders;
    }

    public List<ReportLevel> getRowHeaders() {
        return rowHeaders;
    }

    /**
     * Requires setColumns first; with assertions enabled, the first column's member count must
     * equal the number of row headers.
     */
    public void setRowHeaders(List<ReportLevel> rowHeaders) {
        if (columns.length > 0) {
            assert (columns[0].getMembers().length == rowHeaders.size());
        }
        this.rowHeaders = rowHeaders;
    }

    public ReportDefinition getRequest() {
        return request;
    }

    public DataGrid getCellSet() {
        return cellSet;
    }

    /**
     * Requires a non-null request. Example: no row attributes, two column attributes and
     * columnCount 2 gives true only when the cells for indexes 0 and 1 both hold null values.
     */
    public boolean isEmptyResult() {
        if (this.request.getExecutionMode() == ReportDefinition.ExecutionMode.EXECUTE_MDX) {
            return false;
        }
        // A request selecting no measures and no attributes counts as empty.
        if (this.request.getMeasures().size() == 0  && this.request.getRowAttributeList().size() == 0 && this.request.getColumnAttributeList().size() == 0) {
            return true;
        }
        // With row attributes, the result depends only on the caller-set rowCount.
        if (request.getRowAttributeList().size() >0 ) {
            return rowCount == 0;
        } else if (columnCount == request.getColumnAttributeList().size()) {
            for (int x = 0; x < columnCount; x++) {
                if (hasValueAt(x)) {
                    return false;
                }
            }
            return true;
        }
        // Reached when columnCount differs from the number of column attributes.
        return columnCount == 0;
    }

    public int getColumnMemberCount() {
        return columnMemberCount;
    }


    public int getRowMemberCount() {
        return rowMemberCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Returns 0 whenever isEmptyResult holds, so this also needs a non-null request.
     */
    public int getEffectiveRowCount()
    {
        if(this.isEmptyResult())
        {
            return 0;
        }
        else
        {
            return rowCount;
        }
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void printCellSet(PrintWriter pw) {
        cellSet.print(pw);
    }

    /**
     * With assertions disabled, an empty position makes get(0) throw IndexOutOfBoundsException
     * instead of failing the assert.
     */
    public List<Member> getColumnMembers()
    {
       List<Member> list = new ArrayList<Member>();

       for(Position col : this.getColumnPositions())
       {
           assert(col.getMembers().size() > 0);
           list.add(col.getMembers().get(0)); // Only the first member of each position
       }
       return list;
    }

    /**
     * Searches the row layout first, then the column layout. A hit in the row layout reads that
     * slot from every column position. A hit in the column layout reads it from every row
     * position. No hit returns an empty list. rowIndex must be set, and columnIndex too when the
     * name is not in the row layout.
     */
    public List<Member> getMembersNamed(String uniqueName)
    {
        List<Member> list = new ArrayList<Member>();

        Integer rowPos = getRowIndex().getGroupIndex(uniqueName);
        if(rowPos != null)
        {
            for(Position col : this.getColumnPositions())
            {
                list.add(col.getMembers().get(rowPos));
            }
            return list;
        }

        Integer colPos = getColumnIndex().getGroupIndex(uniqueName);
        if(colPos != null)
        {
            for(Position row : this.getRowPositions())
            {
                list.add(row.getMembers().get(colPos));
            }
            return list;
        }

        return list;

    }

    public boolean isEmpty() {
        return empty;
    }

    public ReportRequest getSettings() {
        return settings;
    }

    public void setSettings(ReportRequest settings) {
        this.settings = settings;
    }

    /**
     * Casts the raw cell value, so a null value gives null and a non-numeric value throws
     * ClassCastException.
     */
    public Number getNumber(int i, int j) {
        return (Number)getAxisCell(getRows()[i].getAxisIndex(), getColumns()[j].getAxisIndex()).getValue();
    }

    /**
     * A null value is treated as no data at that index.
     */
    private boolean hasValueAt(int x) {
        return getRowCell(x).getValue() != null;
    }


    public AnalysisContext getContext() {
        return context;
    }
}
