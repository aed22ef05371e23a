/*
 * Conjunction node in the filter expression tree. It holds a left and a right subexpression and
 * routes the visitor to its 'and' handler, which reads both through the getters.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;

public class AndFilter implements FilterExpression, Serializable {
	private static final long serialVersionUID = -3377176536176339180L;

	FilterExpression left, right;

	AndFilter(FilterExpression left, FilterExpression right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpNodeAnd(this);
	}

	public FilterExpression getLeft() {
		return left;
	}

	public FilterExpression getRight() {
		return right;
	}
}
