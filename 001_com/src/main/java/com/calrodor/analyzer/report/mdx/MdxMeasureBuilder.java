/*
 * Builds MDX measure expressions for a report query from a ReportContext. The constructor
 * snapshots the resolved measure formula, aggregation type, unfiltered flag, filter level and
 * report definition. Subclasses supply the per-hierarchy buildMeasure and endBuild, while the
 * QueryAxis overload feeds each non-measure hierarchy of an axis to the former and
 * addAggregateMember collects context member ids. Static helpers wrap a measure set in FILTER
 * expressions for measure conditions and for top/bottom ranking. Another helper checks that a
 * top/bottom filter does not split another hierarchy's attributes on its axis, naming the
 * attributes by label in the error.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.ConditionEntry;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.report.ReportFilterContext;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.FilterOperatorEnum;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.NumberFormatPattern;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD")
abstract class MdxMeasureBuilder {

  ReportDefinition report;

  /**
   * Resolved formula of the measure id; makeMeasureMember takes its base token as the member name.
   */
  String measureFormula;
  /**
   * Default aggregation type; addAggregateMember may use AGG instead for a single member without
   * changing this field, and makeMeasureMember appends it to the member name.
   */
  MDXConstants.AggTypeEnum aggType;
  /**
   * True when the query state is unfiltered; it picks the ALL~ rather than the SEL~ suffix and is
   * passed on to every context member this builder adds.
   */
  boolean showAll = false;

  LevelFilter hierarchy;
  /**
   * Context member ids in the order addAggregateMember was called.
   */
  List<String> members = new ArrayList<>();
  String extraFormula;

  boolean excluded = false;

  /**
   * Reads every value from queryContext, so its query state and spec must already be in place; the
   * false initializer of showAll is always overwritten here.
   */
  MdxMeasureBuilder(final ReportContext queryContext, String measureId) {
    measureFormula = queryContext.resolveMeasureId(measureId);
    showAll = queryContext.getQueryState().isUnfiltered();
    aggType = queryContext.getAggType(measureId);
    hierarchy = queryContext.getQueryState().getFilterLevel();
    report = queryContext.getSpec();
  }


  abstract void buildMeasure(final ReportContext queryContext, final AnalyzerHierarchy level);

  /**
   * A null axis makes no calls; otherwise hierarchies are visited in axis order and the measures
   * hierarchy is skipped, so subclasses only ever see attribute hierarchies.
   */
  void buildMeasure(final ReportContext queryContext, final QueryAxis attributeSet) {
    if (attributeSet == null) {
      return;
    }

    List<AnalyzerHierarchy> hierarchyList = attributeSet.getHierarchies();
    for (AnalyzerHierarchy hierarchy1 : hierarchyList) {
      if ((hierarchy1).isMeasures()) {
        // Measures are skipped
        continue;
      }
      buildMeasure(queryContext, hierarchy1);
    }
  }

  void addAggregateMember(ReportContext queryContext, AnalyzerHierarchy olapHierarchy, boolean excluded) {
    // a hierarchy that is also on the slicer axis is aggregated
    QueryAxis pod = queryContext.getSlicerAxis();
    // The local copy lets the slicer override apply to this one member only; later calls start
    // again from the field value.
    MDXConstants.AggTypeEnum aggType = this.aggType;
    // Example: with the hierarchy's name present on the slicer axis the member uses AGG; with no
    // slicer axis, or the name absent from it, the field's aggType is used.
    if (pod != null && pod.getHierarchy(olapHierarchy.getName()) != null) {
      aggType = MDXConstants.AggTypeEnum.AGG;
    }
    // The returned id is appended, so members keeps the order of the calls.
    String measureId = MDXContextMemberBuilder.addContextMember(queryContext, olapHierarchy, showAll, aggType, excluded, false);
    members.add(measureId);
  }


  // end any building and return the measure string
  abstract String endBuild(final ReportContext queryContext);

  /**
   * Returns FILTER(set, cond1 AND cond2 ...) over the context's conditions; when an external
   * context is needed, that filter is registered under the alias [*METRIC_CACHE_SET] and the
   * return value instead filters the original set by whether the filter level's parent current
   * member is IN that alias.
   */
  static String applyConditionsMDX(final String measureSet, final ReportContext queryContext) {

    ReportFilterContext filterContext = queryContext.getQueryState();

    StringBuilder clause;

    boolean needExternalContext = false;
    String filteredMeasures = measureSet;

    // a filter hierarchy at index 0 of either axis needs the filtered set evaluated in an external context
    String filterHierarchy = filterContext.getFilterHierarchy().getName();
    // Because && binds tighter than ||, this reads: filter hierarchy at index 0 of the secondary
    // axis, or at index 0 of the primary axis; a null secondary axis is skipped, but the primary
    // axis is dereferenced without a check.
    if (queryContext.getSecondaryAxis() != null && queryContext.getSecondaryAxis().getHierarchyIndex(filterHierarchy) != null
        && queryContext.getSecondaryAxis().getHierarchyIndex(filterHierarchy) == 0
        || queryContext.getPrimaryAxis().getHierarchyIndex(filterHierarchy) != null
        && queryContext.getPrimaryAxis().getHierarchyIndex(filterHierarchy) == 0) {

      needExternalContext = true;

      // Example: 3 members with a native slicer filter and 1 unresolved hierarchy gives a count of
      // 2.
      int memberCount = queryContext.countMembers();
      if (queryContext.isNativeSlicerFilter()) {
        memberCount -= filterContext.getUnresolvedHierarchies().size();
      }

      // A single member whose filter level is the last member of the filter hierarchy keeps the
      // plain FILTER without the alias.
      if ((memberCount == 1) &&
          (filterContext.getFilterHierarchy().getLastMember() == filterContext.getFilterLevel())) {
        needExternalContext = false;
      }


      // Example: a count of 2 wraps the set in GENERATE over the filter level's parent current
      // member, so the inner FILTER runs once per parent tuple.
      if (needExternalContext &&
          ((memberCount > 1) || (filterContext.getFilterHierarchy().getLastMember() != filterContext.getFilterLevel()))) {
        filteredMeasures = "GENERATE(" + measureSet + ",{(" + MDXParseUtil.getParentCurrentMember(filterContext.getFilterLevel()) + ")})";
      }

    }


    StringBuilder filterString = new StringBuilder();
    filterString.append("FILTER(");
    filterString.append(filteredMeasures);
    filterString.append(",");

    // For each measure with conditions, add the filter on the measure
    boolean first = true;
    // Clauses are joined with AND in the order getConditions returns them; the first flag keeps
    // the separator off the first clause.
    for (ConditionEntry conditionEntry : queryContext.getConditions()) {

      if (!first) {
        filterString.append(" AND ");
      }
      first = false;

      clause = new StringBuilder();
      String measure = conditionEntry.getName();

      Condition condition = conditionEntry.getCondition();
      FilterOperatorEnum operator = condition.getOperator();
      Double op1 = condition.getOp1();
      Double op2 = condition.getOp2();

      String measureType = condition.getFormula();
      // Thresholds of percentage-formatted measures are entered as whole percents; example: op1 25
      // becomes 0.25 before it is written into the clause.
      if (isPercentage(queryContext, measureType)) {
        if (op1 != null) {
          op1 = op1 / 100;
        }
        if (op2 != null) {
          op2 = op2 / 100;
        }
      }

      // Build clause - add the threshold value(s)
      if (operator == FilterOperatorEnum.IS_NOT_EMPTY) {
        // IS_NOT_EMPTY uses neither threshold.
        clause.append("NOT ISEMPTY(");
        clause.append(measure);
        clause.append(")");

      } else if (operator == FilterOperatorEnum.BETWEEN) {
        // BETWEEN is inclusive at both ends: op1 <= measure and measure <= op2, so both operands
        // must be set.
        clause.append(MDXParseUtil.convertDoubleToString(op1));
        clause.append(" <= ");
        clause.append(measure);
        clause.append(" and ");
        clause.append(measure);
        clause.append(" <= ");
        clause.append(MDXParseUtil.convertDoubleToString(op2));

      } else {
        // Single-threshold comparisons take the form "measure op value" and use op1 only.
        clause.append(measure);
        switch (operator) {
          case EQUAL:
            clause.append(" = ");
            break;
          case NOT_EQUAL:
            clause.append(" <> ");
            break;
          case LESS_THAN:
            clause.append(" < ");
            break;
          case LESS_THAN_EQUAL:
            clause.append(" <= ");
            break;
          case GREATER_THAN:
            clause.append(" > ");
            break;
          case GREATER_THAN_EQUAL:
            clause.append(" >= ");
            break;
        }
        clause.append(MDXParseUtil.convertDoubleToString(op1));

      }

      filterString.append(clause);
    }
    filterString.append(")");
    if (needExternalContext) {
      // register the filtered set under an alias
      queryContext.addFormulaAlias("[*METRIC_CACHE_SET]", filterString.toString());

      // filter the original set by membership in the aliased set
      filterString = new StringBuilder();
      filterString.append("FILTER(").append(measureSet).append(",");
      filterString.append(MDXParseUtil.getParentCurrentMember(filterContext.getFilterLevel())).append(" IN ").append("[*METRIC_CACHE_SET]");
      filterString.append(")");
    }

    return filterString.toString();
  }


  /**
   * A measure reference is first resolved to its formula, then to a name; the name is parsed with
   * NumberFormatPattern.ofPattern and compared by identity with PERCENTAGE.
   */
  static boolean isPercentage(final ReportContext queryContext, final String measureFormula) {
    String measureName = null;
    if (MDXParseUtil.isMeasureRef(measureFormula)) {
      measureName = queryContext.getMeasureName(queryContext.getMeasureFormula(measureFormula));
    } else {
      measureName = queryContext.getMeasureName(measureFormula);
    }

    NumberFormatPattern numberFormat = NumberFormatPattern.ofPattern(measureName);
    if (numberFormat == NumberFormatPattern.PERCENTAGE) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Example: a count of 10 gives FILTER(set,<top/bottom measure> <= 10); the measure expression
   * comes from MDXParseUtil.makeTopBottomMeasure and the count is appended as text.
   */
  static String applyTopBottomMDX(final String measureSet, final ReportContext queryContext) {
    String filteredMeasures;

    ReportFilterContext filterContext = queryContext.getQueryState();
    TopBottom topBottom = filterContext.getTopBottom();

    StringBuilder topBottomFilterString = new StringBuilder();

    topBottomFilterString.append("FILTER(");
    topBottomFilterString.append(measureSet);
    topBottomFilterString.append(",");

    // Add the top/bottom measure
    topBottomFilterString.append(MDXParseUtil.makeTopBottomMeasure(queryContext, filterContext));
    // Append the correct comparison
    switch (topBottom.getType()) {
      case TOP:
        topBottomFilterString.append(" <= ");
        break;
      case BOTTOM:
        topBottomFilterString.append(" <= ");
        break;
      case TOP_BOTTOM:
        assert false;
        break;
    }
    topBottomFilterString.append(topBottom.getCount());

    topBottomFilterString.append(")");
    filteredMeasures = topBottomFilterString.toString();
    return filteredMeasures;
  }


  /**
   * Example: base token Sales with showAll true gives [Measures].[*Sales_ALL~ followed by aggType
   * and ]; with showAll false the infix is _SEL~.
   */
  String makeMeasureMember() {
    StringBuilder measureMember = new StringBuilder();
    measureMember.append("[Measures].[");
    measureMember.append("*").append(MDXParseUtil.getBaseToken(measureFormula));

    if (!showAll) {
      measureMember.append("_").append("SEL~");
    } else {
      measureMember.append("_").append("ALL~");
    }

    measureMember.append(aggType.toString());
    measureMember.append("]");
    return measureMember.toString();
  }


  /**
   * Rejects a top/bottom filter when a later visible attribute of another hierarchy
   * has a hierarchy member placed before the filtered attribute.
   */
  public static void validateNoTopNFilterSplitsHierarchy(ReportContext queryContext, LevelFilter filterLevelFilter, AnalysisAreaManager mgr) {
    LocalizationService localizationService = mgr.getLocalizationService();
    List<LevelFilter> visibleReportEntities = new ArrayList<>();
    List<Attribute> reportEntities = new ArrayList<>();
    List<LevelFilter> axisLevelFilters = new ArrayList<>();
    // Row attributes pair with the secondary axis and column attributes with the primary axis;
    // rows are checked first, and a key found in neither leaves both lists empty, so nothing is
    // rejected.
    if (queryContext.getSpec().findRowAttribute(filterLevelFilter.getKey()) != null) {
      reportEntities = queryContext.getSpec().getRowAttributeList();
      axisLevelFilters = queryContext.getSecondaryAxis().getVisibleAttributes();
    } else if (queryContext.getSpec().findColumnAttribute(filterLevelFilter.getKey()) != null) {
      reportEntities = queryContext.getSpec().getColumnAttributeList();
      axisLevelFilters = queryContext.getPrimaryAxis().getVisibleAttributes();
    }
    // Collects the axis's visible filters in report attribute order, matching key to formula
    // without regard to case; a filter matching several attributes is added more than once.
    for (Attribute reportEntity : reportEntities) {
      for (LevelFilter axisLevelFilter : axisLevelFilters) {
        if (axisLevelFilter.getKey().equalsIgnoreCase(reportEntity.getFormula())) {
          visibleReportEntities.add(axisLevelFilter);
        }
      }
    }
    // indexOf gives the first position. Example: with order [A1, F, A2], where A1 and A2 belong to
    // hierarchy A and F is filtered, A2 lies after F and A1 lies before both, so this throws. If F
    // is absent, its index is -1 and no member can lie before it.
    for (LevelFilter visibleReportEntity : visibleReportEntities) {
      if (visibleReportEntities.indexOf(visibleReportEntity) > visibleReportEntities.indexOf(filterLevelFilter)) {
        if (visibleReportEntity.getHierarchy() != filterLevelFilter.getHierarchy()) {
          for (LevelFilter levelFilter : visibleReportEntity.getHierarchy().getMembers()) {
            if (visibleReportEntities.contains(levelFilter)
                && visibleReportEntities.indexOf(levelFilter) < visibleReportEntities.indexOf(filterLevelFilter)
                && visibleReportEntities.indexOf(levelFilter) < visibleReportEntities.indexOf(visibleReportEntity)) {
              // The message is built from the labels of the filtered attribute and of the later
              // attribute that splits the hierarchy.
              throw new ReportException(localizationService.getString("ReportErrorTopBottomUnsupportedFilter",
                  getAttributeLabel(filterLevelFilter.getKey(), queryContext, mgr), getAttributeLabel(visibleReportEntity.getKey(), queryContext, mgr)));
            }
          }
        }
      }
    }
  }

  /**
   * Tries, in order: the label of a row attribute, then of a column attribute, then the attribute
   * help's display label from the cube, then the formula's base token.
   */
  public static String getAttributeLabel(String levelFormula, ReportContext queryContext, AnalysisAreaManager mgr) {
    Attribute entity = queryContext.getSpec().findRowAttribute(levelFormula);
    if (entity == null) {
      entity = queryContext.getSpec().findColumnAttribute(levelFormula);
    }
    String label = null;
    if (entity != null) {
      label = ReportDefinition.getAttributeLabel(entity, "");
    }
    if (label != null) {
      return label;
    }
    AttributeHelp attributeHelp = mgr.getAttributeHelp(queryContext.getContent(), queryContext.getSpec().getCube(), levelFormula);
    if (attributeHelp != null) {
      return attributeHelp.getPresentationFieldHelp().getDisplayLabel();
    }
    return MDXParseUtil.getBaseToken(levelFormula);
  }
}
