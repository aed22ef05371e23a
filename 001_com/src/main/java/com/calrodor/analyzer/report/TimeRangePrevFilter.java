/*
 * Relative-time filter over a count of previous periods. It takes its attribute type from the
 * attribute help itself and dispatches to the visitor's time-range-prev handler.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.AttributeHelp;

public class TimeRangePrevFilter extends AbstractTimeFilter {
	public TimeRangePrevFilter(LevelFilter context, int count, AttributeHelp attributeHelp) {
		super(context, attributeHelp.getType(), count, attributeHelp);
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpTimeRangePrev(this);
	}
}
