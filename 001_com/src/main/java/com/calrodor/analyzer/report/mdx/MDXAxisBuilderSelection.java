/*
 * Builds the MDX set expression for the members selected on one report axis. buildAxis passes each
 * hierarchy in the inherited members list to buildDimension, which registers named formulas in the
 * shared ReportContext baseMeasure and queues non-measure hierarchies in extraMembers. endBuild
 * cross joins the queued hierarchies. For the row axis, or for a column axis that holds
 * non-measure hierarchies, it also aliases the cross join and an ORDER over it, and returns the
 * ordered alias. Levels that are filtered rather than visible take their set from the first of
 * three filter visitors that yields MDX.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.QueryAxis.AxisType;
import com.calrodor.analyzer.report.FilterExpression;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportContext.GenerationMode;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.ReportService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

public class MDXAxisBuilderSelection extends AxisBuilder implements Serializable {

  private static final long serialVersionUID = 1140901262179550427L;

  ReportRequest sortSettings;
  ReportDefinition filterSettings;
  ReportService memberSource;
  /**
   * Supplies the sort-by-UI configuration flag and the parent-child test in sortEnumToMDX, and is
   * handed to two of the filter visitors.
   */
  AnalysisAreaManager areaManager;

  public MDXAxisBuilderSelection(
    ReportContext mdxContext,
    QueryAxis axis,
    ReportService memberSource,
    AnalysisAreaManager areaManager,
    ReportRequest sortSettings,
    ReportDefinition advancedReportSettings) {
    super(mdxContext, axis);
    this.memberSource = memberSource;
    this.sortSettings = sortSettings;
    this.filterSettings = advancedReportSettings;
    this.areaManager = areaManager;
  }

  @Override
  public String buildAxis() {
    // Hierarchies are handled in list order, which becomes the order of extraMembers and therefore
    // of the cross join.
    for (AnalyzerHierarchy h : members) {
      buildDimension(h);
    }

    return endBuild();
  }

  /**
   * For each member of the hierarchy's last level filter, registers a calculated display member
   * defined as AGGREGATE (FILTER(generated members, parent filter built from that child)) and
   * returns the display member names. For example, two selected members give two formulas and two
   * names. buildDimension ignores the returned list.
   */
  public List<String> addCalculatedDisplayMembers(
    ReportContext mdxContext,
    AnalyzerHierarchy h) {

    LevelFilter levelItem = h.getLastMember();
    LevelFilter allLevel = h.getDefaultMember();
    List<String> aggMembers = new ArrayList<String>();

    // The hierarchy's position in the context is passed as the solve-order offset for every
    // formula this call registers.
    int offset = h.getPosition(mdxContext);

    for (Member m : levelItem.getMembers()) {
      String displayMember = MDXParseUtil.makeDisplayMember(m
          .getUniqueName());

      StringBuilder filterExpr = new StringBuilder();
      filterExpr.append(AggTypeEnum.AGG.mdxName);
      filterExpr.append(" (");
      filterExpr.append("FILTER(");
      filterExpr.append(MDXParseUtil.makeGeneratedMembers(h,
          mdxContext.hasQueryCondition()));
      filterExpr.append(",");
      filterExpr
          .append(MDXParseUtil.generateParentMemberFilterUsingChild(
              allLevel, levelItem, m));
      filterExpr.append("))");
      mdxContext.addSolvedFormulaWithOffset(displayMember,
          filterExpr.toString(), null,
          MDXSolveOrderType.MDXSolveOrderTypeEnum.AGG_CALC_MEMBER,
          offset);
      aggMembers.add(displayMember);
    }
    return aggMembers;
  }

  public void buildDimension(AnalyzerHierarchy h) {
    // Measures are aliased to a literal set of the selected measures and return early, so they
    // never enter extraMembers or the cross join.
    if (h.isMeasures()) {
      LevelFilter level = h.getDefaultMember();
      String displayMember = MDXParseUtil.makeBaseMembers(h);
      // just inline the members as a set.
      String tupleSet = buildSetFromMembers(level.getMembers());
      baseMeasure.addFormulaAlias(displayMember, tupleSet);
      return;
    }

    extraMembers.add(h);

    // Calculated display members are added only when isLastAfterDefault holds, while the base
    // member set is added in every case.
    if (h.isLastAfterDefault()) {
      addCalculatedDisplayMembers(baseMeasure, h);
    }
    addDimensionMembers(h);
  }

  /**
   * Registers the base member alias in the order list, then defines it. A visible level uses every
   * member of its last level filter's key; for example, key K gives K.MEMBERS. Otherwise the query
   * state must hold a predicate for the hierarchy name, and the visitors turn that predicate into
   * a set.
   */
  private void addDimensionMembers(AnalyzerHierarchy finalSlicerLevel) {

    String finalSlicerSet = MDXParseUtil
        .makeBaseMembers(finalSlicerLevel);
    baseMeasure.addOrderName(finalSlicerSet);

    if (finalSlicerLevel.isVisible()) {
      StringBuilder fromDef = new StringBuilder();
      fromDef.append(finalSlicerLevel.getLastMember().getKey());
      fromDef.append(".MEMBERS");
      baseMeasure.addFormulaAlias(finalSlicerSet, fromDef.toString());
      return;
    }

    // need to pick up the filter expressions from the member source.
    FilterExpression fex = baseMeasure.getQueryState()
        .predicateFor(finalSlicerLevel.getName());
    // This check runs only when assertions are enabled; otherwise a missing predicate reaches the
    // visitors as null.
    assert fex != null;
    LevelFilter filter = finalSlicerLevel.getLastMember();

    // try a different visitor-driven MDX generator for each condition.
    MDXFilterEqualsVisitor visitor1 = new MDXFilterEqualsVisitor(
        baseMeasure);
    String memberFilter = visitor1.generateMDX(filter, fex);
    if (memberFilter != null) {
      baseMeasure.addFormulaAlias(finalSlicerSet, memberFilter);
      return;
    }

    MDXFilterDescendantsVisitor visitor2 = new MDXFilterDescendantsVisitor(
        baseMeasure, areaManager);
    memberFilter = visitor2.generateMDX(filter, fex);
    if (memberFilter != null) {
      baseMeasure.addFormulaAlias(finalSlicerSet, memberFilter);
      return;
    }

    MDXFilterExpNodeVisitor visitor3 = new MDXFilterExpNodeVisitor(
        baseMeasure, areaManager);
    memberFilter = visitor3.generateMDX(filter, fex);
    baseMeasure.addFormulaAlias(finalSlicerSet, memberFilter);
    return;
  }

  /**
   * The row axis always gets both aliases and is ordered by the context's secondary axis. A column
   * axis gets them only when extraMembers is non-empty, and is ordered by the primary axis. In
   * every other case the raw cross-join expression is returned instead of an alias name.
   */
  String endBuild() {
    String crossJoinResult = MDXParseUtil.buildGeneratedSet(
        baseMeasure, extraMembers, true);
    String sortedAxisExpression = crossJoinResult;

    if (axisDefinition.getAxis() == AxisType.ROW) {
      baseMeasure.addFormulaAlias(MDXConstants.CJ_ROW_AXIS,
          crossJoinResult);
      String axisOrderExpression = buildOrderedSet(baseMeasure
          .getSecondaryAxis());
      baseMeasure.addFormulaAlias(
          MDXConstants.SORTED_ROW_AXIS, axisOrderExpression);
      sortedAxisExpression = MDXConstants.SORTED_ROW_AXIS;
    } else if (axisDefinition.getAxis() == AxisType.COLUMN
        && !extraMembers.isEmpty()) {
      baseMeasure.addFormulaAlias(MDXConstants.CJ_COL_AXIS,
          crossJoinResult);
      String axisOrderExpression = buildOrderedSet(baseMeasure
          .getPrimaryAxis());
      baseMeasure.addFormulaAlias(
          MDXConstants.SORTED_COL_AXIS, axisOrderExpression);
      sortedAxisExpression = MDXConstants.SORTED_COL_AXIS;
    }
    return sortedAxisExpression;
  }

  /**
   * Outside MONDRIAN mode, columns stay unordered and rows are ordered only by the sort measure,
   * taking the direction from the last visible attribute; that path needs at least one visible
   * attribute, since it reads index size minus one. In MONDRIAN mode, each sort attribute adds
   * keys to a single ORDER call over the cross-join alias.
   */
  private String buildOrderedSet(QueryAxis finalAxis) {

    List<LevelFilter> slicers = finalAxis.getVisibleAttributes();

    if (baseMeasure.getMode() != GenerationMode.MONDRIAN) {

      if (finalAxis.getAxis() == AxisType.COLUMN) {
        // column axis sets are not ordered in this mode.
        return MDXConstants.CJ_COL_AXIS;
      }

      // the row axis is only ordered by the sort measure, if there is one.
      if (baseMeasure.getSortMeasure() == null) {
        return MDXConstants.CJ_ROW_AXIS;
      }

      StringBuilder orderExp = new StringBuilder();
      orderExp.append("ORDER(").append(MDXConstants.CJ_ROW_AXIS);
      orderExp.append(",");
      orderExp.append(MDXConstants.SORTED_MEASURE).append(",");

      orderExp.append(this
        .sortEnumToMDX(
          slicers.get(slicers.size() - 1),
          baseMeasure.getSortMeasure()
            .getSortOrderEnum()));
      orderExp.append(")");

      return orderExp.toString();
    }

    // Set to true when the UI order of the sortable attributes cannot be used, which reverts to
    // the visible attributes.
    boolean sortBySets = false;

    // unless disabled, use the UI sort order of the levels; fall back to the default
    // order when a hierarchy's levels are out of depth order or an enabled level
    // returns to a hierarchy already passed.
    boolean disableUISet = areaManager.getCVAppContext().getBooleanProperty("report.mdx.axis.sortbyui.disabled", false);
    if (!disableUISet) {
      slicers = finalAxis.getSortableAttributes();
      Set<String> dimensionsFound = new HashSet<String>();

      // Compares each attribute with every later one and stops the outer loop at the first
      // conflict. Example with hierarchies A, B, A and the last one enabled: at i=0 nothing
      // conflicts and A is recorded; at i=1 the later A belongs to another hierarchy that is
      // already recorded, so sorting falls back.
      for (int i = 0, size = slicers.size(); i < size && !sortBySets; i++) {

        LevelFilter itemA = slicers.get(i);
        for (int j = i + 1; j < size; j++) {
          LevelFilter nextItem = slicers.get(j);
          if (nextItem.getHierarchy().getName().equals(
            itemA.getHierarchy().getName())) {
            if (nextItem.getSortDepth() < itemA
              .getSortDepth()) {
              sortBySets = true;
              break;
            }
          } else if (dimensionsFound.contains(
              nextItem.getHierarchy().getName()) &&
              nextItem.isEnabled()) {
            sortBySets = true;
            break;
          }
        }
        dimensionsFound.add(itemA.getHierarchy().getName());
      }

      if (sortBySets) {
        slicers = finalAxis.getVisibleAttributes();
      }
    }

    StringBuilder orderExp = new StringBuilder();
    orderExp.append("ORDER(");

    if (finalAxis.getAxis() == AxisType.COLUMN) {
      orderExp.append(MDXConstants.CJ_COL_AXIS);
    } else {
      orderExp.append(MDXConstants.CJ_ROW_AXIS);
    }

    int count = 1;
    for (LevelFilter level : slicers) {

      orderExp.append(",");

      // if a sort measure is available on the row axis, only tack it on the last sort key.
      if (count == slicers.size() && (baseMeasure.getSortMeasure() != null)
          && (finalAxis.getAxis() == AxisType.ROW)) {
        // add the measure name first, then sort ordering...
        orderExp.append(MDXConstants.SORTED_MEASURE).append(",");
        orderExp.append(sortEnumToMDX(level, baseMeasure
            .getSortMeasure().getSortOrderEnum()));
      } else {

        orderExp.append(
          MDXParseUtil.getParentCurrentMember(level)).append(
            ".ORDERKEY").append(",").append(
          this.sortEnumToMDX(level, level.getSortOrder()));

        // look up the filter of the parent level.
        Level originalLevel = MDXParseUtil.getParentLevel(level
            .getLevel());
        // Stays null if the parent level has no attribute on the report. The ancestor key is still
        // added in that case, and sortEnumToMDX, given null, picks BASC or BDESC.
        LevelFilter originalFilter = null;

        if (originalLevel != null) {
          originalFilter = baseMeasure.findAttribute(originalLevel
            .getUniqueName());
        }

        // also order by the ancestor at the parent level, unless it is the all level or hidden.
        if (originalLevel != null
            && originalLevel.getLevelType() != Level.Type.ALL
            && (originalFilter == null || !originalFilter
            .isHidden())) {
          orderExp.append(",").append("ANCESTOR(").append(
            level.getHierarchy().getName()).append(
            ".CURRENTMEMBER").append(",").append(
            originalLevel.getUniqueName()).append(
            ").ORDERKEY").append(",").append(
            this.sortEnumToMDX(originalFilter, level
                .getSortOrder()));
        }
      }
      count++;
    }
    orderExp.append(")");
    return orderExp.toString();
  }

  /**
   * Parent-child levels use plain DESC and ASC, which keep members within their hierarchy; all
   * other levels, and a null filter, use the hierarchy-breaking BDESC and BASC. Any order other
   * than DESC, including null, sorts ascending.
   */
  private String sortEnumToMDX(LevelFilter level,
                               SortOrderEnum sortEnum) {
    boolean hasParent = false;
    if (level != null) {
      hasParent = areaManager.isParentChild(
          baseMeasure.getContent(), baseMeasure.getReportName(), level.getKey());
    }

    if (sortEnum == SortOrderEnum.DESC) {
      return (hasParent ? "DESC" : "BDESC");
    }
    return (hasParent ? "ASC" : "BASC");
  }

  /**
   * Joins the unique names with commas inside braces: two measures give {m1,m2}, and an empty list
   * gives {}.
   */
  private String buildSetFromMembers(List<Member> dimMembers) {
    StringBuilder setDef = new StringBuilder();
    setDef.append("{");

    boolean isFirst = true;
    for (Member mem : dimMembers) {
      if (!isFirst) {
        setDef.append(",");
      }

      setDef.append(mem.getUniqueName());
      isFirst = false;
    }
    setDef.append("}");

    return setDef.toString();
  }
}
