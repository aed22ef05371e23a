/*
 * Relative-time filter for a number of periods ago at a given attribute type. It relies on the
 * base class's current-date check and dispatches to the visitor's time-ago handler.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;

public class TimeAgoFilter extends AbstractTimeFilter {
	public TimeAgoFilter(LevelFilter context, AttributeTypeEnum attrType, int howMany, AttributeHelp attributeHelp) {
		super(context, attrType, howMany, attributeHelp);
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpTimeAgo(this);
	}
}
