/*
 * Builds a percent-style measure by walking an axis's hierarchies in order. Until the context
 * filter is found, each hierarchy's member filters are scanned for it. When found above the leaf
 * level, a subtotal for that hierarchy is added. Every later hierarchy, or every hierarchy when
 * there is no level, contributes its context member. endBuild divides the numerator by the formula
 * at those members and registers the result under a fresh summary measure name.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.olap4j.metadata.Member;

public class MDXMetricBuilderPctPushdown extends MDXMetricBuilder implements Serializable {
  
  private static final long serialVersionUID = -2829378941686128777L;
  boolean useSubtotal;
  /**
   * Once true it stays true, including across later buildMeasure calls.
   */
  boolean inContext = false;
  List<String> subtotalFormulas = new ArrayList<String>();
  
  MDXMetricBuilderPctPushdown(ReportContext context, Measure measure,
      LevelFilter level, boolean useSubtotal) {
    super(context, measure, level);
    
    this.useSubtotal = useSubtotal;
    
    if (level == null) {
      inContext = true;
    }
  }

  @Override
  void buildMeasure(QueryAxis attrSet) {
    for (AnalyzerHierarchy h : attrSet.getHierarchies()) {
      if (!h.isMeasures()) {
        if (inContext) {
          addFilteredMember(h);
        } else {
          for (LevelFilter lf : h.getMembers()) {
            // Identity match against the builder's own level filter.
            if (lf == level) {
              inContext = true;
              //context member is not on the leaf level.
              if (lf != h.getLastMember()) {
                addFilteredMemberAboveLeafLevel(h, lf);
              }
              // The hierarchy holding the context is not passed to addFilteredMember, because
              // inContext was false when it was reached.
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public final String endBuild(String formatString) {
    StringBuilder mdxSummaryMeasure = new StringBuilder();
    // As in the non-pushdown builder, PCTRSUM uses the context's name as numerator.
    if (this.measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM) {
      mdxSummaryMeasure.append(context.getName());
    } else {
      mdxSummaryMeasure.append(resolvedFormula);
    }
    mdxSummaryMeasure.append("/(");
    mdxSummaryMeasure.append(resolvedFormula);
    
    for (String member : subtotalFormulas) {
      mdxSummaryMeasure.append(",");
      mdxSummaryMeasure.append(member);
    }
    
    mdxSummaryMeasure.append(")");   
    StringBuilder measureRef = new StringBuilder();
    measureRef.append("[Measures].");
    measureRef.append("[");
    measureRef.append("*SUMMARY_MEASURE_");
    measureRef.append(context.nextId());
    measureRef.append("]");
    
    String measureStr = measureRef.toString();
    // Registered with SMART_MEASURE solve order; the fresh ID keeps names distinct across
    // builders.
    context.addSolvedFormula(measureStr,
      mdxSummaryMeasure.toString(),formatString,
      MDXSolveOrderType.MDXSolveOrderTypeEnum.SMART_MEASURE);
    
    return measureStr;
  }
  
  void addFilteredMemberAboveLeafLevel(AnalyzerHierarchy h, LevelFilter lf) {
    // Agg type comes from the raw measure formula here, whereas addFilteredMember asks the context
    // with the resolved formula.
    MDXConstants.AggTypeEnum aggType = context.getMeasureAggType(measure.getFormula());
    // One child context member is registered per member of the filter. The returned names are not
    // kept; the formula below names the calculated child through makeSubtotalMemberName with the
    // same useSubtotal and aggType.
    for (Member m : lf.getMembers()) {
      
      MDXContextMemberBuilder.addChildContextMember(
          context, h, lf, m, useSubtotal, aggType, true);
    }
    
    StringBuilder s = new StringBuilder();
    s.append("ANCESTOR(");
    s.append(h.getName());
    s.append(".CURRENTMEMBER,");
    s.append(lf.getKey());
    s.append(").CALCULATEDCHILD(\"");
    s.append(MDXParseUtil.makeSubtotalMemberName(useSubtotal,aggType));
    s.append("\")");
    subtotalFormulas.add(s.toString());
  }
  
  void addFilteredMember(AnalyzerHierarchy h) {
    //Adds the context member of this hierarchy to the subtotal formulas.
    
    MDXConstants.AggTypeEnum aggType = context.getAggType(resolvedFormula);
    String contextMemberName =
      MDXContextMemberBuilder.addContextMember(context, h,
          useSubtotal, aggType,false,true);
    // The returned context member name becomes one element of the denominator tuple.
    subtotalFormulas.add(contextMemberName);
  }
}
