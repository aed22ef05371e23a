/*
 * Builds MDX query text for an analyzer report and collects the parts of it in a shared
 * ReportContext. The public generate methods register axis set specs, formula aliases, calculated
 * members, measure formulas and numeric conditions on that context. generateQueryMDX then reads
 * the context back to write WITH SET and MEMBER definitions, the column and row axes, FROM and an
 * optional WHERE clause. Those generate calls must therefore run before generateQueryMDX if their
 * output is to appear in the query. generateValidationMDX writes only the header, the calculated
 * members and an empty SELECT. Two flags, useNonEmpty and nonEmptyFilter, are set at the start of
 * generateQueryMDX and decide where NON EMPTY and NOT ISEMPTY filters appear.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.QueryAxis.AxisType;
import com.calrodor.analyzer.report.CalculatedMemberDefinition;
import com.calrodor.analyzer.report.ConditionEntry;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportContext.GenerationMode;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportDefinition.ExecutionMode;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.report.ReportFilterContext;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.ShowEmptyEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.schema.report.TrendDirectionEnum;
import com.calrodor.analyzer.schema.report.TrendFacet;
import com.calrodor.analyzer.schema.report.TrendTypeEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.CubeNameHelper;
import com.calrodor.analyzer.util.ReportUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapException;
import org.olap4j.metadata.Level;

/**
 * Generate the mdx statements. Create summary, condition, trend, and calculations MDX and assemble it.
 */
public class MDXGenerator implements Serializable
{
    private static final long serialVersionUID = -3668503190584348182L;

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Report definition from the request: selected measures, execution mode, show-empty settings,
     * non-visual totals flag and the cube name.
     */
    ReportDefinition settings;

    /**
     * Mutable report context shared by every method here; generated axis specs, aliases, solved
     * formulas and measure mappings accumulate in it.
     */
    ReportContext report;

    /**
     * Filled from the constructor's first (ReportService) argument and handed only to
     * MDXAxisBuilderSelection.
     */
    ReportService serviceContext;

    /**
     * Filled from the ReportRequest constructor argument; its label names trend hanger members and
     * gates the exists builders, and its text appears in the Mondrian header.
     */
    ReportRequest cubeContext;
    
    /**
     * Source of hierarchy levels, measure help, localization and application properties.
     */
    AnalysisAreaManager areaManager;

    /**
     * Starts true; determineNonEmptyBehavior clears it when one ordered set has no selected
     * measures, or when the report asks to show empty cells. It controls NON EMPTY on rows and the
     * non-empty flag passed to the crossjoin helpers.
     */
    boolean useNonEmpty = true;

    /**
     * Starts false; when it and useNonEmpty are both true, the crossjoin sets get wrapped in
     * FILTER(..., NOT ISEMPTY(...)) by applyNonEmptyFilter.
     */
    boolean nonEmptyFilter = false;

    /**
     * Parameter names do not match the fields they fill: the ReportRequest named serviceContext
     * goes to cubeContext, and recClone goes to serviceContext.
     */
    public MDXGenerator(ReportService recClone, AnalysisAreaManager areaManager, ReportRequest serviceContext, ReportDefinition ctx, ReportContext rc)
    {
        this.cubeContext = serviceContext;
        this.settings = ctx;
        this.report = rc;
        this.serviceContext = recClone;
        this.areaManager = areaManager;
    }

    /**
     * An axis counts only if it exists and holds at least one hierarchy; every per-axis generator
     * returns early otherwise.
     */
    private boolean hasAxis(QueryAxis axisSettings)
    {
        if (axisSettings == null || axisSettings.getHierarchies().isEmpty())
            return false;

        return true;
    }

    /**
     * <p/>
     * Generate the mdx for crossjoining the hierarchies. This mdx provides the membership set for row attributes. Grand
     * and sub totals use this set to provide the membership info to build children for the associated aggregate sets.
     * <p/>
     */
    public void generateDetailMDX()
    {
        final QueryAxis primaryAxisSettings = this.report.getPrimaryAxis();
        final QueryAxis secondaryAxisSettings = this.report.getSecondaryAxis();
        final QueryAxis slicerAxisSettings = this.report.getSlicerAxis();

        // primary and secondary axis are not really
        // referring to columns and rows. Reorganize
        // locally so we can use the normal sense.
        if (this.report.getAxis() == AxisType.ROW)
        {
            // The calls to report.addAttributeName happen in this order, so on a ROW-oriented
            // report the secondary axis spec is registered before the primary one.
            generateDetailMDX(secondaryAxisSettings);
            generateDetailMDX(primaryAxisSettings);
        }
        else
        {
            generateDetailMDX(primaryAxisSettings);
            generateDetailMDX(secondaryAxisSettings);
        }

        // The slicer is always processed last, whatever the orientation.
        generateDetailMDX(slicerAxisSettings);
    }

    /**
     * Builds the member selection for one axis through MDXAxisBuilderSelection and registers the
     * resulting set text under that axis's own type.
     */
    private void generateDetailMDX(QueryAxis axisSettings)
    {
        if (!hasAxis(axisSettings))
            return;

        final AxisType axisType = axisSettings.getAxis();

        AxisBuilder axisBuilder = new MDXAxisBuilderSelection(this.report, axisSettings, this.serviceContext, areaManager, this.cubeContext, this.settings);
        String spec = axisBuilder.buildAxis();
        report.addAttributeName(spec, axisType);
    }

    /**
     * Build mdx for row and column axis for grand and sub totals.
     */
    public void generateTotalMDX()
    {
        // Only the primary and secondary axes get totals; the slicer is never passed in, which the
        // assertion in the helper relies on.
        final QueryAxis primaryAxisSettings = this.report.getPrimaryAxis();
        final QueryAxis secondaryAxisSettings = this.report.getSecondaryAxis();

        generateTotalMDX(primaryAxisSettings);
        generateTotalMDX(secondaryAxisSettings);
    }

    private void generateTotalMDX(QueryAxis axisSettings)
    {
        if (!hasAxis(axisSettings))
            return;

        final AxisType axisType = axisSettings.getAxis();

        // Checked only when Java assertions are enabled.
        assert (axisType != AxisType.SLICER);

        // if measures are the only selected attribute, just use the selection mdx.
        if (axisSettings.getHierarchies().size() == 1
                && axisSettings.getHierarchies().get(0).isMeasures())
            return;
        
        // Totals are built once per aggregation type the report uses, so each type gets its own
        // set of total specs.
        EnumSet<AggTypeEnum> aggTypes = this.settings.getAllAggTypes();
        boolean includeTotal = false;

        // The conditions cross over: a COLUMN axis gets the grand-total entry when row subtotals
        // are shown, and a ROW axis gets it when column subtotals are shown.
        if (axisType == AxisType.COLUMN
                && this.report.isShowRowSubtotals())
            includeTotal = true;

        if (axisType == AxisType.ROW
                && this.report.isShowColumnSubtotals())
            includeTotal = true;

        // The visual pass always runs; with non-visual totals enabled a second pass runs, so every
        // total spec is registered twice, once per mode.
        processTotalAxis(axisSettings, aggTypes, includeTotal, false);

        if (this.settings.isUseNonVisualTotals() == true)
        {
            processTotalAxis(axisSettings, aggTypes, includeTotal, true);
        }
    }

