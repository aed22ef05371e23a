package com.calrodor.analyzer.report.render;

/**
 * Represents how will a particular level behave on click.
 * 
 */
public enum LinkType {
  /**
   * KEEP_AND_SHOW makes tooltips offer the child level; any other type shows the attribute's link
   * tooltip.
   */
  DASHBOARD_LINK, HYPERLINK, KEEP_AND_SHOW, NONE
}
