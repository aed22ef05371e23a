package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.Measure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for RSUM and Rank. positions collects every non-measure hierarchy. memberNames collects
 * what restricts the summary set to the current context.
 */
public abstract class MDXMetricBuilderWithSetIterator extends MDXMetricBuilder
    implements Serializable {

  private static final long serialVersionUID = 1422969730268263189L;
  boolean reachedContext = false;
  List<String> memberNames = new ArrayList<String>();
  List<AnalyzerHierarchy> positions = new ArrayList<AnalyzerHierarchy>();
  
  MDXMetricBuilderWithSetIterator(ReportContext context,
      Measure measure, LevelFilter level) {
    super(context, measure, level);
    if (level == null) {
      reachedContext = true;
    }
  }
  
  @Override
  void buildMeasure(QueryAxis attrSet) {
    // All positions are added before any hierarchy is walked. Both lists keep growing across
    // calls.
    for (AnalyzerHierarchy h : attrSet.getHierarchies()) {
      if (!h.isMeasures()) {
        positions.add(h);
      }
    }
    for (AnalyzerHierarchy h : attrSet.getHierarchies()) {
      if (!h.isMeasures()) {
        buildMeasure(h);
      }
    }
  }
  
  private void buildMeasure(AnalyzerHierarchy h) {
    
    // Once the context is reached (or the level is null), later hierarchies add nothing.
    // memberNames ends with the context level's parent.
    if (reachedContext) {
      return;  // If we added a member, we are done.
    }
    
    /* This loop will only populate the member set, if we hit the context
     * member in the hierarchy.  This will be the last member added.
     */
    for (LevelFilter lf : h.getMembers()) {
      // Identity comparison with the context level filter.
      if (lf == level) {
        reachedContext = true;
        //Add parent of the member.
        memberNames.add(MDXParseUtil.getParentCurrentMember(lf));
        return;
      }
    }
    
    //If we didn't find it on this path, just add the member at the 
    //current level in the context.
    memberNames.add(h.getCurrentMemberName());
  }

}
