package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;

/**
 * Negation of a single inner expression, stored as given.
 */
public class NotFilter implements FilterExpression, Serializable {
	private static final long serialVersionUID = 3295706422771508752L;

	FilterExpression inner;

	NotFilter(FilterExpression inner) {
		this.inner = inner;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpNot(this);
	}

	public FilterExpression getInner() {
		return inner;
	}
}
