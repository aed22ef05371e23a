/*
 * Base for filters bound to one level: it stores the LevelFilter context and leaves the visitor
 * dispatch to each subclass.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

public abstract class AbstractFilter implements FilterExpression {
	LevelFilter context;
	
	AbstractFilter(LevelFilter context) {
		this.context = context;
	}

	public abstract void accept(MDXFilterVisitor v);

	public LevelFilter getContext() {
		return context;
	}
}
