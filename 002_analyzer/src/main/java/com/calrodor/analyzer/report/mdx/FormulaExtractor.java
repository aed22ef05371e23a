/*
 * Walks a filter tree and collects the formulas of members chosen by equality filters at one
 * level, returning them as an MDX set. The entry method stores the level and dispatches through
 * node.accept, which calls back the matching visit overload. A VisitablePair visits both sides.
 * Any other node type, a non-equality predicate, a depth mismatch or a member without a formula
 * sets failed. members and failed are never reset, so each instance serves a single extraction.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AfterFilterPredicate;
import com.calrodor.analyzer.report.AfterPredicate;
import com.calrodor.analyzer.report.BetweenFilterPredicate;
import com.calrodor.analyzer.report.ContainsExpressionNode;
import com.calrodor.analyzer.report.CountNode;
import com.calrodor.analyzer.report.FilterPair;
import com.calrodor.analyzer.report.FilterPredicate;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.TimeAgoFilter;
import com.calrodor.analyzer.report.TimeAgoPredicate;
import com.calrodor.analyzer.report.TimeAgoPredicate2;
import com.calrodor.analyzer.report.TimeAgoPredicate3;
import com.calrodor.analyzer.report.TimeYagoPredicate;
import com.calrodor.analyzer.report.Visitable;
import com.calrodor.analyzer.report.VisitablePair;
import com.calrodor.analyzer.schema.report.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects member formulas from equality filters on a level; any other kind
 * of node makes the extraction fail.
 */
public class FormulaExtractor implements ReportVisitor {

	/**
	 * Formulas are kept in visit order, and duplicates are kept too.
	 */
	List<String> members = new ArrayList<String>();
	LevelInfo2 hierarchy;
	boolean failed = false;

	/**
	 * Returns null on failure, buildMissingMember when nothing was collected, and otherwise a
	 * braced list. For example, formulas [A] and [B] give "{[A],[B]}".
	 */
	public String visit(LevelInfo2 hierarchy, Visitable node) {
		this.hierarchy = hierarchy;
		node.accept(this);
		if (failed)
			return null;
		if (members.isEmpty())
			return MdxBuilder.buildMissingMember(hierarchy);
		else {
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			boolean flag = true;
			for (int i = 0, n = members.size(); i < n; i++) {
				if (!flag) {
					sb.append(",");
				}
				sb.append(members.get(i));
				flag = false;
			}
			sb.append("}");
			return sb.toString();
		}
	}

	/**
	 * Unlike VisitablePair, a FilterPair ends the extraction.
	 */
	public void visit(FilterPair pair) {
		failed = true;
	}

	public void visit(VisitablePair pair) {
		pair.getFirst().accept(this);
		pair.getSecond().accept(this);
	}

	public void visit(FilterPredicate filter) {
		if (!filter.isEqual()) {
			failed = true;
			return;
		}
		// Only level depth is compared, so a level of the same depth in another hierarchy passes
		// this check.
		if (filter.getLevelInfo().getLevelDepth() != hierarchy.getLevelDepth()) {
			failed = true;
			return;
		}
		for (Member member : filter.getMembers()) {
			// Formulas added before a member that lacks one stay in the list, but failed makes the
			// entry method return null anyway.
			if (member.getFormula() != null) {
				members.add(member.getFormula());
			} else {
				failed = true;
				return;
			}
		}
	}

	public void visit(BetweenFilterPredicate filter) {
		failed = true;
	}

	public void visit(AfterFilterPredicate filter) {
		failed = true;
	}

	public void visit(AfterPredicate filter) {
		failed = true;
	}

	public void visit(ContainsExpressionNode arg) {
		failed = true;
	}

	public void visit(TimeAgoFilter filter) {
		failed = true;
	}

	public void visit(TimeAgoPredicate pred) {
		failed = true;
	}

	public void visit(TimeAgoPredicate3 pred) {
		failed = true;
	}

	public void visit(TimeYagoPredicate pred) {
		failed = true;
	}

	public void visit(TimeAgoPredicate2 pred) {
		failed = true;
	}

	public void visit(CountNode pred) {
		failed = true;
	}
}
