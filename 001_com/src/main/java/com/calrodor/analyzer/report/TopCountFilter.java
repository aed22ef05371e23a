/*
 * Level filter holding a single count, read by the visitor's top-count handler. The count is
 * stored as given, with no range check.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;

public class TopCountFilter extends AbstractFilter implements Serializable {
	private static final long serialVersionUID = -7835296773972897949L;

	private int count;

	public TopCountFilter(LevelFilter context, int count) {
		super(context);
		this.count = count;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpTopCount(this);
	}

	public int getCount() {
		return count;
	}
}