    /**
     * Registers one total spec for every pair of aggregation type and level. For example, 2
     * aggregation types, 3 enabled attributes and includeTotal true give 2 × 4 = 8 specs added to
     * the axis.
     */
    private void processTotalAxis(QueryAxis axisSettings, EnumSet<AggTypeEnum> aggTypes, boolean includeTotal, boolean nonVisual)
    {

        final AxisType axisType = axisSettings.getAxis();

        List<LevelFilter> nonTotalAttributes = new ArrayList<LevelFilter>();

        for (LevelFilter attr : axisSettings.getVisibleAttributes())
        {
            // Disabled attributes get no subtotal set.
            if (attr.isEnabled() == true)
                nonTotalAttributes.add(attr);
        }

        // A null entry stands for the grand total; the builders receive it as the level.
        if (includeTotal)
            nonTotalAttributes.add(null);

        for (AggTypeEnum aggType : aggTypes)
        {
            for (LevelFilter item : nonTotalAttributes)
            {
                AxisBuilder axisBuilder = null;
                // Because && binds tighter than ||, this reads (pushdown allowed and AGG) or
                // nonVisual, so every non-visual pass takes the pushdown builder whatever the
                // aggregation type.
                if (this.report.isPushdownAllowed() && aggType == AggTypeEnum.AGG || nonVisual)
                {
                    // pushed down totals for AGG measures and for non-visual totals
                    axisBuilder = new MDXAxisBuilderTotalsPushdown(this.report, axisSettings, aggType, item, nonVisual);
                }
                else
                {
                    axisBuilder = new MDXAxisBuilderTotals(this.report, axisSettings, aggType, item, nonVisual);
                }

                String spec = axisBuilder.buildAxis();
                this.report.addAttributeName(spec, axisType);
            }
        }
    }

    /**
     * Pairs a column attribute set with the base members of the primary axis's [Measures]
     * hierarchy, giving CROSSJOIN(attrSet,<measures>).
     */
    private String crossJoinMeasures(String attrSet)
    {
        QueryAxis primaryAxis = this.report.getPrimaryAxis();
        AnalyzerHierarchy md = primaryAxis.getHierarchy("[Measures]");
        StringBuilder sb = new StringBuilder();

        // if there where no dimensions on the
        // primary axis, then there is no need
        // to do a single member CJ with [Measures].

        if (primaryAxis.getHierarchyCount() == 1)
        {
            return MDXParseUtil.makeBaseMembers(md);
        }

        sb.append("CROSSJOIN");
        sb.append("(");
        sb.append(attrSet);
        sb.append(",");
        sb.append(MDXParseUtil.makeBaseMembers(md));
        sb.append(")");
        return sb.toString();
    }

    private String generateCJSets()
    {
        // Writes the named crossjoin sets: [*NATIVE_CJ_SET] always, [*NATIVE_CJ_SET_WITH_SLICER]
        // when some filtered hierarchies are not on the display axes, and [*METRIC_CJ_SET] when a
        // filter hierarchy exists.
        StringBuilder mdxBuilder = new StringBuilder();
        ReportFilterContext filterCtx = this.report.getQueryState();

        // No filter hierarchy means no measure conditions or top/bottom, so [*METRIC_CJ_SET] is
        // skipped below.
        boolean noMeasureConditions = filterCtx.getFilterHierarchy() == null;
        String alias = null;

        // With a single ordered name the set is that name's registered alias text; with several,
        // the names are crossjoined, passing on the non-empty flag.
        if (report.getOrderNames().size() == 1)
            alias = (String) this.report.getFormulaAliases().get(this.report.getOrderNames().get(0));
        else
            alias = MDXParseUtil.crossJoinSets(report.getOrderNames(), useNonEmpty);

        // The non-empty filter goes on the base set only when there is no measure condition;
        // otherwise it is applied to the condition set further down.
        if (this.useNonEmpty && this.nonEmptyFilter && noMeasureConditions)
            alias = applyNonEmptyFilter(alias);

        if (filterCtx.getUnresolvedHierarchies().size() > 0)
        {
            // In native slicer mode the unresolved hierarchies alone form the WITH_SLICER set, and
            // [*NATIVE_CJ_SET] is built from the display hierarchies on their own; the alias
            // computed above is not used on this path.
            if (this.report.isNativeSlicerFilter())
            {
                String slicers = MDXParseUtil.crossJoinDims(filterCtx.getUnresolvedHierarchies().values(),
                                                            this.useNonEmpty);
                appendNamedSet(mdxBuilder, "[*NATIVE_CJ_SET_WITH_SLICER]", slicers);
                
                String setName = null;
                List<AnalyzerHierarchy> explicitSelectionHiers = this.report.getDisplayHierarchies();

                // A single display hierarchy uses the alias already registered under its
                // base-members expression instead of a crossjoin.
                if (explicitSelectionHiers.size() == 1)
                {
                    AnalyzerHierarchy selectionMd = this.report.getDisplayHierarchies().get(0);
                    String head = MDXParseUtil.makeBaseMembers(selectionMd);
                    setName = (String) this.report.getFormulaAliases().get(head);
                }
                else
                {
                    setName = MDXParseUtil.crossJoinDims(explicitSelectionHiers, this.useNonEmpty);
                }

                setName = applySelectionFilters(setName);
                appendNamedSet(mdxBuilder, "[*NATIVE_CJ_SET]", setName);
            }
            else
            {
                // Otherwise the full crossjoin becomes the WITH_SLICER set, and [*NATIVE_CJ_SET]
                // is projected from it onto the display hierarchies only.
                appendNamedSet(mdxBuilder, "[*NATIVE_CJ_SET_WITH_SLICER]", alias);
                alias = MDXParseUtil.buildGeneratedSet("[*NATIVE_CJ_SET_WITH_SLICER]", this.report.getDisplayHierarchies());
                alias = applySelectionFilters(alias);
                appendNamedSet(mdxBuilder, "[*NATIVE_CJ_SET]", alias);
            }
        }
        else
        {
            alias = applySelectionFilters(alias);
            appendNamedSet(mdxBuilder, "[*NATIVE_CJ_SET]", alias);
        }

        // have at least one condition on measures.
        if (!noMeasureConditions)
        {
            // Conditions are applied first and top/bottom then ranks their result, so a top-N is
            // taken among members that already passed the numeric conditions.
            String conditionAlias = "[*NATIVE_CJ_SET]";

            if (filterCtx.getConditions() != null)
            {
                conditionAlias = MdxMeasureBuilder.applyConditionsMDX(conditionAlias, this.report);
            }

            if (filterCtx.getTopBottom() != null)
            {
                conditionAlias = MdxMeasureBuilder.applyTopBottomMDX(conditionAlias, this.report);
            }

            if (useNonEmpty && nonEmptyFilter)
                conditionAlias = applyNonEmptyFilter(conditionAlias);

            appendNamedSet(mdxBuilder, "[*METRIC_CJ_SET]", conditionAlias);
        }

        return mdxBuilder.toString();
    }

    private void appendNamedSet(StringBuilder mdxBuilder, String setName, String sets)
    {
        // The set body is quoted with single quotes, so any single quotes inside it are escaped
        // first; each definition ends with the shared separator.
        mdxBuilder.append("SET ").append(setName).append(" AS ").append("'")
                  .append(MDXParseUtil.escapeSingleQuotes(sets)).append("'")
                  .append(MDXGenerator.separator);
    }

    /**
     * Returns the input unchanged when there is no selection tree; otherwise the visitor returns
     * MDX that applies the selection filters to the input set.
     */
    private String applySelectionFilters(String alias)
    {
        // handle selection filters.
        String inputMDX = alias;
        ReportFilterContext filterCtx = this.report.getQueryState();
        MDXFilterSelectionVisitor visitor = null;
        if (filterCtx.getSelectionTree() != null)
        {
            visitor = new MDXFilterSelectionVisitor(inputMDX);
            inputMDX = visitor.generateMDX(null, filterCtx.getSelectionTree());
        }

        return inputMDX;
    }

