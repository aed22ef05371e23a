/*
 * A level node that holds a fixed integer count and passes itself to the count-specific visit
 * method of a report visitor.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.ReportVisitor;

public class CountNode extends LevelNode {
  private int count;
  
  public CountNode(LevelInfo2 levelInfo, int count) {
    super(levelInfo);
    this.count = count;
  }

  @Override
  public void accept(ReportVisitor visitor) {
    visitor.visit(this);
  }
  
  public int getCount() {
    return count;
  }
  
}
