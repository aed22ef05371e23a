/*
 * Member filter that always includes and dispatches to the visitor's 'after' handler. Its member
 * list must hold exactly one operand.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;

import java.util.List;

public class AfterFilter extends MemberFilter {

	AfterFilter(LevelFilter context, List<Member> members, AttributeHelp attributeHelp) {
		super(context, true, members, attributeHelp);
		
		// Both an empty list and two or more members fail here. The superclass constructor runs
		// first, so its date check can throw before this one.
		if (members.size() != 1) {
			throw new IllegalArgumentException("'After' filter predicate must contain one member operands.");
		}
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpAfter(this);
	}
}