    /*
     * build the column definitions
     */
    private String generateColumnAxis()
    {
        // Each registered column attribute set is crossjoined with the measures, and the results
        // are unioned into one axis. Columns never get NON EMPTY here.
        List<String> columnSets = new ArrayList<String>();
        for (String s : report.getColumnAttributeNames())
        {
            columnSets.add(crossJoinMeasures(s));
        }

        StringBuilder mdxColumns = new StringBuilder();
        mdxColumns.append(MDXParseUtil.unionSets(columnSets));
        mdxColumns.append(" ON COLUMNS").append(MDXGenerator.separator);
        return mdxColumns.toString();
    }

    private String generateRowAxis()
    {
        // Returns an empty string when there are no row sets, so the query then has only a column
        // axis; the leading comma separates the row axis from the column axis.
        StringBuilder mdxRows = new StringBuilder();
        if (report.getRowAttributeNames().size() > 0)
        {
            mdxRows.append(",");
            // NON EMPTY is forced for the show-calculated-measure setting even when useNonEmpty
            // was cleared.
            if (this.settings.getShowEmptyEnum() == ShowEmptyEnum.SHOW_CALCULATED_MEASURE || this.useNonEmpty)
                mdxRows.append(" NON EMPTY").append(MDXGenerator.separator);
            mdxRows.append(MDXParseUtil.unionSets(report.getRowAttributeNames()));
            mdxRows.append(" ON ROWS").append(MDXGenerator.separator);
        }
        return mdxRows.toString();
    }

    private String generateHeader()
    {
        // The header is an MDX comment line holding the execution mode; in Mondrian mode the
        // request's string form comes first.
        if (this.report.getMode() != GenerationMode.MONDRIAN)
            return "// " + this.settings.getExecutionMode() + MDXGenerator.separator;
        return "// " + this.cubeContext.toString() + " - " + this.settings.getExecutionMode() + MDXGenerator.separator;
    }

    public String generateQueryMDX(ReportContext ctx)
    {
        // Must run first, because generateCJSets and generateRowAxis read the flags it sets.
        determineNonEmptyBehavior();

        // Built before the text is assembled because in Mondrian mode it registers a formula alias
        // or calculated members, which only appear if the definition generators below run
        // afterwards.
        String slicerSet = generateSlicerMDX();

        StringBuilder mdx = new StringBuilder();
        mdx.append(generateHeader());

        mdx.append("WITH").append(MDXGenerator.separator);
        // The crossjoin sets come first in the WITH clause; the aliases and calculated members
        // after them refer to these set names.
        mdx.append(generateCJSets());
        mdx.append(generateCalculatedSetDefintionsMDX());
        mdx.append(generateCalculatedMemberDefintionsMDX());
        mdx.append("SELECT").append(MDXGenerator.separator);
        mdx.append(generateColumnAxis());
        mdx.append(generateRowAxis());

        mdx.append("FROM ");
        // The cube name comes from the ctx argument, not from this.report.
        mdx.append(CubeNameHelper.toMdxName(ctx.getReportName()));

        // Null when there is no slicer axis or it is empty, so no WHERE clause is written.
        if (slicerSet != null)
        {
            mdx.append(slicerSet);
        }

        return mdx.toString();
    }

    /**
     * Generates the MDX for the report. Does not include the actual query elements.
     * @return the validation mdx
     */
    public String generateValidationMDX()
    {
        // Carries no crossjoin sets, calculated sets or axes: only calculated members after WITH,
        // so the member formulas can be checked on their own.
        StringBuilder mdx = new StringBuilder();
        mdx.append(generateHeader());
        
        mdx.append("WITH").append(MDXGenerator.separator);
        mdx.append(generateCalculatedMemberDefintionsMDX());
        mdx.append("SELECT").append(MDXGenerator.separator);
        
        mdx.append("FROM ");
        mdx.append(CubeNameHelper.toMdxName(report.getReportName()));

        return mdx.toString();
    }

    /**
     * Wraps a set so that only tuples where at least one dependent measure is non-empty remain.
     * Example: measures [Measures].[Sales] and [Measures].[Cost] give FILTER(alias, NOT ISEMPTY
     * ([Measures].[Sales]) OR NOT ISEMPTY ([Measures].[Cost])).
     */
    private String applyNonEmptyFilter(String alias)
    {
        StringBuilder filter = new StringBuilder();
        List<Measure> measureDependencies = new ArrayList<Measure>();
        Measure sortMeasure = this.report.getSortMeasure();

        // The sort measure is checked first, so its member leads the OR chain.
        if (sortMeasure != null)
            measureDependencies.add(sortMeasure);

        measureDependencies.addAll(this.report.getMeasures().values());
        // LinkedHashSet drops duplicate member names while keeping first-seen order.
        LinkedHashSet<String> measureSet = new LinkedHashSet<String>();

        for (Measure m : measureDependencies)
        {
            // Expression measures add every measure name parsed from their expression rather than
            // their own formula.
            if (m.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION)
            {
                measureSet.addAll(MDXParseUtil.parseExpressionForMeasures(m.getExpression()));

                continue;
            }

            // Formulas that are still measure references are skipped; only resolved member text
            // can go into ISEMPTY.
            if (!MDXParseUtil.isMeasureRef(m.getFormula()))
                measureSet.add(m.getFormula());
        }

        // With nothing to test, the set is returned unfiltered rather than producing an empty
        // FILTER.
        if (measureSet.size() == 0)
            return alias;

        filter.append("FILTER(").append(alias).append(", ");
        boolean firstPass = true;

        for (String measure : measureSet)
        {
            if (!firstPass)
            {
                filter.append(" OR ");
            }

            firstPass = false;

            filter.append("NOT ISEMPTY (");
            filter.append(measure);
            filter.append(")");
        }

        filter.append(")");

        return filter.toString();
    }

    private String generateSlicerMDX()
    {
        // Returns the WHERE clause, starting on a new line, or null when there is no slicer.
        if (this.report.getSlicerAxis() == null)
        {
            return null;
        }

        List<AnalyzerHierarchy> sliceHiers = this.report.getSlicerAxis().getHierarchies();
        if (sliceHiers.isEmpty())
            return null;

        StringBuilder sb = new StringBuilder();
        sb.append(MDXGenerator.separator);
        sb.append("WHERE (");

        if (this.report.getMode() == GenerationMode.MONDRIAN)
        {
            // With the property report.mdx.slicer.crossjoin.disabled set to true, each slicer
            // hierarchy gets its own calculated member AGG(GENERATE([*NATIVE_CJ_SET_WITH_SLICER],
            // {hier.CURRENTMEMBER})) with slicer-filter solve order. The WHERE tuple lists these
            // members separated by commas.
            if (areaManager.getCVAppContext().getBooleanProperty("report.mdx.slicer.crossjoin.disabled", false) == true)
            {
                for (int i = 0; i < sliceHiers.size(); i++)
                {
                    if (i != 0)
                        sb.append(", ");

                    String hierMember = MDXParseUtil.makeSlicerMember(sliceHiers.get(i).getName());
                    StringBuilder t = new StringBuilder();
                    t.append(MDXConstants.AggTypeEnum.AGG.mdxName);
                    t.append(" (");
                    t.append("GENERATE(");
                    t.append("[*NATIVE_CJ_SET_WITH_SLICER]");
                    t.append(", {");
                    t.append(sliceHiers.get(i).getName());
                    t.append(".CURRENTMEMBER})");
                    t.append(")");
                    this.report.addSolvedFormula(hierMember, t.toString(), null, MDXSolveOrderTypeEnum.SLICER_FILTER_CALC_MEMBER);
                    sb.append(hierMember);
                }
            }
            else
            {
                // slicer tuples generated from the native crossjoin set
                String tuples = MDXParseUtil.buildGeneratedSet("[*NATIVE_CJ_SET_WITH_SLICER]", sliceHiers, false);
                this.report.addFormulaAlias("[*CJ_SLICER_AXIS]", tuples);
                sb.append("[*CJ_SLICER_AXIS]");
            }
        }

        else
        // not Mondrian
        {
            // Outside Mondrian, the registered alias of each slicer hierarchy's base members is
            // crossjoined, always with the non-empty flag true.
            List<String> singleMemberCJsets = new ArrayList<String>();

            for (AnalyzerHierarchy md : sliceHiers)
            {
                singleMemberCJsets.add((String) this.report.getFormulaAliases().get(MDXParseUtil.makeBaseMembers(md)));
            }

            sb.append(MDXParseUtil.crossJoinSets(singleMemberCJsets, true));
        }

        sb.append(")");
        return sb.toString();
    }

