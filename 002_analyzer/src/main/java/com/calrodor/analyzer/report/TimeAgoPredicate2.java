/*
 * A filter predicate for time-ago filtering that dispatches to the matching visitor method and
 * takes at most one member; the superclass is built first, then a list of two or more members is
 * rejected, while an empty list is accepted.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;

import java.util.List;

import com.calrodor.analyzer.report.mdx.ReportVisitor;

public class TimeAgoPredicate2 extends FilterPredicate {
  public TimeAgoPredicate2(LevelInfo2 levelInfo, boolean notFlag, List<Member> members, 
      AttributeHelp attributeHelp) {
    super(levelInfo, notFlag, members, attributeHelp);
    if (members.size() > 1) throw new IllegalArgumentException("Time ago filter predicate can only contain one operand");
  }

  @Override
  public void accept(ReportVisitor visitor) {
    visitor.visit(this);
  }
}
