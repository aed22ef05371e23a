/*
 * Builds a percent-style measure: the measure divided by the same measure at a subtotal tuple. For
 * each non-measure hierarchy of an axis, buildMeasure compares the hierarchy's position with the
 * context level's hierarchy. Where they meet, or one level below, it records a subtotal member
 * expression. endBuild writes numerator/(formula, subtotal members...) and registers it under a
 * fresh summary measure name.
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

public class MDXMetricBuilderPct extends MDXMetricBuilder implements Serializable {
  
  private static final long serialVersionUID = -5683506548232194609L;
  
  boolean useSubtotal;
  List<AnalyzerHierarchy> positions = new ArrayList<AnalyzerHierarchy>();
  /**
   * Rebuilt on every buildMeasure call from that axis's non-measure hierarchies, while positions
   * and subtotalFormulas accumulate across calls.
   */
  List<AnalyzerHierarchy> candidatePositions = new ArrayList<AnalyzerHierarchy>();
  MDXConstants.AggTypeEnum aggType;
  /**
   * True from the start when there is no context level, or once the context turns out to be a
   * hierarchy's default member.
   */
  boolean atContextLevel;
  List<String> subtotalFormulas = new ArrayList<String>();
  
  MDXMetricBuilderPct(ReportContext context, Measure measure,
      LevelFilter level, boolean useSubtotal) {
    super(context, measure, level);
    
    this.useSubtotal = useSubtotal;
    aggType = context.getMeasureAggType(measure.getFormula());
    
    if (level == null) {
      atContextLevel = true;
    } else {
      atContextLevel = false;
    }
  }
  @Override
  void buildMeasure(QueryAxis attrSet) {
    
    candidatePositions.clear();
    for (AnalyzerHierarchy h : attrSet.getHierarchies()) {
      if (!h.isMeasures()) {
        candidatePositions.add(h);
      }
    }
    
    for (AnalyzerHierarchy h : attrSet.getHierarchies()) {
      if (!h.isMeasures()) {
        buildMeasure(h);
        // subtotalFormulas persists across calls, so once it holds any formula, a later call
        // handles only its first non-measure hierarchy.
        if (!subtotalFormulas.isEmpty()) {
          break;
        }
      }
    }
  }
  
  private void buildMeasure(AnalyzerHierarchy h) {
    
    int offset;
    
    // Example: h at position 3 and the level's hierarchy at position 2 give offset 1, one level
    // below the context. Offsets above 1 add nothing.
    if (level == null) {
      offset = 1; //Nothing below this member -- above leaf level.
    } else {
      AnalyzerHierarchy levelHierarchy = level.getHierarchy();
      offset = h.getPosition(context) - levelHierarchy.getPosition(context);
    }
    
    if (offset < 0) {
      //Above context level.
      positions.add(h);
    } else if (offset == 0) {
      //At context level.  If the context level is the default member (top) then this
      //is a special case and we just add the hierarchy to the positions.
      
      if (level == h.getDefaultMember()) {
        atContextLevel = true;
        positions.add(h);
      } else {
        MDXContextMemberBuilder.addContextMembers(
            context, h, level, positions, candidatePositions, useSubtotal, aggType, true);
        // Yields ANCESTOR(<hierarchy>.CURRENTMEMBER,<level key>).CALCULATEDCHILD("<subtotal
        // name>"), with the name built from the same useSubtotal and aggType passed to
        // addContextMembers.
        StringBuilder s = new StringBuilder();
        s.append("ANCESTOR(");
        s.append(h.getName());
        s.append(".CURRENTMEMBER,");
        s.append(level.getKey());
        s.append(").CALCULATEDCHILD(\"");
        s.append(MDXParseUtil.makeSubtotalMemberName(useSubtotal, aggType));
        s.append("\")");
        subtotalFormulas.add(s.toString());
      }
    } else if (offset == 1) {
      //One level below the context level.
      if (atContextLevel) {
        //Add the single context member one level down.
        List<String> members = MDXContextMemberBuilder.addContextMembers(
            context, h, level, positions, candidatePositions, useSubtotal, aggType, true);
        assert(members.size()==1);
        subtotalFormulas.add(members.get(0));
      }
    }
  }

  @Override
  public final String endBuild(String formatString) {
    StringBuilder mdxSummaryMeasure = new StringBuilder();
    // PCTRSUM divides the context's name, not the resolved formula, by the subtotal.
    if (this.measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM) {
      mdxSummaryMeasure.append(context.getName());
    } else {
      mdxSummaryMeasure.append(resolvedFormula);
    }
    // Example: formula [Measures].[Sales] with one subtotal member S gives
    // [Measures].[Sales]/([Measures].[Sales],S).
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
    // Registered with SMART_MEASURE solve order; callers use the returned name, not the formula
    // text.
    context.addSolvedFormula(measureStr,
      mdxSummaryMeasure.toString(),formatString,
      MDXSolveOrderType.MDXSolveOrderTypeEnum.SMART_MEASURE);
    
    return measureStr;
  }
}
