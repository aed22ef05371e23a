/*
 * Member filter that always includes and dispatches to the visitor's 'between' handler. It needs
 * exactly two member operands, taken as the range ends.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Member;

import java.util.List;

public class BetweenFilter extends MemberFilter {
	
	BetweenFilter(LevelFilter context, List<Member> members, AttributeHelp attributeHelp) {
		super(context, true, members, attributeHelp);
		
		// One member or three members fail alike. The superclass constructor has already run its
		// date check on the first member.
		if (members.size() != 2) {
			throw new IllegalArgumentException("Between filter predicate must contain two members operands.");
		}
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpBetween(this);
	}
}
