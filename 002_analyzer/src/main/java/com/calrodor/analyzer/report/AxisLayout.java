/*
 * Builds the ordered list of dimensions and levels shown on one report axis from the report
 * definition's row or column attributes. The constructor does all the work: init picks the axis
 * attributes, and addLevel groups each attribute's formula under a dimension keyed by its first
 * segment, numbering dimensions in first-seen order. The column axis always ends with the measures
 * level. Lookup maps by dimension name and level name are filled at the same time, so callers can
 * find a level or a dimension's position afterwards. A level's visible flag carries whether its
 * subtotal is shown.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.report.mdx.MdxBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Cube;
import mondrian.olap.Level;

public class AxisLayout {

    private ReportDefinition reportDefinition;
    private AnalysisAreaManager analysisAreaManager;
    private Cube cube;
    private AxisType axis;
    private List<Hierarchy2> dimensions = new ArrayList<Hierarchy2>();
    /**
     * Maps a dimension name to its position in dimensions; a name gets its index when it first
     * appears, because the current list size is the next free slot.
     */
    private Map<String, Integer> dimensionIndexes = new HashMap<String, Integer>();
    private Map<String, Hierarchy2> dimensionsByName = new HashMap<String, Hierarchy2>();
    private Map<String, LevelSortInfo> levelsByName = new HashMap<String, LevelSortInfo>();
    private List<LevelSortInfo> levels = new ArrayList<LevelSortInfo>();

    public AxisLayout(AxisType axis, ReportDefinition reportDefinition, AnalysisAreaManager analysisAreaManager, Cube cube) {
        this.reportDefinition = reportDefinition;
        this.analysisAreaManager = analysisAreaManager;
        this.axis = axis;
        this.cube = cube;
        init();
    }

    /**
     * Returns the live list, not a copy, so callers can change the axis levels in place, unlike
     * getDimensions.
     */
    public List<LevelSortInfo> getLevels() {
        return levels;
    }

    public List<Hierarchy2> getDimensions() {
        return Collections.unmodifiableList(dimensions);
    }

    /**
     * Collects levels dimension by dimension, in the order dimensions were first seen, and skips
     * the measures dimension.
     */
    public List<LevelSortInfo> getNonMeasureLevels() {
        List<LevelSortInfo> dataLevels = new ArrayList<LevelSortInfo>();
        for (Hierarchy2 dimension : dimensions) {
            if (dimension.isMeasures()) {
                continue;
            }
            for (LevelSortInfo member : dimension.getMembers()) {
                dataLevels.add(member);
            }
        }
        return dataLevels;
    }

    public boolean hasMeasures() {
        boolean hasMeasures = false;
        for (Hierarchy2 hier : dimensions) {
            if (hier.isMeasures()) {
                hasMeasures = true;
                break;
            }
        }
        return hasMeasures;
    }

    public Integer getDimensionIndex(String dimensionUniqueName) {
        return dimensionIndexes.get(dimensionUniqueName);
    }

    public LevelSortInfo getLevelByName(String levelUniqueName) {
        return levelsByName.get(levelUniqueName);
    }


    private void init() {
        List<Attribute> axisAttributes = null;
        // Any axis value other than ROW is treated as the column axis here.
        if (axis == AxisType.ROW) {
            axisAttributes = reportDefinition.getRowAttributes();
        } else {
            axisAttributes = reportDefinition.getColumnAttributes();
        }

        for (Attribute attribute : axisAttributes) {
            addLevel(attribute.getFormula(), attribute.getSortOrderEnum(), shouldShowSubtotal(attribute));
        }

        // Measures are placed on the column axis only, after all attributes, sorted ascending and
        // with no subtotal.
        if (axis == AxisType.COLUMN) {
            addLevel(analysisAreaManager.getHierarchyLevel(cube, "[Measures].[MeasuresLevel]").getUniqueName(), SortOrderEnum.ASC, false);
        }
        
        //Turn off totals for the last thing on the axis
        if(dimensions.size() > 0)
        	dimensions.get(dimensions.size()-1).getLastMember().setVisible(false);
    }

    public AxisType getAxis() {
        return axis;
    }

    /**
     * Example: the attributes [Time].[Year], [Time].[Month] and [Product].[Line] give dimension
     * [Time] index 0 holding two levels and [Product] index 1 holding one, with all three levels
     * in levels in that order.
     */
    private void addLevel(String formula, SortOrderEnum sortOrder, boolean showSubtotal) {
        String dimensionName = MdxBuilder.getFirstSegment(formula);
        Hierarchy2 dimension = dimensionsByName.get(dimensionName);
        if (dimension == null) {
            dimension = new Hierarchy2(dimensionName);
            dimensionIndexes.put(dimensionName, dimensions.size());
            dimensions.add(dimension);
            dimensionsByName.put(dimensionName, dimension);
        }
        LevelSortInfo level = new LevelSortInfo(formula, dimension, getHierarchyLevel(formula));
        level.setSortOrderEnum(sortOrder);
        levels.add(level);
        // If two levels share a name, the later one replaces the earlier in this map, while both
        // stay in levels and in their dimension.
        levelsByName.put(level.getName(), level);
        dimension.addMember(level);
        // The visible flag is set last and holds the subtotal choice worked out by
        // shouldShowSubtotal.
        level.setVisible(showSubtotal);
    }

    private Level getHierarchyLevel(String levelName) {
        return analysisAreaManager.getHierarchyLevel(cube, levelName);
    }
    
    /**
     * This determines if the whole group subtotal should be shown if necessary.
     */
    private boolean shouldShowSubtotal(final Attribute attribute){
    	boolean result = attribute.isShowSubtotal();
    	// The attribute's own setting is overridden to false when subtotals are off for the whole
    	// report or when the report is an HTML chart.
    	if(!reportDefinition.isShowSubTotals() || (reportDefinition.getFormatType() == ReportFormatType.HTML && reportDefinition.getReportTypeEnum() == ReportTypeEnum.CHART))
    		result = false;
    	return result;
    }

}