    private boolean isAttributeOnRows(String formula)
    {
        // Matches by exact formula string against the definition's row attributes.
        Iterable<Attribute> attributes = settings.getRowAttributeList();

        for (Attribute attr : attributes)
        {
            if (attr.getFormula().equals(formula))
                return true;
        }

        return false;
    }

    /**
     * Generate the mdx for metric top n and filters on a numeric condition.
     */
    public void generateMetricFilterMDX()
    {
        // For each numeric condition, a formula that depends on a summary measure is refused with
        // a localized ReportException. A formula that is not a measure reference is registered
        // with its format string. An exists or calculated-child builder is then chosen, and the
        // built MDX is stored as a ConditionEntry.
        ReportFilterContext queryState = this.report.getQueryState();
        MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(this.settings);
        LocalizationService localizedResources = this.areaManager.getLocalizationService();

        if (queryState.getConditions() != null)
        {
            // Computed once and shared by every condition, since they all use the same filter
            // hierarchy.
            int contextDimCount = countContextDimensions(queryState);

            for (Condition c : queryState.getConditions())
            {
                String membername = c.getFormula();

                if (resolver.formulaDependsOnSummaryMeasure(membername))
                    throw new ReportException(localizedResources.getString("ReportErrorNumericFilterOnSummary"));

                if (!MDXParseUtil.isMeasureRef(membername))
                {
                    String formatString = areaManager.getMeasureHelp(this.report.getContent(), this.report
                            .getReportName(), membername).getPresentationFieldHelp().getFormatString();
                    this.report.addMeasureName(membername, formatString);
                }

                String mdx = null;

                if (useExistsBuilder(contextDimCount, membername, "report.mdx.condition.exists.disabled"))
                {
                    mdx = generateMetricFilterMDX(new MetricContextBuilder(this.report, membername, this.cubeContext
                            .getLabel()));
                } else
                {
                    mdx = generateMetricFilterMDX(new CalculatedChildBuilder(this.report, membername));
                }

                ConditionEntry entry = new ConditionEntry(mdx, c);
                this.report.addCondition(entry);
            }
        }

        if (queryState.getTopBottom() != null)
        {
            String measureId = this.report.getQueryState().getTopBottom().getFormula();

            if (resolver.formulaDependsOnSummaryMeasure(measureId))
                throw new ReportException(localizedResources.getString("ReportErrorNumericFilterOnSummary"));

            int contextDimCount = countContextDimensions(queryState);
            // Unlike conditions, the top/bottom measure id is resolved through the report before
            // the builder choice and the build.
            measureId = this.report.resolveMeasureId(measureId);

            if (useExistsBuilder(contextDimCount, measureId, "report.mdx.topbottom.exists.disabled"))
            {
                // The text returned for top/bottom is not kept here; only condition MDX is stored
                // in a ConditionEntry.
                generateMetricFilterMDX(new MDXMetricTopBottomExistsBuilder(this.report, measureId, this.areaManager, this.cubeContext.getLabel()));
            }
            else
                generateMetricFilterMDX(new MDXMetricTopBottomBuilder(this.report, measureId, this.areaManager));
        }
    }

    private boolean useExistsBuilder(int contextDimCount, String member, String propertyKey)
    {
        // Example: a non-null label, 3 context dimensions, a non-AGG member and the property unset
        // give true. Any one of a null label, a count of 1, an AGG member or the property set
        // gives false.
        boolean useExists = true;

        // the exists builder needs a context label and more than one context dimension;
        // AGG measures and a disabling property always fall back to the plain builder.
        if (this.cubeContext.getLabel() == null || contextDimCount <= 1 || this.report.getAggType(member) == AggTypeEnum.AGG
                || CVBaseAppContext.getInstance().getBooleanProperty(propertyKey, false) == true)
            useExists = false;

        return useExists;
    }

    private int countContextDimensions(ReportFilterContext queryState)
    {
        // Counts the hierarchies that come after the filter hierarchy on its axis, plus the whole
        // of the other axis's visible hierarchies when appropriate. It calls
        // getFilterHierarchy().getName(), so a filter hierarchy must be set.
        boolean onSecondaryAxis = false;
        int matchingDimCount = 0;

        if (this.report.getSecondaryAxis() != null)
        {
            for (AnalyzerHierarchy md : this.report.getSecondaryAxis().getHierarchies())
            {
                // The flag is set only after the increment check, so the filter hierarchy itself
                // is not counted, only those after it.
                if (onSecondaryAxis == true)
                    matchingDimCount++;

                if (md.getName().equals(queryState.getFilterHierarchy().getName()))
                    onSecondaryAxis = true;
            }

            // Example: secondary [A, B] without the filter, primary [C, F, D, E] with filter F:
            // this gives 2 (if both are visible), then the primary loop adds D and E for 4.
            if (onSecondaryAxis == false)
            {
                matchingDimCount = this.report.getSecondaryAxis().countVisibleHierarchies();
            } else
            {
                // Example: secondary [A, F, B] with filter F counts B as 1, then adds the primary
                // axis's visible hierarchy count.
                matchingDimCount += this.report.getPrimaryAxis().countVisibleHierarchies();
            }
        }

        // The flag is reused here to mean the filter was found on the primary axis; without a
        // secondary axis, only this loop counts.
        if (onSecondaryAxis == false)
        {
            for (AnalyzerHierarchy md : this.report.getPrimaryAxis().getHierarchies())
            {
                if (onSecondaryAxis == true)
                    matchingDimCount++;

                if (md.getName().equals(queryState.getFilterHierarchy().getName()))
                    onSecondaryAxis = true;
            }
        }

        return matchingDimCount;
    }

    /**
     * Generate the mdx for metric top n and filters on a numeric condition.
     */
    private String generateMetricFilterMDX(MdxMeasureBuilder measureBuilder)
    {
        QueryAxis secondaryAxis = null;
        QueryAxis primaryAxis = null;
        // The axis holding the filter level is passed last: when that level's key is a row
        // attribute, the secondary axis goes first, and otherwise the primary axis goes first.
        // endBuild returns the builder's MDX.
        LevelFilter sortAttr = this.report.getQueryState().getFilterLevel();

        secondaryAxis = this.report.getSecondaryAxis();
        primaryAxis = this.report.getPrimaryAxis();

        if (isAttributeOnRows(sortAttr.getKey()))
        {
            measureBuilder.buildMeasure(this.report, secondaryAxis);
            measureBuilder.buildMeasure(this.report, primaryAxis);
        } else
        {
            measureBuilder.buildMeasure(this.report, primaryAxis);
            measureBuilder.buildMeasure(this.report, secondaryAxis);
        }

        return measureBuilder.endBuild(this.report);
    }

