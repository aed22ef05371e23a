/*
 * Holds what relative-time filters share: the level context, a period count, an attribute type and
 * the attribute help whose current date member anchors the period. Subclasses differ only in which
 * visitor method they call.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;

/** 
 * Handle 'time ago' and 'time range prev' formulas relative to the current date member.
 */
public abstract class AbstractTimeFilter extends AbstractFilter {
	AttributeHelp attributeHelp;
	int periods;
	AttributeTypeEnum attributeType;

	AbstractTimeFilter(LevelFilter context, AttributeTypeEnum attributeType, int periods,
			AttributeHelp attributeHelp) {
		super(context);
		this.attributeHelp = attributeHelp;
		this.periods = periods;
		this.attributeType = attributeType;
		
		// Construction fails here if there is no current date member. The IllegalStateException
		// carries the localized RelativeTimeFilterError text, with the attribute's formula filled
		// in.
		if (attributeHelp.getCurrentDateMember() == null) {
			throw new IllegalStateException(AnalyzerLifecycleListener.getInstance().getLocalizationService().getString(
					"RelativeTimeFilterError", attributeHelp.getFormula()));
		}
	}

	public int getPeriods() {
		return periods;
	}

	public AttributeHelp getAttributeHelp() {
		return attributeHelp;
	}

	public AttributeTypeEnum getAttributeType() {
		return attributeType;
	}
}
