/*
 * Builds the subtotal set for an axis from an aggregation type, an optional context item and an
 * includeAll flag. buildTotal places each non-measure hierarchy by its position relative to the
 * context hierarchy, as a plain subtotal hierarchy, as calculated context members from
 * MDXContextMemberBuilder, or as a default member. endBuild cross joins the subtotal set, a
 * literal set of the calculated members and the default tuple set. buildDimension does nothing, so
 * buildAxis must run buildTotal first, and the lists are never cleared between calls.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.QueryAxis.AxisType;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * builds the subtotal set of an axis.
 *
 */

public class MDXAxisBuilderTotals extends AxisBuilder implements Serializable {

  private static final long serialVersionUID = 2847215287878447943L;
  boolean subtotalsAdded = false;
  boolean isDefaultContext = false;

  LevelFilter contextItem;
  AggTypeEnum aggType;

  boolean includeAll;

  List<AnalyzerHierarchy> subtotalMembers = new ArrayList<AnalyzerHierarchy>();
  /**
   * processedMembers and pendingMembers are both handed to addContextMembers together with the
   * hierarchy being placed.
   */
  List<AnalyzerHierarchy> processedMembers = new ArrayList<AnalyzerHierarchy>();
  List<AnalyzerHierarchy> pendingMembers = new ArrayList<AnalyzerHierarchy>();
  List<String> calcSetMembers = new ArrayList<String>();
  List<String> defaultMembers = new ArrayList<String>();

  List<AnalyzerHierarchy> defaultDimensions = new ArrayList<AnalyzerHierarchy>();
  AnalyzerHierarchy.OrderComparator contextBuilder = new AnalyzerHierarchy.OrderComparator(this.baseMeasure);

  /**
   * A null context item selects the default context, in which hierarchy positions are counted
   * instead of compared.
   */
  MDXAxisBuilderTotals(
    ReportContext mdxContext,
    QueryAxis axis, AggTypeEnum aggType,
    LevelFilter contextItem, boolean includeAll) {
    super(mdxContext, axis);

    this.contextItem = contextItem;

    if (contextItem == null) {
      isDefaultContext = true;
    }
    this.aggType = aggType;
    this.includeAll = includeAll;
  }

  @Override
  public String buildAxis() {
    buildTotal();
    return endBuild();
  }

  void buildTotal() {
    for (AnalyzerHierarchy h : members) {
      if (h.isMeasures()) {
        continue;
      }
      pendingMembers.add(h);
    }

    AnalyzerHierarchy contextDim = null;
    int result = 0;
    boolean aboveContextHierarchy = false;

    // cases
    // Context is <Default>
    // Context is something other than default
    // (case 1) member of hierarchy precedes context hierarchy.  put the "all"
    // of this member into the calc set.
    // (case 2) member of hierarchy is the same as context hierarchy
    // (case 3) member of hierarchy follows context hierarchy

    if (contextItem == null) {
      // relative "max" context
      aboveContextHierarchy = true;
    } else {
      result = -1;
      contextDim = contextItem.getHierarchy();
    }

    // Without a context, result counts 1, 2, 3 across the hierarchies, so only the first hierarchy
    // gets calculated context members and the later ones use defaults. With a context, result is
    // the position difference: a negative value makes a subtotal, zero is the context hierarchy,
    // and 1 gets context members only after the context item has matched a default member.
    for (AnalyzerHierarchy mem : pendingMembers) {

      if (contextDim == null) {
        result++;
      } else {
        result = mem.getPosition(this.baseMeasure) - contextDim.getPosition(this.baseMeasure);
      }

      if (result < 0) {
        // this item precedes the context member, so just build subtotals
        subtotalMembers.add(mem);
        processedMembers.add(mem);
        continue;
      }

      if (result == 0) {

        // add case
        if (this.contextItem == mem.getDefaultMember()) {
          aboveContextHierarchy = true;
          subtotalMembers.add(mem);
          processedMembers.add(mem);
        } else {

          List<String> add = MDXContextMemberBuilder.addContextMembers(
            this.baseMeasure, mem, contextItem,
            processedMembers, pendingMembers, this.includeAll,
            this.aggType, true);
          calcSetMembers.addAll(add);
        }
        continue;
      }

      // this is past the hierarchy, expose ".ALL" member
      if (result == 1 && aboveContextHierarchy) {
        List<String> calc = MDXContextMemberBuilder.addContextMembers(
          this.baseMeasure, mem, contextItem, processedMembers,
          pendingMembers, this.includeAll, this.aggType, true);
        calcSetMembers.addAll(calc);
        continue;
      }

      // fall-through case. means the default members can be used.
      this.defaultDimensions.add(mem);
      defaultMembers.add(MDXContextMemberBuilder.addDefaultMember(
        this.baseMeasure, mem));
    }
  }

  /**
   * Combines the subtotal hierarchies with the unsorted cross-join alias, not the sorted one.
   */
  String generateSubtotalSet(ReportContext mdxContext) {

    String setDef;
    if (axisDefinition.getAxis() == AxisType.ROW) {
      setDef = MDXParseUtil.buildGeneratedSet(
        MDXConstants.CJ_ROW_AXIS, this.subtotalMembers, false);
    } else {
      setDef = MDXParseUtil.buildGeneratedSet(
        MDXConstants.CJ_COL_AXIS, this.subtotalMembers, false);
    }
    return setDef;
  }

  /**
   * Items are separated by a comma and space inside braces. With no calculated members the result
   * is {}, which endBuild still includes.
   */
  String generateSubtotalCalcSet() {
    String calcSet = "{";

    boolean first = true;
    for (String aggItem : calcSetMembers) {
      if (first) {
        first = false;
      } else {
        calcSet += ", ";
      }
      calcSet += aggItem;
    }
    calcSet += "}";
    return calcSet;
  }

  String generateDefaultTupleSet() {
    return MDXParseUtil.buildTupleSet(this.defaultMembers);
  }

  // there are no extra members for totals.
  public void buildDimension(AnalyzerHierarchy h) {
  }

  /**
   * Example: when both subtotal and default hierarchies are present, the result is crossJoinSets
   * of [crossJoinSets of [subtotal set, calc set], default tuple set]. When neither is present,
   * the result is the calc set alone.
   */
  String endBuild() {
    String setExpression = null;
    String aggregateSet = generateSubtotalCalcSet();
    String aggregateMembers = null;
    if (this.subtotalMembers.isEmpty()) {
      aggregateMembers = aggregateSet;
    } else {
      ArrayList<String> members = new ArrayList<String>();
      members.add(this.generateSubtotalSet(baseMeasure));
      members.add(aggregateSet);
      aggregateMembers = MDXParseUtil.crossJoinSets(members, false);
    }

    // next, add the tuple set if applicable.
    if (this.defaultDimensions.isEmpty()) {
      setExpression = aggregateMembers;
    } else {
      String tupleSet = this.generateDefaultTupleSet();
      ArrayList<String> sets = new ArrayList<String>();
      sets.add(aggregateMembers);
      sets.add(tupleSet);

      setExpression = MDXParseUtil.crossJoinSets(sets, false);
    }
    return setExpression;
  }
}
