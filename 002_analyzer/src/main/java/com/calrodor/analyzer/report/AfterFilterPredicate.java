/*
 * Defines the filter predicate that takes exactly one member operand, rejects any other operand
 * count when built, and routes a ReportVisitor to its matching visit overload.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.report.mdx.ReportVisitor;

import java.util.List;

public class AfterFilterPredicate extends FilterPredicate {

  AfterFilterPredicate(LevelInfo2 dimension, List<Member> operandTerms, AttributeHelp aHelp) {
    super(dimension, true, operandTerms, aHelp);
    // The operand count is checked only after the superclass has taken the list, so a list of zero
    // or two members still fails with IllegalArgumentException.
    if (operandTerms.size() != 1) {
      throw new IllegalArgumentException("'After' filter predicate must contain one member operands.");
    }
  }

  @Override
  public void accept(ReportVisitor visitor) {
    visitor.visit(this);
  }
}
