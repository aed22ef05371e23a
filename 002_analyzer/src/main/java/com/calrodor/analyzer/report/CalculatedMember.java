/*
 * Describes a calculated member by name, format string and solve order, and orders instances by
 * those three in turn. toString renders them in MDX syntax as the quoted name followed by
 * FORMAT_STRING and SOLVE_ORDER settings.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MdxBuilder;

public class CalculatedMember implements Comparable<CalculatedMember> {

  private String name;
  private String formatString;
  private int solveOrder;

  public void setSolveOrder(int solveOrder) {
    this.solveOrder = solveOrder;
  }

  public CalculatedMember(String name, String formatString, int solveOrder) {
    super();
    this.name = name;
    this.formatString = formatString;
    this.solveOrder = solveOrder;
  }

  /**
   * Compares by name first, then by format string with null ordered before any non-null value,
   * then by solve order. Identical references skip the string comparison, and 0 means all three
   * match.
   */
  public int compareTo(CalculatedMember m2) {
    int result = 0;
    if (name != m2.name) {
      result = name.compareTo(m2.name);
    }
    if (result == 0 && formatString != m2.formatString) {
      if (formatString == null || m2.formatString == null) {
        result = formatString == null ? -1 : 1;
      } else {
        result = formatString.compareTo(m2.formatString);
      }
    }
    if (result == 0) {
      result = solveOrder - m2.solveOrder;
    }
    return result;
  }

  @Override
  public String toString() {
    // FORMAT_STRING on MDX object
    StringBuffer retval = new StringBuffer();
    retval.append("'").append(MdxBuilder.escapeQuotes(name)).append("'");
    if (formatString != null) {
      retval.append(", FORMAT_STRING = ");
      // A value prefixed FORMAT_EXPRESSION_ is emitted bare as an expression, so
      // FORMAT_EXPRESSION_x becomes FORMAT_STRING = x. Any other value is wrapped in single quotes
      // as a literal.
      if (formatString.indexOf("FORMAT_EXPRESSION_") == 0) {
        String expressionStr = formatString.substring("FORMAT_EXPRESSION_".length());
        retval.append(expressionStr);
      } else {
        retval.append("'").append(formatString).append("'");
      }
    }
    retval.append(", SOLVE_ORDER=").append(solveOrder);
    return retval.toString();
  }
}