    /**
     * Build the mdx that sorts the detail cells.
     */
    public void generateSortedMeasureMDX()
    {
        // Needs a sort measure to be set; only the primary axis is passed to the sort builder, and
        // the text returned by endBuild is not kept.
        String measureFormula = this.report.getMeasureFormula(this.report.getSortMeasure().getId());
        MdxMeasureBuilder builder = new MDXMetricSortBuilder(this.report, measureFormula);
        builder.buildMeasure(this.report, this.report.getPrimaryAxis());
        builder.endBuild(this.report);
    }

    /*
     * count the number of hierarchies on all axes
     */
    private int getReportDimensionCount(ReportContext ctx)
    {
        // The total includes the [Measures] hierarchy when it sits on the primary axis;
        // generateMeasuresMDX compares this sum with 2.
        int n = ctx.getPrimaryAxis().getHierarchyCount();
        if (ctx.getSecondaryAxis() != null)
        {
            n += ctx.getSecondaryAxis().getHierarchyCount();
        }

        if (ctx.getSlicerAxis() != null)
        {
            n += ctx.getSlicerAxis().getHierarchyCount();
        }

        return n;
    }

    /**
     * <p>
     * Assemble the mdx statements for resolving dependencies between measures. Calculated measures and trend measures
     * will need to be resolved, in proper dependency order.
     * </p>
     */
    public void generateMeasuresMDX()
    {
        // Resolves measure dependencies so each measure's dependencies get their MDX first; that
        // way getMeasureFormula finds a generated formula for any id a later measure refers to.
        Level measureLevel = this.areaManager.getHierarchyLevel(this.report.getContent(), this.settings.getCube(), "[Measures].[MeasuresLevel]");
        QueryAxis primaryAxisSettings = this.report.getPrimaryAxis();

        MDXMeasureDependencyResolver resolver = null;
        List<Measure> orderedSolves = null;
        int requestedSelectedMeasureCount = this.settings.getMeasures().size();

        resolver = new MDXMeasureDependencyResolver(this.settings);
        orderedSolves = resolver.resolveOrder();

        for (Measure measure : orderedSolves)
        {
            generateMeasureMDX(measure);
        }
        
        // Now we can generate measures as they have the correct formula now.
        if (settings.getExecutionMode() != ReportDefinition.ExecutionMode.GET_MEMBERS_BY_LEVEL)
        {

            // Selected measures become members of the primary axis using their generated formulas,
            // except in get-members-by-level mode.
            for (Measure measure : this.settings.getMeasures())
            {
                // No need to resolve again since the order is resolved anyway.
                String measureFormula = this.report.getMeasureFormula(measure.getId());

                primaryAxisSettings.addMember(new AnalyzerMember(measureFormula, measureLevel));
            }
        }

        // Example: no selected measures with 3 hierarchies in total uses the cube's default
        // measure; no measures with exactly 2 hierarchies, or get-members-by-level mode, falls to
        // the constant [*ZERO] member. With measures selected and not in that mode, nothing more
        // is added.
        if (this.settings.getExecutionMode() != ExecutionMode.GET_MEMBERS_BY_LEVEL
                && (requestedSelectedMeasureCount != 0 || getReportDimensionCount(this.report) != 2))
        {
            if (requestedSelectedMeasureCount == 0)
            {
                String name = null;

                try
                {
                    // The default measure's unique name is treated as a plain VALUE measure, so it
                    // gets the same formatting as any selected measure.
                    name = measureLevel.getHierarchy().getDefaultMember().getUniqueName();
                } catch (OlapException e)
                {
                    throw new RuntimeException("Unable to get default member from measure dimensions", e);
                }

                Measure measure = new Measure();
                measure.setFormula(name);
                measure.setMeasureTypeEnum(MeasureTypeEnum.VALUE);
                
                String measureFormula = generateMeasureMDX(measure);
                
                primaryAxisSettings.addMember(new AnalyzerMember(measureFormula, measureLevel));
            }
        }
        // There are no measures, produce a 0 column when generating
        // getmembers-by-level-- the value does not matter.
        else
        {
            primaryAxisSettings.addMember(new AnalyzerMember("[Measures].[*ZERO]", measureLevel));
            // The constant member is given schema-measure solve order and the fixed formula 0.
            this.report.addSolvedFormula("[Measures].[*ZERO]", "0", null, MDXSolveOrderTypeEnum.SCHEMA_MEASURE);
        }
    }

    public void generateMeasuresMDXForValidation(String segmentMeasureId)
    {
        // The assertion applies only when Java assertions are enabled.
        List<Measure> selectedMeasures = this.settings.getMeasures();
        assert(selectedMeasures.size() > 0);
        List<Measure> orderedSolves = null;
        MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(this.settings);
        orderedSolves = resolver.resolveOrder();
        
        // Only the measure whose id equals segmentMeasureId keeps its real expression; every other
        // expression measure is checked as 0, so only the target's formula is checked.
        for (Measure m : orderedSolves)
        {
            boolean isTargetMeasure = false;
            if (m.getId().equals(segmentMeasureId))
                isTargetMeasure = true;
            
            generateMeasureMDXForValidation(m, isTargetMeasure);
        }
    }
    
    /**
     * Build mdx for the supported measure types.
     */
    private String generateMeasureMDX(Measure measure)
    {
        // Produces the MDX member name that stands for a measure and records it. VALUE references
        // are resolved and wrapped in a calculated member, and plain formulas are wrapped only
        // when a format string applies. Expressions have their references substituted. Trend and
        // summary types go to their own builders.
        String formatString = ReportUtil.getMeasureFormat(this.report.getContent(), measure, this.areaManager, this.settings);
        String measureTemplate = null;

        switch (measure.getMeasureTypeEnum())
        {
            case VALUE:

                measureTemplate = measure.getFormula();

                if (MDXParseUtil.isMeasureRef(measureTemplate))
                {
                    // A reference points to an already-generated measure, so its formula exists
                    // because of the resolved solve order.
                    measureTemplate = this.report.getMeasureFormula(measureTemplate);
                    measureTemplate = generateCalculatedMeasure(measure, measureTemplate, formatString);
                }
                else if (formatString != null)
                {
                    // we have a formatstring, so make a calculated
                    // member to apply the formatstring.
                    measureTemplate = generateFormattedMeasure(measureTemplate, formatString);
                }

                break;

            case EXPRESSION:
                String exp = measure.getExpression();
                for (String s : MDXParseUtil.parseExpressionForMeasureReferences(exp))
                {
                    String member = this.report.getMeasureFormula(s);
                    // String.replace substitutes every literal occurrence of the reference id with
                    // the referenced measure's member text.
                    exp = exp.replace(s, member);
                }

                measureTemplate = generateCalculatedMeasure(measure, exp, formatString);

                break;

            case TREND:
                measureTemplate = generateTrendMeasure(measure, formatString);
                break;

            case PCTOF:
            case RSUM:
            case PCTRSUM:
            case RANK:
                measureTemplate = generateSummaryMetricMDX(measure, formatString);
                break;

            default:
                throw new IllegalStateException("Unknown measure type: " + measure.getMeasureTypeEnum());
        }

        // An explicit solve order needs a calculated member to hold it. When the template is still
        // a plain member with no solved formula, it is wrapped in a new calculated member first.
        if (measure.getSolveOrder() != null)
        {
            CalculatedMemberDefinition cmd = this.report.getSolvedFormula(measureTemplate);

            if (cmd == null)
            {
                measureTemplate = generateCalculatedMeasure(measure, measureTemplate, formatString);
                cmd = this.report.getSolvedFormula(measureTemplate);
            }

            cmd.setSolveOrder(measure.getSolveOrder().intValue());
        }

        // The formula, measure and format are registered under the final template, so later
        // measures and the axis code see the wrapped name.
        this.report.addMeasureFormula(measure, measureTemplate);

        this.report.addMeasure(measureTemplate, measure);
        this.report.addMeasureName(measureTemplate, formatString);

        return measureTemplate;
    }
    
