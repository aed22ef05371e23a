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

import org.olap4j.metadata.Member;

/**
 * builds the pushed-down subtotal set of an axis.
 *
 */
public class MDXAxisBuilderTotalsPushdown extends AxisBuilder implements Serializable {

  private static final long serialVersionUID = -2356647327804400886L;
  boolean pushedDown = false;
  LevelFilter contextItem;
  AggTypeEnum aggType;
  boolean includeAll;
  List<String> subtotalSets = new ArrayList<String>();

  MDXAxisBuilderTotalsPushdown(
      ReportContext mdxContext,
      QueryAxis axis, AggTypeEnum aggType,
      LevelFilter contextItem, boolean includeAll) {
    super(mdxContext, axis);

    this.contextItem = contextItem;

    // without a context item every dimension is pushed down.
    if (contextItem == null) {
      pushedDown = true;
    }
    this.aggType = aggType;
    this.includeAll = includeAll;
  }

  @Override
  public String buildAxis() {

    // Order matters: pushedDown flips at the context hierarchy, and every later hierarchy is then
    // pushed down.
    for (AnalyzerHierarchy h : members) {
      if (h.isMeasures()) {
        continue;
      }
      buildDimension(h);
    }

    return endBuild();

  }

  /**
   * A single context member for the hierarchy, wrapped as a one-member set.
   */
  void addFilteredMember(ReportContext mdxContext, AnalyzerHierarchy h) {
    String member = MDXContextMemberBuilder.addContextMember(mdxContext,
        h, this.includeAll, this.aggType, false, true);
    subtotalSets.add(MDXParseUtil.makeSetFromMember(member));
  }

  /**
   * One child context member per member of the context item, joined as {a,b}. No members gives
   * "{}".
   */
  void addFilteredSetAboveLeafLevel(ReportContext mdxContext, AnalyzerHierarchy h) {
    StringBuilder setDef = new StringBuilder();
    setDef.append("{");

    boolean isFirst = true;

    for (Member mem : this.contextItem.getMembers()) {
      String child =
          MDXContextMemberBuilder.addChildContextMember(
              mdxContext, h, contextItem,
              mem, includeAll, aggType, true);
      if (!isFirst) {
        setDef.append(",");
      }

      setDef.append(child);
      isFirst = false;
    }
    setDef.append("}");

    subtotalSets.add(setDef.toString());
  }

  // once the hierarchy of the context item has been reached, every
  // following hierarchy is pushed down to its context member.
  final void buildDimension(AnalyzerHierarchy h) {
    if (pushedDown) {
      addFilteredMember(baseMeasure, h);
      return;
    }

    // if a context item is selected, and in this dimension,
    // mark push-down case.

    if (contextItem != null &&
        h.getMember(contextItem.getKey()) != null) {
      pushedDown = true;
      // Identity comparison against the leaf-level filter object.
      if (contextItem == h.getDefaultMember()) {
        // just add this as normal dimension item.
        extraMembers.add(h);
      } else {
        // context is somewhere in the dimension, other than the leaf
        // level. so add the filter set
        addFilteredSetAboveLeafLevel(baseMeasure, h);
      }
    } else {
      extraMembers.add(h);
    }
  }

  /**
   * completes the process of generating the drill down set.
   * <p/>
   * creates the generated set based on the position of the generated levels.
   */
  String endBuild() {

    // Pushed-down sets are crossjoined first. Hierarchies before the context are then joined in
    // front of them, from the sorted axis alias.
    String setExpression = MDXParseUtil.crossJoinSets(this.subtotalSets, false);
    if (this.extraMembers.isEmpty()) {
      // do nothing...
    } else {
      String finalSlicerSet = null;
      if (this.axisDefinition.getAxis() == AxisType.ROW) {
        // use the sorted row axis
        finalSlicerSet = MDXParseUtil.buildGeneratedSet(
            MDXConstants.SORTED_ROW_AXIS, this.extraMembers, true);
      } else {
        // use the sorted col axis
        finalSlicerSet = MDXParseUtil.buildGeneratedSet(
            MDXConstants.SORTED_COL_AXIS, this.extraMembers, true);
      }

      // add the sorted row/col axis to the cross product
      StringBuilder joinExp = new StringBuilder();
      joinExp.append("CROSSJOIN(");
      joinExp.append(finalSlicerSet);
      joinExp.append(",");
      joinExp.append(setExpression);
      joinExp.append(")");
      setExpression = joinExp.toString();
    }

    return setExpression;
  }
}
