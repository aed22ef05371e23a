/*
 * Builds a percent-of summary measure: the measure expression divided by a tuple of that
 * expression and calculated total members. applyToQuery collects the non-measure hierarchies, then
 * walks them in order. processDimension compares each hierarchy's ordinal with that of the
 * hierarchy holding memberSet. Earlier hierarchies become preceding dimensions, and the member's
 * own hierarchy, or the next one once the level is reached, yields one total expression. The walk
 * stops at the first such expression. addSummaryMeasure reads calculatedChildren, so it must run
 * after applyToQuery.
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

public class PctOfCalc extends MeasureBase {

  boolean nativeEval;
  List<OlapHierarchy> precedingDimensions = new ArrayList<OlapHierarchy>();
  List<OlapHierarchy> nonMeasureDimensions = new ArrayList<OlapHierarchy>();
  AggregateType aggregateType;
  boolean reachedLevel;
  List<String> calculatedChildren = new ArrayList<String>();

  PctOfCalc(ReportContext context,
      Measure measure, 
      LevelInfo2 level, boolean nativeEval) {
    super(context, measure, level);
    this.nativeEval = nativeEval;
    // Resolved once from the expression and reused for every aggregate list and total member name.
    aggregateType = context.resolveBinding(expression);

    // reachedLevel gates the diff == 1 branch. Setting it here lets the hierarchy right after the
    // member's hierarchy supply the total when no level is given.
    if (level == null) {
      reachedLevel = true;
    }else{
    	reachedLevel = false;
    }
  }

  @Override
  void applyToQuery(ReportDimensions dimensions) {
    // Rebuilt on each call so the aggregate builders see exactly this query's non-measure
    // hierarchies.
    nonMeasureDimensions.clear();
    for (OlapHierarchy hier : dimensions.getDimensions()) {
      if (hier.isMeasures()) {
        continue;
      }
      nonMeasureDimensions.add(hier);
    }
    
    for (OlapHierarchy hier : dimensions.getDimensions()) {
      if (hier.isMeasures()) {
        continue;
      }
      
      processDimension(hier);
      
      // The loop ends as soon as one hierarchy has produced a total expression, so later
      // hierarchies are never processed in that pass.
      if (!calculatedChildren.isEmpty()){
    	  break;
      }
    }
    
  }
  
  private void processDimension(OlapHierarchy dimension) {
    int ordinal1;
    int ordinal2;
    // With no member level, the ordinals are fixed at 1 and 0, so every hierarchy gives diff 1 and
    // only the reachedLevel flag decides the outcome.
    if (memberSet == null) {
      ordinal2 = 0;
      ordinal1 = 1;
    } else {
      OlapHierarchy memberDimension = memberSet.getHierarchy();
      ordinal1 = dimension.computeOrdinal(reportContext);
      ordinal2 = memberDimension
          .computeOrdinal(reportContext);
    }
    // Example: hierarchy ordinal 2 against member hierarchy ordinal 3 gives -1 (preceding), 3
    // gives 0 (same hierarchy), and 4 gives 1 (next). An ordinal of 5 gives 2 and records nothing.
    int diff = ordinal1 - ordinal2;

    if (diff < 0) {
      precedingDimensions.add(dimension);
      return;
    }

    // A member at the hierarchy's default level needs no total in this hierarchy. The hierarchy is
    // treated as preceding, and the next one (diff 1) builds the aggregate.
    if (diff == 0) {
      // memberLevel is in this dimension
      if (memberSet == dimension.getDefaultLevel()) {
        // i.e. memberLevel is the first level, i.e. the top
        reachedLevel = true;
        precedingDimensions.add(dimension);
        return;
      }
      // Only the call is made here. The tuple element comes from the Ancestor expression built
      // below.
      AggregateFormulaBuilder.buildAggregateList(
          reportContext, dimension, memberSet, precedingDimensions,
          nonMeasureDimensions, nativeEval, aggregateType);

      // Produces, for example, Ancestor([Time].CurrentMember,[Year]).CalculatedChild("<total
      // name>"). This names the total child under the current member's ancestor at memberSet's
      // level.
      StringBuffer sb = new StringBuffer();
      sb.append("Ancestor(");
      sb.append(dimension.getName());
      sb.append(".CurrentMember,");
      sb.append(memberSet.getName());
      sb.append(").CalculatedChild(\"");
      sb.append(MdxBuilder.buildTotalMemberName(nativeEval, aggregateType));
      sb.append("\")");
      calculatedChildren.add(sb.toString());

      return;
    }
    
    // Reached only for the hierarchy immediately after the member's hierarchy, and only once
    // reachedLevel is true. Any larger diff, or diff 1 before the level is reached, adds nothing.
    if ((diff == 1) && reachedLevel) {
        List<String> childList = AggregateFormulaBuilder.buildAggregateList(
        	  reportContext, dimension, memberSet, 
        	  precedingDimensions, nonMeasureDimensions, nativeEval, aggregateType);
        // The assert is checked only when assertions are enabled. Either way, only the first entry
        // of the list is used.
        assert (childList.size() == 1);
        calculatedChildren.add(childList.get(0));
        return;
      }
  }
 
  @Override
  public final String addSummaryMeasure(String formatString) {

    StringBuffer sb = new StringBuffer();

    // For PCTRSUM, the numerator is the context's display title instead of the measure expression.
    if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM) {
      sb.append(reportContext.getDisplayTitle());
    } else {
      sb.append(expression);
    }

    // Example: with expression [Measures].[Sales] and one child C, the formula is
    // [Measures].[Sales]/([Measures].[Sales],C). With no children, the denominator is
    // ([Measures].[Sales]).
    sb.append("/(");
    sb.append(expression);

    for (String part : calculatedChildren) {
      sb.append(",");
      sb.append(part);
    }

    sb.append(")");

    StringBuffer sb2 = new StringBuffer();

    sb2.append("[Measures].[");
    sb2.append("*SUMMARY_MEASURE_");
    // The context counter gives each summary member a distinct numeric suffix, such as
    // [Measures].[*SUMMARY_MEASURE_7].
    sb2.append(reportContext.nextCounter());
    sb2.append("]");

    String name2 = sb2.toString();

    reportContext.addMemberDefinition(name2, sb.toString(), formatString,
        CalcMemberKind.SUMMARY_MEASURE);

    return name2;
  }

}
