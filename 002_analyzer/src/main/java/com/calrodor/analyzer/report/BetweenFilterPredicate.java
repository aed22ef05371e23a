/*
 * Defines the filter predicate that takes exactly two member operands, rejects any other count
 * when built, and routes a ReportVisitor to its matching visit overload.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.report.mdx.ReportVisitor;

import java.util.List;

public class BetweenFilterPredicate extends FilterPredicate {

  BetweenFilterPredicate(LevelInfo2 dimension, List<Member> operandTerms, AttributeHelp aHelp) {
    super(dimension, true, operandTerms, aHelp);
    // Both bounds are required, so a list with one or three members throws
    // IllegalArgumentException after the superclass constructor has run.
    if (operandTerms.size() != 2) {
      throw new IllegalArgumentException("Between filter predicate must contain two members operands.");
    }
  }

  @Override
  public void accept(ReportVisitor visitor) {
    visitor.visit(this);
  }
}
