package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AfterFilter;
import com.calrodor.analyzer.report.AndFilter;
import com.calrodor.analyzer.report.BeforeFilter;
import com.calrodor.analyzer.report.BetweenFilter;
import com.calrodor.analyzer.report.ContainsFilter;
import com.calrodor.analyzer.report.FilterExpression;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.MemberFilter;
import com.calrodor.analyzer.report.NotFilter;
import com.calrodor.analyzer.report.NullFilter;
import com.calrodor.analyzer.report.NumericFilter;
import com.calrodor.analyzer.report.OrFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.TimeAgoFilter;
import com.calrodor.analyzer.report.TimeRangePrevFilter;
import com.calrodor.analyzer.report.TopCountFilter;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * MDXFilterDescendantsVisitor is used to generate MDX to retrieve members using the DESCENDANTS MDX
 * function if appropriate, returning null if not appropriate.
 * DESCENDANTS can be used to filter members if these conditions are met:
 *   * There is only one MEMBER in the Query Spec.
 *   * There isn't any other filter in the Query Spec.
 *   * The filter operation is "IS EQUAL", possibly combined with OR.
 *   * The filter level lies above the query MEMBER level, and all filter levels are the same.
 *   * All filter members have non-empty formulas.
 *
 * Note: the use of DESCENDANTS is an optimization that defaults to OFF.
 */
public class MDXFilterDescendantsVisitor implements MDXFilterVisitor {

  /**
   * Traversal state. generateMDX does not clear it, so it is filled during one root.accept pass.
   */
  List<String> memberFormulas = new ArrayList<String>();
  LevelFilter filterContext;
  LevelFilter lastFilterContext;
  AnalysisAreaManager analysisAreaManager;
  ReportContext queryContext;

  boolean hasUnsupportedFilter = false;

  public MDXFilterDescendantsVisitor(ReportContext ctx, AnalysisAreaManager analysisAreaManager) {
    this.analysisAreaManager = analysisAreaManager;
    this.queryContext = ctx;
  }

  /**
   * Use DESCENDANTS on the filtered members if:
   *  * The query has a single member.
   *  * The report has no additional filters.
   *  * Every filter is an included member filter above the given level.
   *  * The number of filter members is >= 1.
   *
   * @param levelFilter A LevelFilter associated with a member.
   * @param root root FilterExpression for this member's filter.
   * @return null in failure case, see above, otherwise returns a fully defined MDX string.
   */
  @Override
  public String generateMDX(LevelFilter levelFilter, FilterExpression root) {

    // The optimization stays off unless the property is set. Null tells the caller to use another
    // way of building the set.
    if(!this.analysisAreaManager.getCVAppContext().getBooleanProperty("filter.descendants.optimization", false)){
    	return null;
    }
    
    // Only a query with exactly one member and no other spec filters qualifies.
    if (queryContext.countMembers() != 1 || queryContext.getSpec().getFilterList().size() != 0) {
      return null;
    }

    filterContext = levelFilter;
    root.accept(this); // populates memberFormulas

    if (hasUnsupportedFilter) {
      return null;
    }

    // Every supported leaf adds at least one formula. An empty list means the tree had no usable
    // equal filter.
    if (memberFormulas.isEmpty()) {
      throw new IllegalStateException(); // we should not be getting here.
    }

    StringBuilder mdx = new StringBuilder();
    mdx.append("DESCENDANTS({");
    boolean first = true;
    for (String memberFormula: memberFormulas) {
      if (!first) {
        mdx.append(",");
      }
      // lastFilterContext is set whenever a formula was collected, and all collected filters share
      // its depth.
      memberFormula = MDXParseUtil.addAllMember(memberFormula, lastFilterContext.getLevel());
      mdx.append(memberFormula);
      first = false;
    }
    mdx.append("},");
    // The second argument is the target level key, so the result is, for example,
    // DESCENDANTS({m1,m2},key): the members at the target level under m1 and m2.
    mdx.append(filterContext.getKey()).append(")");

    return mdx.toString();
  }

  @Override
  public void visitFilterExpNodeAnd(AndFilter filterExpTwoChildNode) {
    // Any AND in the tree disables the optimization.
    this.hasUnsupportedFilter = true;
  }

  /***
   * Descend down the tree from the current Node to each of the children.
   * @param filterExpTwoChildNode OrFilter to be visited.
   */
  @Override
  public void visitFilterExpNodeOr(OrFilter filterExpTwoChildNode) {
    // Both sides are always visited. A single unsupported leaf still forces null through the flag.
    filterExpTwoChildNode.getLeft().accept(this);
    filterExpTwoChildNode.getRight().accept(this);
  }

  @Override
  public void visitFilterExpEqual(MemberFilter filter) {

    // Once the flag is set it stays set. Exclusions are never supported.
    if (hasUnsupportedFilter || !filter.isInclude()) {
      hasUnsupportedFilter = true;
      return;
    }

    // The filter must sit on a level above the target.
    if (filter.getContext().getSortDepth() >= filterContext.getSortDepth()) {
      hasUnsupportedFilter = true;
      return;
    }

    // All filter levels must share one depth, because a single level is used to qualify every
    // formula.
    if (null != lastFilterContext && lastFilterContext.getSortDepth() != filter.getContext().getSortDepth()) {
      hasUnsupportedFilter = true;
      return;
    }

    lastFilterContext = filter.getContext();
    for (Member member : filter.getMembers()) {
      // Formulas already added from this filter stay in the list, but the flag makes generateMDX
      // return null.
      if (null == member.getFormula()) {
        hasUnsupportedFilter = true;
        return;
      }
      memberFormulas.add(member.getFormula());
    }
  }

  @Override
  public void visitFilterExpBetween(BetweenFilter filter) {
    this.hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpBefore(BeforeFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpAfter(AfterFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpContain(ContainsFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpTimeAgo(TimeAgoFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpTimeRangePrev(TimeRangePrevFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpTopCount(TopCountFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpNot(NotFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpNull(NullFilter filter) {
    hasUnsupportedFilter = true;
  }

  @Override
  public void visitFilterExpNumeric(NumericFilter filter) {
    hasUnsupportedFilter = true;
  }
}
