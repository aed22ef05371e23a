/*
 * Renders a report result as comma-separated text, and writes every field through writeQuoted.
 * With two axes, the row-axis positions become the CSV columns, and each column-axis position
 * becomes one CSV line of member labels, member property values and cell values. With one axis, a
 * header line of position labels is followed by a single line of cells. Null positions are
 * skipped, and positions whose hasPredicate() is true are skipped unless includeEmpty is set;
 * header and data use the same test, so their columns line up.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.IOException;
import java.io.Writer;

import mondrian.olap.Member;
import mondrian.olap.Property;
import mondrian.olap.Util;

public class CsvReportWriter extends AbstractChartRenderer {
    
    /**
     * When false, which is the default, positions with a predicate are left out of both the header
     * and the data lines.
     */
    boolean includeEmpty;
    /**
     * Passed unchanged to getCellContent for every cell, where it decides how the cell text is
     * ordered.
     */
    boolean measuresFirst;

    public CsvReportWriter(ReportResult result, AnalysisAreaManager manager) {
        super(result, manager);
    }
    
    private void writeCell(Writer w, CellContext cx1, CellContext cx2) throws IOException {
        
        writeQuoted(w, getCellContent(cx1, cx2, measuresFirst));
    }
      
    
    /**
     * Used only for empty results. It writes the column-level names, then the labels of the
     * visible measures, as one line.
     */
    private void writeHeader(Writer w, ReportDefinition reportDef) throws IOException {
        
        if (result.getAxisCount() > 1) {
            int colMemCount = result.getColumnMemberList().size();
            for (int i=0; i<colMemCount; i++) {
                if (i != 0) {
                    w.append(",");
                }
                String name = result.getColumnMemberList().get(i).getName();
                String header = getHeaderLabel(name, false);
                writeQuoted(w, header); 
            }
        }
        boolean first = true;
        
        for (Measure measure : reportDef.getVisibleMeasures()) {
            // With two axes the column-level names already start the line, so even the first
            // measure needs a leading comma. With one axis the first measure has none.
            if (!first || result.getAxisCount() > 1) {
                w.append(",");
            }
            w.append(getMeasureLabel(measure));
            first=false;
        }
        w.append(Util.nl);
    }

    public void render(Writer w) {
        writeBody(w);
        // finish runs only when writeBody returns normally; an exception thrown from writeBody
        // skips it.
        finish();
    }   
    
    public void writeBody(Writer w) {
        
        try {      
            
            if (result.isEmptyResult()) {
                writeHeader(w, reportDefinition);
                return;
            }
                        
            CellContext[] posAxes = result.getRowAxes();
                        
            CellContext[] colAxes = null;
            // colAxes stays null for a single-axis result and is read only in the two-axis branch
            // below.
            if (result.getAxisCount() == 2) {
                colAxes = result.getColumnAxes();
            }
            
            int rowMemCount = countRowMembers();
            
            int colMemCount = countColumnMembers();
            
            //build column names
            
            if (result.getAxisCount() > 1) {
                for (int i=0; i<colMemCount; i++) {
                    if (i != 0) {
                        w.append(",");
                    }
                    LevelSortInfo info = result.getColumnMemberList().get(i);
                    String header = getHeaderLabel(info.getName(), false);
                    writeQuoted(w, header); 
                    
                    // Each level's properties get their own header after the level name. This
                    // matches the property values written for each column member further down.
                    for (Property prop : getProperties(info)) {
                        w.append(",");
                        writeQuoted(w, prop.getCaption());
                    }
                }
            }
                
            //writer header names
            
            
            for (int i=0; i<posAxes.length && !isCancelled(); i++) {
                CellContext posAxis = posAxes[i];
                if (posAxis != null && (!posAxis.hasPredicate() || includeEmpty)) {
                    // With two axes the column-level headers come first, so every position needs a
                    // leading comma; with one axis the first position has none.
                    if ((i != 0) || result.getAxisCount() > 1) {
                        w.append(",");
                    }
                    
                    // All row members of one position are folded into one quoted header, joined
                    // with "~", and each member is followed by its property captions. For example,
                    // two members East and 2020 with no properties give "East~2020".
                    StringBuffer rcx = new StringBuffer();
                    for (int j=0; j<rowMemCount; j++) {
                        if (j != 0) {
                            rcx.append("~");
                        }
                        rcx.append(getMemberLabel(posAxis,j, result.getRowMemberList()));
                        for (Property prop : getProperties(result.getRowMemberList().get(j))) {
                            rcx.append("~");
                            rcx.append(prop.getCaption());
                        }
                    }
                    writeQuoted(w, rcx.toString());
                }
            }
            
            w.append(Util.nl);
            
            if (result.getAxisCount() > 1) {
                for (int i=0; i<colAxes.length; i++) {
                    CellContext cxCol = colAxes[i];
                    if (cxCol != null && (!cxCol.hasPredicate() || includeEmpty)) {
                        for (int m=0; m<colMemCount; m++) {
                            if (m != 0) {
                                w.append(",");
                            }
                            // For a column position with a predicate, only the first member's
                            // label is written and the later member fields are blank. For example,
                            // with two column levels the line starts "Label","".
                            if (m != 0 && cxCol.hasPredicate()) {
                                writeQuoted(w,"");
                            }
                            else {
                                writeQuoted(w, getMemberLabel(cxCol, m, result.getColumnMemberList()));
                            }
                            LevelSortInfo colInfo = result.getColumnMemberList().get(m);
                            Member member = cxCol.getMembers()[m];
                            for (Property prop : getProperties(colInfo)) {
                                w.append(",");
                                // A position may have no member for this level. Its property
                                // fields are then written blank, so the field count stays the same
                                // on every line.
                                if (member == null) {
                                    writeQuoted(w,"");
                                    continue;
                                }
                                writeQuoted(w,member.getPropertyFormattedValue(prop.getName()));
                            }
                        }
                        
                        // Cells are written in the same order and with the same filter as the
                        // header positions above, so each value lands under its header.
                        for (int j=0; j<posAxes.length && !isCancelled(); j++) {
                            CellContext posAxis = posAxes[j];
                            if (posAxis != null && (!posAxis.hasPredicate() || includeEmpty)) {
                                w.append(",");
                                writeCell(w, posAxis, cxCol);
                            }
                        }
                        w.append(Util.nl);
                    }
                }
            }
            else {
                // With one axis, all cells go on a single line. Nothing is written there when
                // isNoFilters() is true.
                for (int i=0; i<posAxes.length && !isCancelled() && !result.isNoFilters(); i++) {
                    CellContext posAxis = posAxes[i];
                    if (posAxis != null && (!posAxis.hasPredicate() || includeEmpty)) {
                        if (i != 0) {
                            w.append(",");
                        }
                        writeCell(w, posAxis, null);
                    }
                }
            }
            
        }
        catch (Throwable t) {
            // rethrow throws t itself, so an IOException from the writer reaches the caller
            // unwrapped even though writeBody declares no checked exceptions.
            throw rethrow(t);
        }
    }
    
    /**
     * Doubles any embedded double quote and wraps the value in quotes, so a"b is written as
     * "a""b". The value must not be null.
     */
    private void writeQuoted(Writer w, String value) throws IOException {
        value = value.replace("\"","\"\"");
        w.append("\"");
        w.append(value);
        w.append("\"");
    }
    
    public void setIncludeEmpty(boolean b) {
        this.includeEmpty = b;
    }
    
    public void setMeasuresFirst(boolean b) {
        this.measuresFirst = b;
    }
    
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
