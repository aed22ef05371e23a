package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;

/**
 * Disjunction of two expressions. Both sides are stored unchecked, and the visitor decides how to
 * descend.
 */
public class OrFilter implements FilterExpression, Serializable {
	private static final long serialVersionUID = -6347221601309552646L;

	FilterExpression left, right;

	OrFilter(FilterExpression left, FilterExpression right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpNodeOr(this);
	}

	public FilterExpression getLeft() {
		return left;
	}

	public FilterExpression getRight() {
		return right;
	}
}
