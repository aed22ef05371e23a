package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;

/** Match all non-null or null values in a level. */
public class NullFilter extends AbstractFilter implements Serializable {
	private static final long serialVersionUID = -7835296773972897949L;

	private boolean matchNull;

	/**
	 * matchNull true keeps null values and false keeps non-null values. The context is passed up
	 * unchecked.
	 */
	public NullFilter(LevelFilter context, boolean matchNull) {
		super(context);
		this.matchNull = matchNull;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpNull(this);
	}

	public boolean isMatchNull() {
		return matchNull;
	}
}