    private String generateMeasureMDXForValidation(Measure measure, boolean forTargetMeasure)
    {
        // Like generateMeasureMDX but without format strings or solve orders; trend and summary
        // measures become the literal 0.
        String measureTemplate = null;

        switch (measure.getMeasureTypeEnum())
        {
            case VALUE:
                measureTemplate = measure.getFormula();

                if (MDXParseUtil.isMeasureRef(measureTemplate))
                {
                    measureTemplate = this.report.getMeasureFormula(measureTemplate);
                    measureTemplate = generateCalculatedMeasure(measure, measureTemplate, null);
                }
                break;

            case EXPRESSION:
                String exp;
                
                if (forTargetMeasure == true)
                {
                    exp = measure.getExpression();
                    for (String s : MDXParseUtil.parseExpressionForMeasureReferences(exp))
                    {
                        String member = this.report.getMeasureFormula(s);
                        exp = exp.replace(s, member);
                    }
                }
                else
                {
                    exp = "0";
                }

                measureTemplate = generateCalculatedMeasure(measure, exp, null);

                break;

            default:
                // For trend, summary metrics, return a place holder
                // measure, reduces need for conditional mdx generation.
                measureTemplate = "0";
                break;

        }

        this.report.addMeasureFormula(measure, measureTemplate);

        return measureTemplate;
    }
    
    private String generateFormattedMeasure(String measure, String formatString)
    {
        // Example: nextId returning 7 gives [Measures].[*FORMATTED_MEASURE_7], whose formula is
        // the raw measure with the format string.
        StringBuilder calcName = new StringBuilder();
        calcName.append("[Measures].[");
        calcName.append("*FORMATTED_MEASURE_");
        calcName.append(this.report.nextId());
        calcName.append("]");

        String name = calcName.toString();

        this.report.addSolvedFormula(name, measure, formatString, MDXSolveOrderTypeEnum.FORMATTED_MEASURE);

        return name;
    }

    /*
     * generate a place holder for a calculated measure
     */
    private String generateCalculatedMeasure(Measure measure, String expression, String formatString)
    {
        // Registers the expression under a freshly made calculated member name with the solve
        // order chosen from the measure's subtotal setting.
        String name = MDXParseUtil.makeCalculatedMeasure(this.report);
        MDXSolveOrderTypeEnum solveType = decideSmartNonSmartSolveOrder(measure);
        this.report.addSolvedFormula(name, expression, formatString, solveType);

        return name;
    }

    /*
     * generate a series of calculated measures to solve for
     * a trend measure over multiple dimensions.
     */
    private String generateTrendMeasure(Measure measure, String formatString)
    {
        // The amount is dereferenced with intValue in appendTrendContext, so it must be set; the
        // assertion checks this only when assertions are enabled.
        TrendFacet trendFacet = measure.getTrendFacet();
        assert (trendFacet.getAmount() != null);

        String baseMeasureId = measure.getFormula();

        if (MDXParseUtil.isMeasureRef(baseMeasureId))
            baseMeasureId = this.report.getMeasureFormula(baseMeasureId);

        StringBuilder hangerName = null;
        // generate a series of smart nested calculated measures
        // to solve for contexts over multiple dimensions.
        hangerName = new StringBuilder(MDXParseUtil.makeCalculatedMeasure(this.report));
        // getCurrentId is read after makeCalculatedMeasure has run for the hanger, and the value
        // is used to name the trend context members.
        String expression = expandExpression(measure, this.report.getCurrentId(), formatString);
        this.report.addSolvedFormula(hangerName.toString(), expression, formatString,
        		MDXSolveOrderTypeEnum.SMART_MEASURE);

        StringBuilder expr = null;
        
        // difference and percent change trends compare the
        // base measure with the trend measure.
        if (!(trendFacet.getTrendTypeEnum() == TrendTypeEnum.VALUE || 
                trendFacet.getTrendTypeEnum() == TrendTypeEnum.MOVING_AVG
                || trendFacet.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM))
        {
            expr = new StringBuilder();

            // Example: base 120 and trend value 100 give DIFFERENCE 20 and PCT_CHANGE (120 -
            // 100)/100 = 0.2.
            if (trendFacet.getTrendTypeEnum() == TrendTypeEnum.DIFFERENCE)
            {
                expr.append(baseMeasureId).append(" - ").append(hangerName);
            }
            else if (trendFacet.getTrendTypeEnum() == TrendTypeEnum.PCT_CHANGE)
            {
                expr.append("(").append(baseMeasureId).append(" - ").append(hangerName).append(")")
                    .append("/").append(hangerName);
            }

            StringBuilder measureId = new StringBuilder(MDXParseUtil.makeCalculatedMeasure(this.report));
            this.report.addSolvedFormula(measureId.toString(), expr.toString(), formatString,
            		MDXSolveOrderTypeEnum.SMART_MEASURE);
            
            return measureId.toString();
        }

        return hangerName.toString();
    }

    /*
     * pick the solve order for the calculated member
     */
    private MDXSolveOrderTypeEnum decideSmartNonSmartSolveOrder(Measure measure)
    {
        // Schema order by default; measures that calculate subtotals from their formula get smart
        // order.
        MDXSolveOrderTypeEnum solveOrderType = MDXSolveOrderTypeEnum.SCHEMA_MEASURE;

        if (measure.isCalculateSubtotalsUsingFormula())
            solveOrderType = MDXSolveOrderTypeEnum.SMART_MEASURE;

        return solveOrderType;
    }

    /*
     * generate a big nasty mdx expression to resolve trend measures over multiple dimensions.
     */
    private String expandExpression(Measure measure, String id, String formatString)
    {
        // The body starts as the bare measure id; the recursion then replaces ids in it with
        // formulas and (expression, hanger) tuples. The one-element array is a counter shared by
        // all recursion levels, so each hanger name gets its own suffix.
        StringBuilder body = new StringBuilder(measure.getId());
        expandHelper(body, measure, id, new int[]
        { 0 }, new ArrayList<TrendFacet>(), formatString);
        return body.toString();
    }

    /*
     * recursively solve for the facets of the multi-dimensional trend measure.
     */
    private void expandHelper(StringBuilder body, Measure measure, String id, int n[],
            List<TrendFacet> context, String formatString)
    {
        MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(this.settings);

        // A measure that does not depend on a trend ends the recursion with its already-generated
        // formula and whatever facets have been gathered.
        if (resolver.measureDependsOnTrend(measure) == false)
        {
            String measureId = measure.getId();
            String formula = this.report.getMeasureFormula(measureId);
            expandTerminate(body, measure, id, n, context, formatString, formula);
            return;
        }

        String formula = measure.getFormula();

        if (formula != null && MDXParseUtil.isMeasureRef(formula))
            formula = this.report.getMeasureFormula(formula);

        // A formula that resolves to a non-calculated member is a base value; its own facet joins
        // the context before the recursion ends.
        if (formula != null && (!MDXParseUtil.isCalculatedMeasure(formula)))
        {
            context.add(measure.getTrendFacet());
            expandTerminate(body, measure, id, n, context, formatString, formula);
            return;
        }

        String measureId = measure.getId();

        // Replacement targets the first occurrence of the id in the body text; the id is expected
        // to be present there.
        int index = body.indexOf(measureId);

        TrendFacet trendFacet = measure.getTrendFacet();

        // if the measure has a trend facet, record it in the context,
        // substitute its formula into the body and follow its dependency.
        if (trendFacet != null)
        {
            context.add(trendFacet);
            String solveMember = measure.getFormula();
            body.replace(index, index + measureId.length(), solveMember);
            List<Measure> subMeasures = resolver.findMeasureDependency(measure, false);
            // A trend measure follows only its first dependency.
            Measure child = subMeasures.get(0);

            expandHelper(body, child, id, n, context, formatString);
        }
        else
        // otherwise build the nested measures until we find the bottom.
        {
            List<Measure> subMeasures = resolver.findMeasureDependency(measure, false);
            StringBuilder replacement = new StringBuilder();
            replacement.append("(").append(measure.getExpression()).append(")");
            body.replace(index, index + measureId.length(), replacement.toString());

            for (Measure subMeasure : subMeasures)
            {
                // Each sub-measure gets its own copy of the context so facets from one branch do
                // not leak into its siblings, while the counter keeps advancing across branches.
                expandHelper(body, subMeasure, id, n, new ArrayList<TrendFacet>(context), formatString);
                n[0]++;
            }
        }
    }

