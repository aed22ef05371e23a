/*
 * Abstract base for measures that, when applied to a query, walk the non-measure hierarchies in
 * order and record one member expression per hierarchy until the one containing the level held in
 * memberSet is found. Hierarchies before it contribute their current member name, and the matching
 * one contributes a current-member expression for that level. Hierarchies after it add nothing. If
 * no level is given, the level counts as already reached and no names are recorded.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDimensions;
import com.calrodor.analyzer.schema.report.Measure;

import java.util.ArrayList;
import java.util.List;

public abstract class AggregateMeasureBase extends MeasureBase {

  /**
   * Once true, it stays true, and processDimension returns at once for every remaining hierarchy.
   */
  boolean levelReached = false;
  List<String> memberNames = new ArrayList<String>();
  List<OlapHierarchy> dimensions = new ArrayList<OlapHierarchy>();

  AggregateMeasureBase(ReportContext context,
      Measure measure, 
      LevelInfo2 level) {
    super(context, measure, level);
    if (level == null) {
      levelReached = true;
    }
  }
  
  @Override
  void applyToQuery(ReportDimensions dimensions2) {
    // The first pass gathers every non-measure hierarchy into dimensions before any of them is
    // processed.
    for (OlapHierarchy hier : dimensions2.getDimensions()) {
      if (hier.isMeasures()) {
        continue;
      }
      dimensions.add(hier);
    }
    for (OlapHierarchy hier : dimensions2.getDimensions()) {
      if (hier.isMeasures()) {
        continue;
      }
      processDimension(hier);
    }
  }

  private void processDimension(OlapHierarchy dimension) {

    if (levelReached) {
      return;
    }

    boolean found = false;

    for (LevelInfo2 level : dimension.getLevels()) {

      // Levels are matched by reference, so memberSet must be the same LevelInfo2 object that the
      // hierarchy returns.
      if (level == memberSet) {
        levelReached = true;
        memberNames.add(MdxBuilder.buildCurrentMemberOf(level));
        found = true;
        break;
      }
    }

    // A hierarchy that lies before the member's level contributes its plain current member.
    if (!found) {
      memberNames.add(dimension.getCurrentMemberName());
    }
  }

}
