/*
 * Builds a percent-of summary measure whose denominator is a tuple of the measure expression and
 * aggregate expressions. applyToQuery walks the non-measure hierarchies in order and adds nothing
 * until it finds the one containing memberSet. There, unless memberSet is the last level, it
 * builds per-member aggregates and adds an Ancestor total. Every later hierarchy adds a
 * whole-hierarchy aggregate. addSummaryMeasure then registers the division under a
 * counter-numbered [Measures] name.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDimensions;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Member;

public class PctOfExistsCalc extends MeasureBase {

  boolean nativeEval;
  /**
   * Once set, every following non-measure hierarchy gets a whole-hierarchy aggregate. With no
   * level given, that applies from the first hierarchy on.
   */
  boolean levelReached = false;
  List<String> aggregateExprs = new ArrayList<String>();
  PctOfExistsCalc(ReportContext context, 
      Measure measure, 
      LevelInfo2 level, boolean nativeEval) {
    super(context, measure, level);
    this.nativeEval = nativeEval;
    if (level == null){
        levelReached = true;
    }
  }

  
  @Override
  void applyToQuery(ReportDimensions dimensions) {
    for (OlapHierarchy hier : dimensions.getDimensions()) {
      if (hier.isMeasures()) {
        continue;
      }
      if (levelReached) {
        addDimensionAggregate(hier);
      } else {
        for (LevelInfo2 level : hier.getLevels()) {
          // Levels are compared by reference, so memberSet must be the same object the hierarchy
          // returns.
          if (level == memberSet) {
            levelReached = true;
            // At the last level there are no deeper members to total, so no expression is added.
            // levelReached is still set, so later hierarchies still add aggregates.
            if (level != hier.getLastLevel()) {
              addMemberAggregates(hier, level);
            }
            break;
          }
        }
      }
    }
  }

  @Override
  public final String addSummaryMeasure(String formatString) {

    StringBuffer sb = new StringBuffer();

    // For PCTRSUM, the numerator is the display title instead of the measure expression.
    if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM) {
      sb.append(reportContext.getDisplayTitle());
    } else {
      sb.append(expression);
    }

    // Example: expression E with parts A and B gives E/(E,A,B). Each part narrows the denominator
    // to the aggregate.
    sb.append("/(");
    sb.append(expression);

    for (String part : aggregateExprs) {
      sb.append(",");
      sb.append(part);
    }

    sb.append(")");

    StringBuffer sb2 = new StringBuffer();

    sb2.append("[Measures].[");
    sb2.append("*SUMMARY_MEASURE_");
    // The context counter gives each summary member a distinct numeric suffix.
    sb2.append(reportContext.nextCounter());
    sb2.append("]");

    String name2 = sb2.toString();

    reportContext.addMemberDefinition(name2, sb.toString(), formatString,
        CalcMemberKind.SUMMARY_MEASURE);

    return name2;
  }

  /**
   * Builds an aggregate for each member of the level, then adds the expression that selects the
   * total calculated child under the current member's ancestor at that level.
   */
  void addMemberAggregates(OlapHierarchy dimension, LevelInfo2 level) {
    AggregateType aggregateType = reportContext.resolveBinding(expression);
    // The per-member builder's return value is not kept here. Only the Ancestor expression below
    // goes into the tuple.
    for (Member member : level.getMembers()) {
      AggregateFormulaBuilder.buildAggregateForMember(reportContext,
          dimension, level, member, nativeEval, aggregateType);
    }

    StringBuffer sb = new StringBuffer();
    sb.append("Ancestor(");
    sb.append(dimension.getName());
    sb.append(".CurrentMember,");
    sb.append(level.getName());
    sb.append(").CalculatedChild(\"");
    sb.append(MdxBuilder.buildTotalMemberName(nativeEval, aggregateType));
    sb.append("\")");
    aggregateExprs.add(sb.toString());
  }

  /**
   * Adds one aggregate expression covering the whole hierarchy, using the aggregate type resolved
   * from the measure expression.
   */
  void addDimensionAggregate(OlapHierarchy dimension) {
    AggregateType aggregateType = reportContext.resolveBinding(expression);
    String expr = AggregateFormulaBuilder.buildAggregate(reportContext, 
        dimension, nativeEval, aggregateType);
    aggregateExprs.add(expr);
  }
}
