package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AxisType2;
import com.calrodor.analyzer.report.CalculatedMember;
import com.calrodor.analyzer.report.FilterMode;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportDimensions;
import com.calrodor.analyzer.report.ReportException2;
import com.calrodor.analyzer.report.ReportFilterContext;
import com.calrodor.analyzer.report.ReportOperation;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.schema.report.TrendDirectionEnum;
import com.calrodor.analyzer.schema.report.TrendFacet;
import com.calrodor.analyzer.schema.report.TrendTypeEnum;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.CubeUtil;
import com.calrodor.analyzer.util.ReportHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

import mondrian.olap.Cube;
import mondrian.olap.Level;
import mondrian.olap.Member;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MdxQueryBuilder {
    protected final Log log = LogFactory.getLog(this.getClass());

    /**
     * Each line break is followed by a space, so the generated MDX lines after the first are
     * indented by one space.
     */
    public static final String NEWLINE = System.getProperty("line.separator") + " ";

    ReportDefinition report;
    ReportContext context;
    ReportService dataService;
    ReportRequest reportInfo;
    AnalysisAreaManager areaManager;

    boolean nonEmptyFlag;
    boolean nonEmptyNeeded;

    public MdxQueryBuilder(ReportService dataService, AnalysisAreaManager areaManager, ReportRequest reportInfo,  
        ReportDefinition report, ReportContext reportContext) {
        this.reportInfo = reportInfo;
        this.report = report;
        this.context = reportContext;
        this.dataService = dataService;
        this.areaManager = areaManager;
        this.nonEmptyFlag = true;
        this.nonEmptyNeeded = false;
    }

    private boolean hasDimensions(ReportDimensions axis) {
        if (axis != null && !axis.getDimensions().isEmpty()) {
            return true;
        }
        return false;
    }

    public void addAxisSets() {
        ReportDimensions columnAxis = context.getColumnAxis();
        ReportDimensions rowAxis = context.getRowAxis();
        ReportDimensions slicerAxis = context.getSlicerAxis();

        // The default axis is registered first. The slicer always comes last, so registration
        // order follows the default axis.
        if (context.getDefaultAxis() == AxisType2.ROW) {
            addAxisSet(rowAxis);
            addAxisSet(columnAxis);
        } else {
            addAxisSet(columnAxis);
            addAxisSet(rowAxis);
        }
        addAxisSet(slicerAxis);
    }

    /**
     * Build the set for an axis.   
     * 
     * This method builds a named set for the leaf levels of an axis.  The name of the set
     * is registered with the report context.
     * 
     * @param axis     For example, the row axis
     */
    private void addAxisSet(ReportDimensions axis) {
        if (!hasDimensions(axis)) {
            return;
        }

        AxisType2 axisType = axis.getContext();
        ExpressionBuilder cjSet = new CrossJoinGenerator(context, axis, dataService, areaManager, reportInfo, report);

        // The cross join's set name is registered for the axis, and registration order follows the
        // call order.
        context.addAxisName(cjSet.toMdx(), axisType);
    }
    
    /**
     * Add total members to the report set
     * 
     */
    public void addTotals() {
        ReportDimensions columnAxis = context.getColumnAxis();
        ReportDimensions rowAxis = context.getRowAxis();
        addTotalsForAxis(columnAxis);
        addTotalsForAxis(rowAxis);        
    }
    
    /**
     * For a given axis, add the total members to the report set
     * 
     * @param axis   The row or column axis for which totals should be added
     */
    private void addTotalsForAxis(ReportDimensions axis) {
        if (!hasDimensions(axis)) {
            return;
        }

        AxisType2 axisType = axis.getContext();
        assert (axisType != AxisType2.SLICER);

        // An axis holding only the measures hierarchy gets no total sets.
        if (axis.getDimensions().size() == 1 && axis.getDimensions().get(0).isMeasures()) {
           return;
        }

        EnumSet<AggregateType> aggs = report.getAllAggregations(); 

        // The column axis follows the row grand total flag, and the row axis follows the column
        // grand total flag.
        boolean addAll = false;
        if (axisType == AxisType2.COLUMN && context.isShowRowGrandTotal()) {
            addAll = true;
        }
        if (axisType == AxisType2.ROW && context.isShowColumnGrandTotal()) {
            addAll = true;
        }

        // Build the visible totals
        addAxisMembers(axis, aggs, addAll, false);

        // Non-visual totals add a second set of totals alongside the visual ones, so every set is
        // registered twice.
        if (report.isUseNonVisualTotals()) {
            addAxisMembers(axis,aggs, addAll, true);
        }

    }
    
    private void addAxisMembers(ReportDimensions axis, EnumSet<AggregateType> aggs, boolean addTotal, boolean isNonVisual) {
        AxisType2 axisType = axis.getContext();

        List<LevelInfo2> levels = new ArrayList<LevelInfo2>();
        // Non-selectable levels get no subtotal set.
        for (LevelInfo2 level : axis.getDisplayedAttributes()) {
            if (level.isSelectable()) {
                levels.add(level);
            }
        }

        // If a grand total will be displayed, then we need to include the 
        // total member in the set.  We use a null value to represent the
        // grand total.
        if (addTotal) {
            // A null entry stands for the grand total. RelativeSetFormula and
            // SortedCrossJoinFormula receive it as the level.
            levels.add(null);
        }

        // Add each aggregate type
        for (AggregateType aggType : aggs) {
            // Create a member set that includes grand total members and possibly subtotal members
            for (LevelInfo2 level : levels) {
                ExpressionBuilder setFormula;

                if (context.getFilterMode() == FilterMode.PUSH_DOWN && context.isAfterTrend(axis, level)) {
                    setFormula = new SortedCrossJoinFormula(context, axis, aggType, level, isNonVisual);
                } else {
                    setFormula = new RelativeSetFormula(context, axis, aggType, level, isNonVisual);
                }

                String name = setFormula.toMdx();
                context.addAxisName(name, axisType);
            }
        }
    }


    /**
     * Adds a grand total set for the current measure to the column axis.
     */
    public void addGrandTotalMeasure() {

        // In this case, we'll use the total columns feature and we don't need to
        // do anything special
        if (context.isShowRowGrandTotal() && (report.getAllAggregations().size() > 0)) {
            return;
        }

        ReportDimensions columnAxis = context.getColumnAxis();
        // The column axis must hold at least one hierarchy, since get(0) would throw on an empty
        // list.
        OlapHierarchy columnHierarchy = columnAxis.getDimensions().get(0);

        // Don't add the total if only the measures hierarchy is on the column axis
        if (columnAxis.getDimensions().size() == 1 && columnHierarchy.isMeasures()) {
            return;
        }

        String currentMeasure = context.getCurrentMeasureId();
        if (currentMeasure == null) {
            return;
        }

        List<AggregateType> measureAggs = ReportDefinition.getAggregations(context.getMeasures().get(currentMeasure));
        AggregateType agg;
        // A measure with no aggregations totals with AGG. With several, only the first is used.
        if (measureAggs.size() == 0) {
            agg = AggregateType.AGG;   // Default aggregate is AGG
        } else {
            agg = measureAggs.get(0);  // if there are multiple, just pick the first.
        }

        ExpressionBuilder setFormula;
        if (context.getFilterMode() == FilterMode.PUSH_DOWN && columnHierarchy.isVisible()
            && agg == AggregateType.AGG && context.isAfterTrend(columnAxis, null)) {
            setFormula = new SortedCrossJoinFormula(context, columnAxis, agg, null, false);
        } else {
            setFormula = new RelativeSetFormula(context, columnAxis, agg, null, false);
        }
        String name = setFormula.toMdx();

        context.addAxisName(name, AxisType2.COLUMN);
    }


    /**
     * Creates a cross join of the passed in expression and the set of all measure members. 
     * 
     * @param expression      The MDX expression (usually a set) to be cross joined with the measures
     *                        set.
     * 
     * @return  The measures set if the column axis has only one hierarchy.  Otherwise, a
     *          CrossJoin is returned.  
     */
    private String crossJoinMeasures(String expression) {
        OlapHierarchy measureHierarchy = context.getColumnAxis().getDimension("[Measures]");

        // Only the measures hierarchy is on the column axis
        if (context.getColumnAxis().getDimensionCount() == 1) {
            return MdxBuilder.buildBaseMembersSet(measureHierarchy);
        }

        StringBuffer buf = new StringBuffer();
        buf.append("CrossJoin(");
        buf.append(expression);
        buf.append(",");
        buf.append(MdxBuilder.buildBaseMembersSet(measureHierarchy));
        buf.append(")");

        return buf.toString();
    }

    private String buildWithClause() {
        StringBuffer mdx = new StringBuffer();

        // true if need to calc metric on every cell, then filter.
        ReportFilterContext queryInfo = context.getQueryMetadata();
        boolean needsMetricPass = (queryInfo.getMeasureFilterRoot() != null);

        // A single pending set with no visible measures gets no non-empty handling at all.
        // Otherwise the cross join is built with non-empty handling enabled.
        boolean singleAxis = (context.getPendingNames().size() == 1); 
        // No Non Empty handling for a single pending set without visible measures
        if (singleAxis && report.getVisibleMeasures().size() == 0) {
            this.nonEmptyFlag = false;
        } else {
            this.nonEmptyFlag = true;
        }

        int axisSize = context.getRowAxisSize() + context.getColumnAxisSize();
        MeasureHelper helper = new MeasureHelper(report);
        // nonEmptyNeeded means the non-empty check is done by an explicit Filter in the WITH
        // clause. buildRowsClause then omits "Non Empty" unless MeasureHelper asks for it.
        if (singleAxis || (context.getCurrentMeasureId() != null && axisSize > 1) || helper.requiresNonEmpty()) {
            this.nonEmptyNeeded = true;
        } else {
            this.nonEmptyNeeded = false;
        }

        mdx.append("Set ");
        mdx.append("[*NATIVE_CJ_SET]");
        mdx.append(" as ");
        mdx.append("'");
        String func = MdxBuilder.buildCrossJoin(context.getPendingNames(), this.nonEmptyFlag);

        // Without a metric pass, the Non Empty filter is applied to the native cross join
        if (this.nonEmptyFlag && this.nonEmptyNeeded && !needsMetricPass) {
            func = addNonEmptyFilter(func);
        }

        mdx.append(MdxBuilder.escapeQuotes(func));
        mdx.append("'");
        mdx.append(NEWLINE);

        if (needsMetricPass) {
            // The metric pass filters the native cross join set
            String setName = "[*NATIVE_CJ_SET]";
            String expression = setName;
            // The order is conditions, then top/bottom, then non-empty. Top/bottom ranks only the
            // tuples that passed the conditions.
            if (queryInfo.getConditions() != null) {
                expression = FilterBuilder.conditionFilter(expression, context);
            }
            if (queryInfo.getTopBottom() != null) {
                expression = FilterBuilder.topBottomFilter(expression, context);
            }
            // Add the Non Empty filter in the Metrics Pass.
            if (this.nonEmptyFlag && this.nonEmptyNeeded) {
                expression = addNonEmptyFilter(expression);
            }
            setName = "[*METRIC_CJ_SET]";
            mdx.append("Set ");
            mdx.append(setName);
            mdx.append(" as ");
            mdx.append("'");
            mdx.append(MdxBuilder.escapeQuotes(expression));
            mdx.append("'");
            mdx.append(NEWLINE);
        }


        return mdx.toString();
    }


    /*
     * Construct Sort Clause
     */
    private String buildSortClauses() {
        StringBuffer mdx = new StringBuffer();

        // Sort row names
        if (context.getRowAxisSize() > 0) {
            mdx.append(this.buildOrderSet(context.getRowAxis().getDisplayedAttributes(), AxisType2.ROW)).append(
                NEWLINE);
        }

        // Sort column names
        if (context.getColumnAxisSize() > 0) {
            mdx.append(this.buildOrderSet(context.getColumnAxis().getDisplayedAttributes(), AxisType2.COLUMN)).append(
                NEWLINE);
        }

        return mdx.toString();
    }


    private String buildOrderSet(List<LevelInfo2> levels, AxisType2 direction) {
        StringBuffer orderSet = new StringBuffer();
        orderSet.append("Order(");
        if (direction == AxisType2.COLUMN) {
            orderSet.append("[*CJ_COL_AXIS]");
        } else {
            orderSet.append("[*CJ_ROW_AXIS]");
        }

        int pos = 1;
        for (LevelInfo2 sortItem : levels) {
            orderSet.append(",");

            // For the innermost row level with a current measure, sort on that measure.
            if ((pos == levels.size()) && (context.getCurrentMeasureId() != null) && (direction == AxisType2.ROW)) {
                Measure msrMbr = context.getCurrentMeasure();
                if (context.buildAggregateMdx() != null) {
                    orderSet.append("(").append(context.buildAggregateMdx()).append(",")
                    .append(context.getCurrentMeasureId()).append(")").append(",")
                    .append(getSortDirection(sortItem, msrMbr.getSortOrderEnum()));
                } else {
                    orderSet.append(context.getCurrentMeasureId()).append(",")
                    .append(getSortDirection(sortItem, msrMbr.getSortOrderEnum()));
                }
            } else {
                // Otherwise, we sort on the levels current member.

                orderSet.append(MdxBuilder.buildCurrentMemberOf(sortItem)).append(".OrderKey").append(",")
                .append(getSortDirection(sortItem, sortItem.getSortOrderEnum()));

                // If the parent level is not displayed, also sort on the ancestor's key.
                Level parentLevel = sortItem.getLevel().getParentLevel();
                LevelInfo2 parentInfo = null;
                if (parentLevel != null) {
                    parentInfo = context.findPosition(parentLevel.getUniqueName());
                }
                // When the parent level is hidden and not the All level, sorting also uses the
                // ancestor's key. Members then stay grouped under their hidden parent. A null
                // parentInfo sorts with a breaking B-order.
                if (parentLevel != null && !parentLevel.isAll() && (parentInfo == null || !parentInfo.isDisplayed())) {
                    orderSet.append(",").append("Ancestor(").append(sortItem.getHierarchy().getName()).append(".CurrentMember")
                    .append(",").append(parentLevel.getUniqueName()).append(").OrderKey").append(",")
                    .append(getSortDirection(parentInfo, sortItem.getSortOrderEnum()));
                }
            }
            pos++;
        }

        orderSet.append(")");
        
        // Build the orderBy set
        StringBuffer sortFunc = new StringBuffer();
        sortFunc.append("Set ");
        if (direction == AxisType2.COLUMN) {
            sortFunc.append("[*SORTED_COL_AXIS]");
        } else {
            sortFunc.append("[*SORTED_ROW_AXIS]");
        }
        sortFunc.append(" as '").append(MdxBuilder.escapeQuotes(orderSet.toString())).append("'");

        return sortFunc.toString();
    }


    private String buildColumnsClause() {
        StringBuffer newSet = new StringBuffer();
        StringBuffer unionSet = newSet;

        boolean firstTime = true;
        List<String> columns = context.getColumnNames();
        // Every column name is cross joined with the measures set first. Names are then nested
        // newest-first. For example, A, B, C become Union(C,Union(B,A)). With no names the clause
        // is only " on columns".
        for (String rightItem : columns) {

            rightItem = crossJoinMeasures(rightItem);

            // If the item is only one value, it must be the first one
            if (firstTime == true) {
                newSet.append(rightItem);
                firstTime = false;
            } else {
                StringBuffer tmpBuf = new StringBuffer();
                tmpBuf.append("Union(");
                tmpBuf.append(rightItem);
                tmpBuf.append(",");
                tmpBuf.append(unionSet);
                tmpBuf.append(")");
                unionSet = tmpBuf;
            }
        }

        unionSet.append(" on columns");
        return unionSet.toString();
    }


    private String buildRowsClause() {
        StringBuffer buf = new StringBuffer();

        if (context.getRowNames().size() > 0) {
            // The leading comma separates this clause from the columns clause. It is emitted only
            // when there are row names.
            buf.append(',');
            buf.append(NEWLINE);

            MeasureHelper helper = new MeasureHelper(report);

            // Non Empty is emitted when handling is enabled and either the WITH clause did not
            // already filter empties, or MeasureHelper requires it anyway.
            if (this.nonEmptyFlag && (!this.nonEmptyNeeded || helper.needsNonEmptyFilter())) {
                buf.append("Non Empty ");
            }
            StringBuffer newSet = new StringBuffer();
            StringBuffer unionSet = newSet;

            boolean firstTime = true;
            List<String> rows = context.getRowNames(); 
            // Names are nested newest-first as in the columns clause. For example, A, B, C become
            // Union(C,Union(B,A)).
            for (String rightItem : rows) {
                // If the item is only one value, it must be the first one
                if (firstTime == true) {
                    newSet.append(rightItem);
                    firstTime = false;
                } else {
                    StringBuffer tmpBuf = new StringBuffer();
                    tmpBuf.append("Union(");
                    tmpBuf.append(rightItem);
                    tmpBuf.append(",");
                    tmpBuf.append(unionSet);
                    tmpBuf.append(")");
                    unionSet = tmpBuf;
                }
            }       
            buf.append(unionSet);
            buf.append(" on rows");
        }
        return buf.toString();
    }

    private String buildHeaderComment() {
        // The "//" header is an MDX line comment that labels the query with the request and
        // execution mode.
        return "// " + reportInfo.toString() + " - " + report.getExecutionMode() + NEWLINE;
    }

    public String buildMdxQuery(ReportContext context) {
        StringBuffer mdx = new StringBuffer();
        // The slicer clause must be built before the member statements are emitted. It registers
        // the slicer calculated members in the context.
        String slicerStr = this.buildSlicerClause();
        mdx.append(buildHeaderComment());
        mdx.append("With");
        mdx.append(NEWLINE);
        // buildWithClause sets nonEmptyFlag and nonEmptyNeeded, which buildRowsClause reads below,
        // so it must run first.
        mdx.append(this.buildWithClause());
        mdx.append(this.buildSortClauses());
        // The named set and member statements come from the passed context. The other clauses use
        // the builder's own context.
        mdx.append(context.buildNamedSetStatements());
        mdx.append(context.buildMemberStatements());

        mdx.append("Select");
        mdx.append(NEWLINE);

        mdx.append(buildColumnsClause());
        mdx.append(buildRowsClause());

        mdx.append(NEWLINE);
        mdx.append("From ");
        mdx.append(CubeUtil.getCubeName(context.getCube()));

        if (slicerStr != null) {
            mdx.append(slicerStr);
        }

        return mdx.toString();
    }
    
    /**
     * This query has member definitions and a Select with no axes, so it only validates or
     * resolves the calculated members.
     */
    public String buildSimpleQuery() {
        StringBuffer mdx = new StringBuffer();

        mdx.append(buildHeaderComment());
        mdx.append("With");
        mdx.append(NEWLINE);

        // With Sets
        mdx.append(this.context.buildMemberStatements());

        mdx.append("Select");
        mdx.append(NEWLINE);
        mdx.append("From ");
        mdx.append(CubeUtil.getCubeName(this.context.getCube()));

        return mdx.toString();
    }

    /**
     * Adds a filter condition to the MDX CrossJoin so as to filter rows when all the measures in the
     * MDX are NULL, since measures appear in a different axis from the actual query. 
     *  
     * @param expression
     * @return
     */
    private String addNonEmptyFilter(String expression) {
        StringBuffer mdx = new StringBuffer();
        List<Measure> measureList = new ArrayList<Measure>();

        // Put current measure first in the list
        if (context.getCurrentMeasureId() != null) {
            Measure measure = context.getMeasures().get(context.getCurrentMeasureId());
            measureList.add(measure);
        }

        measureList.addAll(context.getMeasures().values());

        LinkedHashSet<String> measureFormulas = new LinkedHashSet<String>();

        for (Measure measure : measureList) {
            // Expression measures contribute every measure name found in their expression. Plain
            // measures contribute their formula unless it is a measure reference.
            if (measure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION) {
                measureFormulas.addAll(MdxBuilder.findMeasureNames(measure.getExpression()));
            } else {
                // Formulas that are measure references are skipped
                if (!MdxBuilder.isMeasureRef(measure.getFormula())) {
                    measureFormulas.add(measure.getFormula());
                }
            }
        }

        // Shortcircuit if no measures
        if (measureFormulas.size() == 0) {
            return expression;
        }

        mdx.append("Filter(");
        mdx.append(expression);
        mdx.append(", ");

        boolean firstMeasure = true;
        // For example, formulas A and B give "Filter(expr, Not IsEmpty (A) OR Not IsEmpty (B))". A
        // tuple is kept if any measure has a value.
        for (String measure : measureFormulas) {            
            if (!firstMeasure) {
                mdx.append(" OR ");
            }
            mdx.append("Not IsEmpty (");
            mdx.append(measure);
            mdx.append(")");
            firstMeasure = false;
        }
        mdx.append(")");

        return mdx.toString();
    }


    private String buildSlicerClause() {
        // A null or empty slicer axis yields null, and the caller then omits the Where clause.
        if (this.context.getSlicerAxis() == null) {
            return null;
        }

        List<OlapHierarchy> members = this.context.getSlicerAxis().getDimensions();
        if (members.isEmpty()) {
            return null;
        }

        StringBuffer slicerBuf = new StringBuffer();
        slicerBuf.append(NEWLINE);
        slicerBuf.append("Where (");

        boolean first = true;
        // Each slicer hierarchy is replaced by a calculated member that aggregates its selected or
        // native members. For example, two hierarchies give "Where (m1, m2)".
        for (int i = 0; i < members.size(); i++) {
            if (!first) {
                slicerBuf.append(", ");
            }

            String memberName = MdxBuilder.buildSlicerMemberRef(members.get(i).getName());

            StringBuffer buf = new StringBuffer();
            buf.append(AggregateType.AGG.shortName).append(" (");
            buf.append(MdxBuilder.buildMetricOrNativeMembers(members.get(i), context.isResultEmpty())).append(")");

            this.context.addMemberDefinition(memberName, buf.toString(), null, CalcMemberKind.SLICER_FILTER_CALC_MEMBER);
            slicerBuf.append(memberName);
            first = false;
        }

        slicerBuf.append(")");
        return slicerBuf.toString();
    }


    private boolean hasAttributeFormula(String formula) {
        for (Attribute attr : report.getRowAttributes()) {
            // Matching is by exact formula string equality.
            if (attr.getFormula().equals(formula)) {
                return true;
            }
        }
        return false;
    }


    public void addFilters() {
        // Build the measure and numeric filter columns
        ReportFilterContext queryMetaData = context.getQueryMetadata();

        MeasureHelper helper = new MeasureHelper(report);
        LocalizationService localization = areaManager.getLocalizationService();
        
        if (queryMetaData.getConditions() != null) {
            for (Condition c : queryMetaData.getConditions()) { 
                String condFormula = c.getFormula();
                // Numeric filters and top/bottom on summary measures are rejected with a localized
                // error.
                if (helper.isSummaryFormula(condFormula)) {
                    throw new ReportException2(localization.getString("ReportErrorNumericFilterOnSummary"));
                }
                // Raw formulas get an alias carrying the cube measure's format string, so filtered
                // values keep their formatting.
                if (!MdxBuilder.isMeasureRef(condFormula)) {
                    // Set the format string by matching the measure formula
                    Member actualMeasure = areaManager.getMeasureMember(queryMetaData.getCube(), condFormula);
                    String measureFormatString = ReportHelper.getMemberFormat(actualMeasure);
                    context.addMeasureAlias(condFormula, measureFormatString);
                }
                AncestorAggregateFormula filter = new AncestorAggregateFormula(context, condFormula);
                this.buildCalcSet(filter);
            }
        }

        if (queryMetaData.getTopBottom() != null) {
            String topBottomMeasure = context.getQueryMetadata().getTopBottom().getFormula();
            if (helper.isSummaryFormula(topBottomMeasure)) {
                throw new ReportException2(localization.getString("ReportErrorNumericFilterOnSummary"));
            }
            // References are resolved to generated MDX before the top/bottom filter is built.
            topBottomMeasure = context.resolveMeasureReference(topBottomMeasure);
            FilterBuilder filter = new MeasureTopBottomFilter(context, topBottomMeasure, areaManager); 
            this.buildCalcSet(filter);
        }
    }


    private String buildCalcSet(FilterBuilder calcSet) {

        LevelInfo2 level = context.getQueryMetadata().getMeasureFilterLevel();
        ReportDimensions rows = context.getRowAxis();
        ReportDimensions columns = context.getColumnAxis();

        // If the filter level is on the row axis, 
        // make rows the primary axis.  Otherwise,
        // make column the primary axis.
        if (hasAttributeFormula(level.getName())) {
            calcSet.addDimensions(context, rows);
            calcSet.addDimensions(context, columns);
        } else {
            calcSet.addDimensions(context, columns);
            calcSet.addDimensions(context, rows);
        }
        calcSet.addDimensions(context, context.getSlicerAxis());

        return calcSet.buildFilter(context);
    }



    private int countAxisTuples(ReportContext axisInfo) {
        int axisGuess = 0;

        // The column axis must not be null. Row and slicer axes may be null and then count as
        // zero.
        ReportDimensions columns = axisInfo.getColumnAxis();
        axisGuess += columns.getDimensionCount(); 
        ReportDimensions rows = axisInfo.getRowAxis();
        if (rows != null) {
            axisGuess += rows.getDimensionCount();
        }
        ReportDimensions slicer = axisInfo.getSlicerAxis();
        if (slicer != null) {
            axisGuess += slicer.getDimensionCount();
        }
        return axisGuess;
    }



    /**
     * Defines the measure members of the query and adds the visible measures to the column axis.
     * If no measure is visible, a placeholder measure is added instead.
     * 
     * @param cube 
     * 
     */
    public void addMeasureMembers(Cube cube) {
        Level measureLevel = this.areaManager.getHierarchyLevel(cube, "[Measures].[MeasuresLevel]");

        ReportDimensions measures = context.getColumnAxis();
        int measureCount = report.getVisibleMeasures().size();

        // To support GET_MEMBERS operations, we need to always create the measure members even
        // if not explicitly part of the result.
        MeasureHelper helper = new MeasureHelper(report);
        // All measures are defined, even invisible ones, so GET_MEMBERS can resolve any measure
        // member.
        for (Measure measure : helper.getAllMeasures()) {
            buildMeasureFormula(measure);          
        }

        // Build the column axis members if nec
        if (report.getExecutionMode() != ReportOperation.GET_MEMBERS) {
            for (Measure measure : report.getVisibleMeasures()) {
                String measureMemberName = context.getMeasureMdx(measure.getId());
                measures.addMember(new PlaceholderMember(measureMemberName, measureLevel));
            }
        }


        // A zero-valued placeholder measure is used for GET_MEMBERS. It is also used when no
        // measure is visible and the column, row and slicer axes hold two hierarchies in all.
        if (report.getExecutionMode() == ReportOperation.GET_MEMBERS
            || (measureCount == 0 && countAxisTuples(context) == 2)) {
            // Include a dummy measure if there is no measure selected and no row or column info.
            String placeHolderName = "[Measures].[*ZERO]";
            measures.addMember(new PlaceholderMember(placeHolderName, measureLevel));

            // Add a calculated measure with a value of zero
            context.addMemberDefinition(placeHolderName, "0", null, CalcMemberKind.SCHEMA_MEASURE);
        } else if (measureCount == 0) {
            // No measures are selected, so the first measure of the cube is used.
            List<Member> allMeasureMembers = this.areaManager.getLevelMembers(context.getContent(), measureLevel);

            String measureName = allMeasureMembers.get(0).getUniqueName();
            Measure measure = new Measure();
            measure.setFormula(measureName);
            measure.setMeasureTypeEnum(MeasureTypeEnum.VALUE);

            String measureNameMdx = buildMeasureFormula(measure);
            measures.addMember(new PlaceholderMember(measureNameMdx, measureLevel));
        } 
    }

    /**
     * Builds the members of all measures; only the selected measure gets its real expression.
     * 
     * @param measureId   The measure's unique id, which must exist in the report definition
     */
    public void addSelectedMeasure(Cube cube, String measureId) {
        List<Measure> allVisibleMeasures = report.getVisibleMeasures();
        // Only the selected measure gets its real expression, and other expression measures
        // evaluate to zero.
        assert(allVisibleMeasures.size() > 0); // Assert that we have measures in the query

        MeasureHelper helper = new MeasureHelper(report);
        for (Measure measure : helper.getAllMeasures()) {

            boolean isSelected = false;
            if (measure.getId().equals(measureId)) {
                isSelected = true;
            }

            buildMeasureMember(measure, isSelected);

        }
    }

    /**
     * Constructs a measure based on its type.
     * 
     * @param measure  Valid measure pojo
     * @return         The measure column name
     */
    private String buildMeasureFormula(Measure measure) {
        String measureRef = null;

        String formatString = ReportHelper.getFormatString2(context.getContent(), measure, areaManager, report);

        switch (measure.getMeasureTypeEnum()) {
        case VALUE:
            String measureColumn = measure.getFormula();
            // A measure reference becomes a calculated member aliasing the referenced measure's
            // generated MDX, so that measure must already be built.
            if (MdxBuilder.isMeasureRef(measureColumn)) {
                measureRef = createCalculatedMeasure(measure, context.getMeasureMdx(measureColumn), formatString);
            } else if (formatString != null) {
                // A format string requires a calculated member to carry it, so a plain column is
                // wrapped.
                measureRef = formatMeasure(measureColumn, formatString);
            } else {
                measureRef = measureColumn;
            }
            break;
        case EXPRESSION:
            // In an expression that contains measure references, we need to replace the
            // measure ids names with the generated measure names.
            String expression = measure.getExpression();            
            List<String> measureIds = MdxBuilder.findMeasureRefs(expression);
            for (String measureId : measureIds) {
                String measureColumnId = context.getMeasureMdx(measureId);
                // String.replace changes every occurrence of the id. An id that is a prefix of
                // another id would alter both.
                expression = expression.replace(measureId, measureColumnId);
            }
            measureRef = createCalculatedMeasure(measure, expression, formatString);
            break;
        case TREND:
            measureRef = buildTrendMeasure(measure, formatString);
            break;
        case PCTOF:
        case RSUM:
        case PCTRSUM:
        case RANK:
            measureRef = buildSummaryMeasure(measure, formatString);

            break;
        default:
            throw new IllegalStateException("Unknown measure type: " + measure.getMeasureTypeEnum());
        }       

        // Handle calculated measure solve order
        if (measure.getSolveOrder() != null) {            
            CalculatedMember calcMbr = context.getMemberDefinition(measureRef);

            // If the measure is not a calculated member, convert it to one in order to set the solve order
            if (calcMbr == null) {
                measureRef = createCalculatedMeasure(measure, measureRef, formatString);
                calcMbr = context.getMemberDefinition(measureRef);
            }
            calcMbr.setSolveOrder(measure.getSolveOrder().intValue());
        }

        // The measure is registered under its generated MDX only after solve-order wrapping, so
        // lookups see the final name.
        context.addMeasureMdx(measure, measureRef);
        context.addMeasure(measureRef, measure);

        context.addMeasureAlias(measureRef, formatString);

        return measureRef;
    }

    // Construct the measure member.  We only need valid MDX syntax.
    private String buildMeasureMember(Measure measure, boolean isCurrent) {
        String measureRef = null;

        switch (measure.getMeasureTypeEnum()) {
            case VALUE:
                String measureColumn = measure.getFormula();
                if (MdxBuilder.isMeasureRef(measureColumn)) {
                    measureRef = createCalculatedMeasure(measure, context.getMeasureMdx(measureColumn), null);
                } else {
                    measureRef = measureColumn;
                }
                break;
            case EXPRESSION:
                // In an expression that contains measure references, we need to replace the
                // measure ids names with the generated measure names.
                String expression;
                if (isCurrent) {
                    expression = measure.getExpression();            
                    List<String> measureIds = MdxBuilder.findMeasureRefs(expression);
                    for (String measureId : measureIds) {
                        String measureColumnId = context.getMeasureMdx(measureId);
                        expression = expression.replace(measureId, measureColumnId);
                    }                    
                } else {
                    expression = "0";
                }
                measureRef = createCalculatedMeasure(measure, expression, null);
                break;
            default:
                // The dummy measure is always zero.
                measureRef = "0";
                break;
        }    

        context.addMeasureMdx(measure, measureRef);
        return measureRef;
    }
    
    private String formatMeasure(String columnRef, String formatString) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[Measures].[");
        buffer.append("*FORMATTED_MEASURE_");

        // For example, a counter of 5 gives [Measures].[*FORMATTED_MEASURE_5]. The counter keeps
        // names unique within the context.
        buffer.append(context.nextCounter());

        buffer.append("]");

        String memberName = buffer.toString();
        context.addMemberDefinition(memberName, columnRef, formatString, CalcMemberKind.FORMATTED_MEASURE);

        return memberName;
    }

    private String createCalculatedMeasure(Measure measure, String expression, String formatString) {
        String measureName = MdxBuilder.buildCalculatedMeasure(context);
        CalcMemberKind kind = getCalculationType(measure);
        context.addMemberDefinition(measureName, expression, formatString, kind);
        return measureName;
    }

    /**
     * Build a trend measure as calculated members of the context.
     * 
     * @param measure
     * @param formatString
     * @return
     */
    private String buildTrendMeasure(Measure measure, String formatString) {
        TrendFacet trendInfo = measure.getTrendFacet();        
        assert(trendInfo.getAmount() != null);

        String measureFormula = measure.getFormula();
        if (MdxBuilder.isMeasureRef(measureFormula)) {
            measureFormula = context.getMeasureMdx(measureFormula);
        }
        
        String moreMeasureName = MdxBuilder.buildCalculatedMeasure(context);
        // The counter is read after buildCalculatedMeasure, so the trend context names carry the
        // counter value in effect at this point.
        String measureName = expandMeasureId(measure, context.getCounter(), formatString);

        // Trend measures are first created as a SCHEMA_MEASURE
        context.addMemberDefinition(moreMeasureName.toString(), measureName, formatString, CalcMemberKind.SCHEMA_MEASURE);

        // For these types the shifted or moving value is itself the result. No extra calc member
        // is created.
        if (trendInfo.getTrendTypeEnum() == TrendTypeEnum.VALUE 
            || trendInfo.getTrendTypeEnum() == TrendTypeEnum.MOVING_AVG
            || trendInfo.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM) {
            return moreMeasureName.toString();
        }

        // If we are creating a difference or percent difference trend, we 
        // create a new calc member to represent it
        StringBuffer diffExpression = new StringBuffer();

        // DIFFERENCE yields current minus shifted. PCT_CHANGE yields (current - shifted) /
        // shifted. For example, 120 now against 100 shifted gives 20 and 0.2.
        if (trendInfo.getTrendTypeEnum() == TrendTypeEnum.DIFFERENCE) {
            diffExpression.append(measureFormula).append(" - ").append(moreMeasureName);
        } else if (trendInfo.getTrendTypeEnum() == TrendTypeEnum.PCT_CHANGE) {
            diffExpression.append("(").append(measureFormula).append(" - ").append(moreMeasureName).append(")").append("/").append(moreMeasureName);
        }
        String diffTrendRef = MdxBuilder.buildCalculatedMeasure(context);
        context.addMemberDefinition(diffTrendRef.toString(), diffExpression.toString(), formatString, CalcMemberKind.SCHEMA_MEASURE);
        return diffTrendRef.toString();
    }


    private CalcMemberKind getCalculationType(Measure measure) {
        CalcMemberKind kind = CalcMemberKind.CONTEXTUAL_DERIVED_MEASURE;
        // Measures whose subtotals use the formula are defined as schema measures. All others are
        // contextual derived measures.
        if (measure.isCalculateSubtotalsUsingFormula()) {
            kind = CalcMemberKind.SCHEMA_MEASURE;
        }
        return kind;
    }

    /**
     * Convert a measure ID into an MDX expression. This is the main routine to construct time series measures by inserting the
     * correct time context for parallel period.
     * 
     * @param measure
     * @param counter
     * @return
     */
    private String expandMeasureId(Measure measure, String counter, String formatString) {
        StringBuffer expandedExpression = new StringBuffer(measure.getId());
        // This is a one-element array so recursive calls share and advance the same counter.
        int[] contextCounter = {0};
        List<TrendFacet> trendInfoList = new ArrayList<TrendFacet>();
        MdxQueryBuilder.this.expandMeasure(expandedExpression, measure, counter, contextCounter, trendInfoList, formatString);
        return expandedExpression.toString();
    }

    private void expandMeasure(StringBuffer expandedMeasureId, Measure measure, String counter, 
                               int[] contextCounter, List<TrendFacet> trendInfoList, String formatString) {
        MeasureHelper helper = new MeasureHelper(report);
        if (!helper.isTrendMeasure(measure)) {
            String measureFormula;
            String id = measure.getId();

            // Convert to context
            measureFormula = context.getMeasureMdx(id);
            addTrendContext(expandedMeasureId, measure, counter, contextCounter, trendInfoList, formatString, measureFormula);
            return;
        }
        // If we have a formula, we are either a measure reference or a leaf level measure
        String measureFormula = measure.getFormula();

        if ((measureFormula != null) && MdxBuilder.isMeasureRef(measureFormula)) {
            measureFormula = context.getMeasureMdx(measureFormula);
        }
        if ((measureFormula != null) && !MdxBuilder.isCalculatedMeasure(measureFormula)) {
            trendInfoList.add(measure.getTrendFacet());
            addTrendContext(expandedMeasureId, measure, counter, contextCounter, trendInfoList, formatString, measureFormula);
            return;
        }

        // Replace the dependent measure reference by an expression, extracting any calculated measures
        String measureid = measure.getId();
        // Only the first occurrence of the measure id is replaced. Each recursive step expands one
        // id at a time.
        int index = expandedMeasureId.indexOf(measureid);
        TrendFacet trendInfo = measure.getTrendFacet();

        // If we are a trend measure, lookup everything after parallel periods are applied
        if (trendInfo != null) {
            trendInfoList.add(trendInfo);

            measureFormula = measure.getFormula();
            expandedMeasureId.replace(index, index + measureid.length(), measureFormula);


            // A trend measure's chain is followed through its first dependent measure only.
            // trendInfoList keeps growing, so deeper trend contexts carry all outer facets.
            List<Measure> operands = helper.getDependentMeasures(measure, false);
            expandMeasure(expandedMeasureId, operands.get(0), counter, contextCounter, trendInfoList, formatString);
        } else {

            List<Measure> operands = helper.getDependentMeasures(measure, false);
            StringBuffer expr = new StringBuffer("(");
            expr.append(measure.getExpression()).append(")");
            expandedMeasureId.replace(index, index + measureid.length(), expr.toString());

            // Each operand gets its own copy of the facet list, so sibling operands never see each
            // other's facets. The shared contextCounter is advanced so each operand's trend
            // context gets a distinct name.
            for (Measure operand : operands) {
                MdxQueryBuilder.this.expandMeasure(expandedMeasureId, operand, counter, contextCounter, 
                    new ArrayList<TrendFacet>(trendInfoList), formatString);
                contextCounter[0]++;
            }
        }
    }


    private void addTrendContext(StringBuffer expandedMeasureId, Measure measure, String counter, 
        int[] contextCounter, List<TrendFacet> trendInfoList, String formatString, String measureFormula) {
        StringBuffer contextName = new StringBuffer(reportInfo.getLabel());
        // For example, counter "3" and contextCounter 1 give "<label>.[TrendContext_3_1]". Names
        // repeat if the same counter and index are reused.
        contextName.append(".[TrendContext_").append(counter).append("_").append(contextCounter[0]).append("]");

        String contextFormula;
        contextFormula = MdxQueryBuilder.this.buildTrendExpression(trendInfoList);

        context.addMemberDefinition(contextName.toString(), contextFormula, formatString, CalcMemberKind.TREND_HANGER_MEMBER);

        String measureid = measure.getId();
        int index = expandedMeasureId.indexOf(measureid);
        StringBuffer measureColumnRefWithContext = new StringBuffer();
        measureColumnRefWithContext.append("(").append(measureFormula);
        measureColumnRefWithContext.append(", ").append(contextName);
        measureColumnRefWithContext.append(")");

        expandedMeasureId.replace(index, index + measureid.length(), measureColumnRefWithContext.toString());
    }


    private String buildTrendExpression(List<TrendFacet> trendInfoList)  {
        /*
         * Builds a ParallelPeriod expression for the first trend attribute. Further trend attributes
         * either replace a matching current member or are appended.
         */
        TrendFacet trendInfo = trendInfoList.get(0);       
        // LAG keeps the amount and any other direction negates it. For example, amount 2 gives 2
        // for LAG and -2 otherwise.
        int lagAmount = (trendInfo.getTrendDirectionEnum() == TrendDirectionEnum.LAG) ? trendInfo.getAmount().intValue() : -1 * trendInfo.getAmount().intValue();        
        String trendLevel = trendInfo.getTrendAttributeFormula();

        String hierarchy = MdxBuilder.getFirstSegment(trendLevel);

        StringBuffer trendSet = new StringBuffer("ParallelPeriod(").append(trendLevel).append(", ").append(lagAmount).append(", ").append(hierarchy).append(".currentMember").append(")");
        int trendListSize = trendInfoList.size();

        // With several trend facets, the result is wrapped as a tuple. Facets on a hierarchy
        // already present are nested in place, and facets on a new hierarchy are appended as
        // further tuple members.
        if (trendListSize > 1) {
            trendSet.insert(0, "(");

            for (int i=1; i < trendListSize; i++) {
                trendInfo = trendInfoList.get(i);
                int lagAmount2 = (trendInfo.getTrendDirectionEnum() == TrendDirectionEnum.LAG) ?
                    trendInfo.getAmount().intValue() : -1 * trendInfo.getAmount().intValue();
                String trendLevel2 = trendInfo.getTrendAttributeFormula();
                hierarchy = MdxBuilder.getFirstSegment(trendLevel2);
                String currentMember = hierarchy + ".currentMember";

                // lastIndexOf targets the most recently added reference to this hierarchy, so
                // later facets shift the innermost occurrence.
                int currentMemberIndex = trendSet.lastIndexOf(currentMember);
                if (currentMemberIndex != -1) {
                    StringBuffer trendRef = new StringBuffer("ParallelPeriod(");
                    trendRef.append(trendLevel2).append(", ").append(lagAmount2).append(", ").append(hierarchy)
                    	.append(".currentMember)");
                    // The replaced range starts one character before the match, so the space in
                    // front of "hier.currentMember" is consumed too. The earlier ParallelPeriod's
                    // member argument becomes a nested ParallelPeriod, and the two lags compose.
                    // For example, a year lag of 1 and then a quarter lag of 2 on the same
                    // hierarchy nest the quarter shift inside the year shift.
                    trendSet.replace(currentMemberIndex - 1, currentMemberIndex + currentMember.length(), trendRef.toString());
                } else {
                    // If the trend level's hierarchy is not yet in the expression, then append it.
                    trendSet.append(", ParallelPeriod(").append(trendLevel2).append(", ").append(lagAmount2).append(", ").
                        append(hierarchy).append(".currentMember)");
                }
            }

            trendSet.append(")");
        }

        // If necessary, convert the context to a moving average or moving sum
        trendInfo = trendInfoList.get(0);
        hierarchy = MdxBuilder.getFirstSegment(trendInfo.getTrendAttributeFormula());
        if ((trendInfo.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM) || (trendInfo.getTrendTypeEnum() == TrendTypeEnum.MOVING_AVG)) {
            StringBuffer movingSetExpression = new StringBuffer();

            if (trendInfo.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM) {
                movingSetExpression.append("Sum(");
            } else {
                movingSetExpression.append("Avg(");
            }

            // The range runs from the previous member to the shifted member. For example, this
            // gives Sum(h.CurrentMember.PrevMember : ParallelPeriod(...)).
            movingSetExpression.append(hierarchy).append(".CurrentMember.PrevMember : ").append(trendSet.toString()).append(")");

            trendSet = movingSetExpression;
        }

        return trendSet.toString();
    }


    /**
     * Construct the MDX expression to evaluate a summary measure.
     * 
     * @param measure
     * @return the MDX calculated member that is a new column in the cell set returned by the query.
     */
    private String buildSummaryMeasure(Measure measure, String formatString) {
        String summaryMeasureName = null;

        SummaryFacet summaryInfo = measure.getSummaryFacet();
        if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF ||
            measure.getMeasureTypeEnum() == MeasureTypeEnum.RSUM ||
            measure.getMeasureTypeEnum() == MeasureTypeEnum.RANK) {
            summaryMeasureName = buildSummaryCalc(measure, formatString);

        } else if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM) {
           // Create first a Rank Sum Measure based on the Percentage Rank Sum Measure with its
           // settings.
           Measure rankMeasure = new Measure();
           rankMeasure.setFormula(measure.getFormula());
           SummaryFacet newSummary = new SummaryFacet();

           rankMeasure.setMeasureTypeEnum(MeasureTypeEnum.RSUM);
           newSummary.setSummaryAcrossEnum(summaryInfo.getSummaryAcrossEnum());
           newSummary.setUseNonVisualTotals(this.report.isUseNonVisualTotals());
           newSummary.setBreakAttributeFormula(summaryInfo.getBreakAttributeFormula());
           rankMeasure.setSummaryFacet(newSummary);

           String rankMeasureFormula = buildSummaryCalc(rankMeasure, formatString);
           // The column formula title is created based on the Rank Sum Measure
           this.context.setDisplayTitle(rankMeasureFormula);
           // Build the Pct R Sum Measure definition and get its generated formula for the calc member
           summaryMeasureName = buildSummaryCalc(measure, formatString);
        }

        return summaryMeasureName;
    }


    private String buildSummaryCalc(Measure measure, String formatString)
    {
        AxisType2 context2 = null;
        SummaryFacet summaryInfo = measure.getSummaryFacet();

        // Determine which axis we are operating on
        SummaryAcrossEnum across = summaryInfo.getSummaryAcrossEnum();

        ReportDimensions axis = null;

        LevelInfo2 summaryLevel = null;
        MeasureBase measureBase = null;

        // COLS and ROWS apply to a whole axis. LABEL breaks at the named attribute, which is
        // looked up on columns first and then on rows.
        if (across == SummaryAcrossEnum.COLS) {
            context2 = AxisType2.COLUMN;
            axis = context.getColumnAxis();
        } else if (across == SummaryAcrossEnum.ROWS) {
            context2 = AxisType2.ROW;
            axis = context.getRowAxis();
        } else if (across == SummaryAcrossEnum.LABEL) {
            if (this.report.findColumnAttribute(summaryInfo.getBreakAttributeFormula()) != null) {
                context2 = AxisType2.COLUMN;
                LevelInfo2 workingLevel = context.getColumnAxis().getAttribute(summaryInfo.getBreakAttributeFormula());
                summaryLevel = workingLevel;
                axis = context.getColumnAxis();
            } else {
                this.report.findRowAttribute(summaryInfo.getBreakAttributeFormula());
                context2 = AxisType2.ROW;
                LevelInfo2 workingLevel = context.getRowAxis().getAttribute(summaryInfo.getBreakAttributeFormula());
                summaryLevel = workingLevel;
                axis = context.getRowAxis();
            }

            assert(summaryLevel != null);
        }

        MeasureTypeEnum measureType = measure.getMeasureTypeEnum();
        if (measureType == MeasureTypeEnum.PCTOF || measureType == MeasureTypeEnum.PCTRSUM) {
            // The exists variant is used unless the filter mode is EXISTS or the axis is not after a trend.
            if ((context.getFilterMode() == FilterMode.EXISTS) || !context.isAfterTrend(axis, summaryLevel)) {
                measureBase = new PctOfCalc(context, measure, summaryLevel, report.isUseNonVisualTotals());
            } else {                    
                measureBase = new PctOfExistsCalc(context, measure, summaryLevel, report.isUseNonVisualTotals());
            }
        } else if (measureType == MeasureTypeEnum.RSUM) {
            measureBase = new TopRankSumMeasure(context, measure, summaryLevel);
        } else if (measureType == MeasureTypeEnum.RANK) {
            measureBase = new RankMeasure(context, measure, summaryLevel);
        }

        // A null axis means the summary is applied to both axes. The row axis is applied only if
        // it exists.
        if (context2 == AxisType2.COLUMN || context2 == null) {
            measureBase.applyToQuery(context.getColumnAxis());
        }

        if (this.context.getRowAxis() != null && (context2 == AxisType2.ROW || context2 == null)) {
            measureBase.applyToQuery(context.getRowAxis());
        }
        // A running sum moves the default axis to its own axis, or to null for other summary
        // types. addAxisSets then registers that axis first.
        if (measureType == MeasureTypeEnum.RSUM) {
            this.context.setDefaultAxis(context2);
        }

        return measureBase.addSummaryMeasure(formatString);
    }

    /**
     * Get the sort direction for a level.  
     * 
     * For parent-child hierarchies, a DESC or ASC sort is chosen, 
     * so that the children are ordered under their parents.
     * Otherwise, a BDESC or BASC sort is chosen.
     * 
     * @param levelInfo  The level to sort, may be null
     * @param sortOrder  The requested sort order
     * 
     * @return  The sort direction.
     */
    public String getSortDirection(LevelInfo2 levelInfo, SortOrderEnum sortOrder) {
    	boolean isParentChild = false;
    	
    	// A null level is treated as not parent-child and yields a breaking sort.
    	if (levelInfo != null) {
    		isParentChild = areaManager.isParentChild(context.getContent(), context.getCube(), levelInfo.getName());
    	} 

        // Any order other than DESC, including null, sorts ascending. ASC and DESC keep children
        // under their parents. BASC and BDESC break the hierarchy.
        if (sortOrder == SortOrderEnum.DESC) {
            return (isParentChild) ? "DESC" : "BDESC";
        }
        return (isParentChild) ? "ASC" : "BASC";
    }
}
