/*
 * Common contract for filter nodes: each one accepts an MDX filter visitor.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

public interface FilterExpression {
	public void accept(MDXFilterVisitor v);
}