    /*
     * register the nested trend context as a hanger member
     */
    private void expandTerminate(StringBuilder body, Measure measure, String id, int n[],
            List<TrendFacet> context, String formatString, String expression)
    {
        // Example: label L, id 5 and counter 0 give L.[TrendContext_5_0]; the gathered facets
        // become its PARALLELPERIOD formula. The first occurrence of the measure id in the body
        // becomes (expression, L.[TrendContext_5_0]).
        StringBuilder hangerName = new StringBuilder(this.cubeContext.getLabel());
        hangerName.append(".[TrendContext_");
        hangerName.append(id).append("_").append(n[0]).append("]");

        String temp = appendTrendContext(context);

        this.report.addSolvedFormula(hangerName.toString(), temp, formatString, MDXSolveOrderTypeEnum.TREND_HANGER_MEMBER);

        String measureId = measure.getId();
        int idx = body.indexOf(measureId);
        body.replace(idx, idx + measureId.length(), "(" + expression + ", " + hangerName + ")");
    }

    private String appendTrendContext(List<TrendFacet> context)
    {
        // Turns the gathered facets into a PARALLELPERIOD expression; the context must hold at
        // least one facet because get(0) is read unconditionally.
        String attrRef = null;
        String hierarchyName = null;
        int n;

        int i = 0;
        int l = context.size();

        TrendFacet trendFacet = context.get(i);

        // LAG keeps the amount positive and any other direction negates it. Example: LAG 1 on
        // [Time].[Month] gives PARALLELPERIOD([Time].[Month], 1, [Time].CURRENTMEMBER), and amount
        // 2 in the other direction gives -2.
        n = trendFacet.getTrendDirectionEnum() == TrendDirectionEnum.LAG ? trendFacet.getAmount().intValue() : -trendFacet.getAmount().intValue();

        attrRef = trendFacet.getTrendAttributeFormula();
        hierarchyName = MDXParseUtil.extractHierarchy(attrRef, this.settings.isSelectionFlag());
        StringBuilder body = new StringBuilder();

        body.append("PARALLELPERIOD").append("(").append(attrRef).append(", ").append(n).append(", ").append(hierarchyName)
                .append(".CURRENTMEMBER").append(")");

        i = 1;

        // chase through any nested facets
        if (l > 1)
        {
            // wraps the parallel period calc
            body.insert(0, "(");

            for (; i < l; i++)
            {
                trendFacet = context.get(i);

                n = trendFacet.getTrendDirectionEnum() == TrendDirectionEnum.LAG ? trendFacet.getAmount().intValue() : -trendFacet.getAmount().intValue();

                attrRef = trendFacet.getTrendAttributeFormula();
                hierarchyName = MDXParseUtil.extractHierarchy(attrRef, this.settings.isSelectionFlag());

                StringBuilder facetMember = new StringBuilder(hierarchyName).append(".CURRENTMEMBER");
                // Searches for the last place where this facet's hierarchy CURRENTMEMBER already
                // appears in the body.
                int index = body.lastIndexOf(facetMember.toString());

                // reuse any existing parallelperiod function?
                if (index != -1)
                {
                    StringBuilder argument = new StringBuilder();
                    argument.append("PARALLELPERIOD").append("(").append(attrRef).append(", ").append(n).append(", ")
                            .append(hierarchyName).append(".CURRENTMEMBER").append(")");
                    // Starting at index - 1 also takes the space before the match, so a second
                    // facet on the same hierarchy nests: PARALLELPERIOD(a1, 1,PARALLELPERIOD(a2,
                    // 2, [Time].CURRENTMEMBER)).
                    body.replace(index - 1, index + facetMember.length(), argument.toString());
                }
                else
                {
                    // A facet on a different hierarchy is added as another element of the tuple
                    // opened above.
                    body.append(", PARALLELPERIOD").append("(").append(attrRef).append(", ").append(n).append(", ")
                            .append(hierarchyName).append(".CURRENTMEMBER").append(")");
                }
            }

            body.append(")");
        }
        // moving sum and moving average aggregate over a range
        // that ends at the trend context.
        trendFacet = context.get(0);
        // Whether the result becomes a moving aggregate is decided by the first facet alone,
        // giving SUM( or AVG( hier.CURRENTMEMBER.PREVMEMBER : body ).
        hierarchyName = MDXParseUtil.extractHierarchy(trendFacet.getTrendAttributeFormula(), this.settings.isSelectionFlag());
        if (trendFacet.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM || trendFacet.getTrendTypeEnum() == TrendTypeEnum.MOVING_AVG)
        {
            StringBuilder temp = new StringBuilder();

            if (trendFacet.getTrendTypeEnum() == TrendTypeEnum.MOVING_SUM)
                temp.append("SUM").append("(");
            else
                temp.append("AVG").append("(");

            temp.append(hierarchyName).append(".CURRENTMEMBER.PREVMEMBER : ")
                    .append(body.toString()).append(")");

            body = temp;
        }

        return body.toString();
    }

