/*
 * Equality filter that includes or excludes a list of members of a level and dispatches to the
 * visitor's equal handler. The after, before and between filters extend it, always with include
 * set to true, and add their own operand counts.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;

import java.util.List;

public class MemberFilter extends AbstractFilter {
	List<Member> members;
	boolean include;
	AttributeHelp attributeHelp;

	MemberFilter(LevelFilter context, boolean include, List<Member> members, AttributeHelp attributeHelp) {
		super(context);
		this.include = include;
		this.attributeHelp = attributeHelp;
		this.members = members;
		
		// Only the first member is checked. If it has no formula and the attribute has no current
		// date member, construction fails with the localized relative-time error. An empty list
		// skips the check.
		if (members.size() > 0 && members.get(0).getFormula() == null
				&& attributeHelp.getCurrentDateMember() == null) {
			throw new IllegalStateException(AnalyzerLifecycleListener.getInstance().getLocalizationService().getString(
					"RelativeTimeFilterError", attributeHelp.getFormula()));
		}
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpEqual(this);
	}

	public boolean isInclude() {
		return include;
	}

	public List<Member> getMembers() {
		return members;
	}

	public AttributeHelp getAttributeHelp() {
		return attributeHelp;
	}

}
