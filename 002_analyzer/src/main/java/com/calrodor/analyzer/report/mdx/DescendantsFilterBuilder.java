/*
 * Builds an MDX set of the row-hierarchy members below a given member. It normally uses
 * Descendants of the member at the hierarchy's last level. If any expanded level deeper than the
 * member's level has predicates, it uses a Filter over the metric or native members with a
 * level-member condition instead.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDefinition;

import mondrian.olap.Member;

public class DescendantsFilterBuilder {

  static String build(Member member, LevelInfo2 memberLevel, OlapHierarchy rowHierarchy,
      ReportContext reportContext) {

    boolean useDescendants = true;
    for (LevelInfo2 level : rowHierarchy.getLevels()) {
      // Only levels strictly deeper than the member's level are checked. For example, with the
      // member at depth 1, an expanded level at depth 2 that has predicates switches the output to
      // Filter, and a level at depth 1 never does.
      if (level.getLevelDepth() > memberLevel.getLevelDepth()) {
        if (level.isExpanded()) {
          if (ReportDefinition.hasPredicates(reportContext.getQueryMetadata().getPredicates(level.getName()))) {
            useDescendants = false;
            break;
          }
        }
      }
    }

    StringBuffer sb = new StringBuffer();

    if (useDescendants) {

      sb.append("Descendants(");
      sb.append(member.getUniqueName());
      sb.append(",");
      // The second argument is the last level, so the set reaches down to the leaf level rather
      // than only the next level.
      sb.append(rowHierarchy.getLastLevel().getName());
      sb.append(")");
    } else {

      sb.append("Filter(");
      sb.append(MdxBuilder.buildMetricOrNativeMembers(rowHierarchy, false));
      sb.append(",");
      sb.append(MdxBuilder.buildLevelMemberExpr(memberLevel,
          rowHierarchy.getLastLevel(), member));
      sb.append(")");
    }

    return sb.toString();
  }
}