    /*
     * assemble mdx for summary metrics.
     */
    private String generateSummaryMetricMDX(Measure measure, String formatString)
    {
        // Percent-of, running sum and rank are built in one step. A percent running sum first
        // builds a running sum of the same formula with the same across and break settings, then
        // builds the percentage.
        String nom = null;
        SummaryFacet summaryFacet = measure.getSummaryFacet();

        if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF || measure.getMeasureTypeEnum() == MeasureTypeEnum.RSUM ||
            measure.getMeasureTypeEnum() == MeasureTypeEnum.RANK)
        {
            nom = processSummaryMetric(measure, formatString);
        }
        else if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM)
        {
            // build a running sum of the base measure first.
            Measure rsum = new Measure();
            rsum.setFormula(measure.getFormula());

            SummaryFacet prsumFacet = new SummaryFacet();
            rsum.setMeasureTypeEnum(MeasureTypeEnum.RSUM);
            prsumFacet.setSummaryAcrossEnum(summaryFacet.getSummaryAcrossEnum());
            // The helper running sum takes the report's non-visual totals setting, not the
            // original facet's.
            prsumFacet.setUseNonVisualTotals(this.settings.isUseNonVisualTotals());
            prsumFacet.setBreakAttributeFormula(summaryFacet.getBreakAttributeFormula());
            rsum.setSummaryFacet(prsumFacet);

            String rsumId = processSummaryMetric(rsum, formatString);

            // The running sum's member name is stored on the report before the percentage is
            // built.
            this.report.setName(rsumId);
            nom = processSummaryMetric(measure, formatString);
        }

        return nom;
    }

    private String processSummaryMetric(Measure measure, String formatString)
    {
        // Picks the axis to summarise across: COLS uses the primary axis and COLUMN, ROWS the
        // secondary axis and ROW. LABEL uses whichever axis holds the break attribute, checking
        // the primary axis first.
        AxisType summaryAxis = null;
        SummaryFacet summaryFacet = measure.getSummaryFacet();
        SummaryAcrossEnum summaryAcross = summaryFacet.getSummaryAcrossEnum();

        QueryAxis myPrimaryAxis = null;
        QueryAxis mySecondaryAxis = null;
        LevelFilter label = null;

        if (summaryAcross == SummaryAcrossEnum.COLS)
        {
            summaryAxis = AxisType.COLUMN;
            myPrimaryAxis = this.report.getPrimaryAxis();
        }
        else if (summaryAcross == SummaryAcrossEnum.ROWS)
        {
            summaryAxis = AxisType.ROW;
            mySecondaryAxis = this.report.getSecondaryAxis();
        }
        else if (summaryAcross == SummaryAcrossEnum.LABEL)
        {
            label = this.report.getPrimaryAxis().getAttribute(summaryFacet.getBreakAttributeFormula());

            if (label != null)
            {
                summaryAxis = AxisType.COLUMN;
                myPrimaryAxis = this.report.getPrimaryAxis();
            }
            else
            // attribute is on the rows
            {
                label = this.report.getSecondaryAxis().getAttribute(summaryFacet.getBreakAttributeFormula());
                summaryAxis = AxisType.ROW;
                mySecondaryAxis = this.report.getSecondaryAxis();
            }

            assert (label != null);
        }

        MDXMetricBuilder builder = null;
        MeasureTypeEnum measureType = measure.getMeasureTypeEnum();

        if (measureType == MeasureTypeEnum.PCTOF || measureType == MeasureTypeEnum.PCTRSUM)
        {
            AggTypeEnum aggType = this.report.getMeasureAggType(measure.getFormula());

            // Pushdown is used only when allowed and the base measure aggregates with AGG; other
            // cases use the plain percentage builder.
            if (this.report.isPushdownAllowed() && aggType == AggTypeEnum.AGG)
                builder = new MDXMetricBuilderPctPushdown(this.report, measure, label, this.settings.isUseNonVisualTotals());
            else
                builder = new MDXMetricBuilderPct(this.report, measure, label, this.settings.isUseNonVisualTotals());
        }
        else if (measureType == MeasureTypeEnum.RSUM)
            builder = new MDXMetricBuilderRSUM(this.report, measure, label);
        else if (measureType == MeasureTypeEnum.RANK)
            builder = new MDXMetricBuilderRank(this.report, measure, label);

        // A null summary axis, when no across option matched, makes the builder run over both
        // axes.
        if (summaryAxis == AxisType.COLUMN || summaryAxis == null)
            builder.buildMeasure(this.report.getPrimaryAxis());

        if (this.report.getSecondaryAxis() != null
                && (summaryAxis == AxisType.ROW || summaryAxis == null))
        {
            builder.buildMeasure(this.report.getSecondaryAxis());
        }

        // Only running sums record the summary axis on the report.
        if (measureType == MeasureTypeEnum.RSUM)
            this.report.setAxis(summaryAxis);

        return builder.endBuild(formatString);
    }

    /*
     * choose whether we use nonempty and a filter to solve for empties.
     */
    private void determineNonEmptyBehavior()
    {
        // A single ordered set means the query has one aggregated set; with no selected measures,
        // NON EMPTY is then turned off.
        boolean isAggFilter = false;

        if (this.report.getOrderNames().size() == 1)
            isAggFilter = true;

        // Example: one ordered set, two measures and show-empty off leave useNonEmpty true and set
        // nonEmptyFilter, so [*NATIVE_CJ_SET] is wrapped in a NOT ISEMPTY filter. With show-empty
        // on, both flags end up false.
        if (isAggFilter && this.settings.getMeasures().size() == 0)
        {
            this.useNonEmpty = false;
        }

        MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(this.settings);

        // a single ordered set or rank based summary measures
        // need an explicit non empty filter.
        if (isAggFilter || resolver.reportContainsRankBasedSummaryMeasure())
        {
            this.nonEmptyFilter = true;
        }

        // the user can override non empty behavior
        if (this.settings.isShowEmpty())
        {
            this.useNonEmpty = false;
            this.nonEmptyFilter = false;
        }
    }

    /**
     * Produces named sets:<br />
     * <br />
     * <ul>
     * <li>
     * 
     * every filtered hierarchy gets a named set generated from the native crossjoin set:
     * <code>SET [Axis(0).Dimension(1).Geography].[Geography].[City] AS 
     *  'GENERATE([*NATIVE_CJ_SET], {[Geography].CURRENTMEMBER})'</code></li>
     * 
     * <li>
     * 
     * every pinned hierarchy gets a named set generated from the metric crossjoin set:<br />
     * <code>SET [Axis(0).Dimension(0).Geography].[Geography].[City] AS 
     * 'GENERATE([*METRIC_CJ_SET], {[Geography].CURRENTMEMBER})'</code></li>
     * 
     * </ul>
     */
    public String generateCalculatedSetDefintionsMDX()
    {
        // Hierarchies from both display axes are scanned; a hierarchy that is both filtered and
        // pinned gets two aliases, one over each crossjoin set.
        List<AnalyzerHierarchy> hierarchies = new ArrayList<AnalyzerHierarchy>(this.report.getPrimaryAxis().getHierarchies());

        if (this.report.getSecondaryAxis() != null)
        {
            hierarchies.addAll(this.report.getSecondaryAxis().getHierarchies());
        }

        String tuple = null;

        for (AnalyzerHierarchy hierarchy : hierarchies)
        {
            if (hierarchy.isFiltered())
            {
                tuple = MDXParseUtil.makeGeneratedMembers(hierarchy, false);

                StringBuilder definition = new StringBuilder();
                definition.append("GENERATE").append("(").append("[*NATIVE_CJ_SET]").append(", {")
                        .append(hierarchy.getName()).append(".CURRENTMEMBER})");
                this.report.addFormulaAlias(tuple, definition.toString());
            }

            if (hierarchy.isPinned())
            {
                tuple = MDXParseUtil.makeGeneratedMembers(hierarchy, true);

                StringBuilder definition = new StringBuilder();
                definition.append("GENERATE").append("(").append("[*METRIC_CJ_SET]").append(", {")
                          .append(hierarchy.getName()).append(".CURRENTMEMBER})");
                
                this.report.addFormulaAlias(tuple, definition.toString());
            }
        }

        StringBuilder spec = new StringBuilder();
        String aliasName = null;

        // Every formula alias registered so far is written out, including those from axis
        // generation and the slicer, as one SET line each in the map's key order.
        for (String key : this.report.getFormulaAliases().keySet())
        {
            aliasName = key;
            spec.append("SET ").append(aliasName).append(" AS ").append("'")
                .append(MDXParseUtil.escapeSingleQuotes((String) this.report.getFormulaAliases().get(aliasName))).append("'")
                .append(MDXGenerator.separator);
        }

        return spec.toString();
    }

    /*
     * assemble the calculated member definitions in name order.
     */
    public String generateCalculatedMemberDefintionsMDX()
    {
        // Members are written in String sort order of their names, so for example
        // *FORMATTED_MEASURE_10 sorts before *FORMATTED_MEASURE_9. Each definition is appended
        // through its string form.
        List<String> solveOrderMembers = new ArrayList<String>(this.report.getSolvedFormulas().keySet());
        Collections.sort(solveOrderMembers);
        StringBuilder spec = new StringBuilder();

        for (String name : solveOrderMembers)
        {
            spec.append("MEMBER ").append(name).append(" AS ").append(this.report.getSolvedFormula(name))
                .append(MDXGenerator.separator);
        }

        return spec.toString();
    }

    /**
     * A line break followed by a space; every clause and definition in the generated MDX ends with
     * it.
     */
    public static final String separator = MDXConstants.LINE_SEPARATOR + " ";
}
