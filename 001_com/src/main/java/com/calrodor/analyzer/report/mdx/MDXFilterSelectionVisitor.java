/*
 * Filters a set expression supplied to the constructor by a condition built from a filter tree:
 * generateMDX emits FILTER(<set>,<condition>), and the visit methods append the condition to
 * mdxBuilder. Only member equality, AND, OR and NOT are supported; every other filter kind throws
 * IllegalStateException. The context argument of generateMDX is not read, and the builder is never
 * cleared, so each instance produces one expression.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AfterFilter;
import com.calrodor.analyzer.report.AndFilter;
import com.calrodor.analyzer.report.BeforeFilter;
import com.calrodor.analyzer.report.BetweenFilter;
import com.calrodor.analyzer.report.ContainsFilter;
import com.calrodor.analyzer.report.FilterExpression;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.MemberFilter;
import com.calrodor.analyzer.report.NotFilter;
import com.calrodor.analyzer.report.NullFilter;
import com.calrodor.analyzer.report.NumericFilter;
import com.calrodor.analyzer.report.OrFilter;
import com.calrodor.analyzer.report.TimeAgoFilter;
import com.calrodor.analyzer.report.TimeRangePrevFilter;
import com.calrodor.analyzer.report.TopCountFilter;

import java.io.Serializable;

public class MDXFilterSelectionVisitor implements MDXFilterVisitor, Serializable {

	private static final long serialVersionUID = -3007625009254428357L;
	StringBuilder mdxBuilder = new StringBuilder();
    /**
     * Written as given as the first FILTER argument.
     */
    String setExpression;

    public MDXFilterSelectionVisitor(String uniqueNames) {
        setExpression = uniqueNames;
    }

    @Override
    public String generateMDX(LevelFilter context, FilterExpression exp) {
        mdxBuilder.append("FILTER(");
        mdxBuilder.append(setExpression);
        mdxBuilder.append(",");
        exp.accept(this);
        mdxBuilder.append(")");
        return mdxBuilder.toString();
    }

    @Override
    public void visitFilterExpTopCount(TopCountFilter filter) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpNodeAnd(AndFilter exp) {
        // Operands are parenthesised, And(A, B) giving (A) AND (B), so nested grouping survives.
        mdxBuilder.append("(");
        exp.getLeft().accept(this);
        mdxBuilder.append(")");
        mdxBuilder.append(" AND ");
        mdxBuilder.append("(");
        exp.getRight().accept(this);
        mdxBuilder.append(")");

    }

    @Override
    public void visitFilterExpNodeOr(OrFilter exp) {
        mdxBuilder.append("(");
        exp.getLeft().accept(this);
        mdxBuilder.append(")");
        mdxBuilder.append(" OR ");
        mdxBuilder.append("(");
        exp.getRight().accept(this);
        mdxBuilder.append(")");
    }

    @Override
    public void visitFilterExpEqual(MemberFilter exp) {
        LevelFilter context = exp.getContext();
        // Exclusion wraps the IS test in NOT (...).
        if (!exp.isInclude()) {
            mdxBuilder.append("NOT (");
        }
        // Tests the member from getParentMebmer against the formula of the first member only, so
        // the list must not be empty; any later members do not appear in the output.
        mdxBuilder.append(MDXParseUtil.getParentMebmer(context, context.getHierarchy().getLastMember()));
        mdxBuilder.append(" IS ");
        mdxBuilder.append(exp.getMembers().get(0).getFormula());
        if (!exp.isInclude()) {
            mdxBuilder.append(")");
        }
    }

    @Override
    public void visitFilterExpBetween(BetweenFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpBefore(BeforeFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpAfter(AfterFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpContain(ContainsFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpTimeAgo(TimeAgoFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpTimeRangePrev(TimeRangePrevFilter exp) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpNot(NotFilter exp) {
        // Not(X) becomes NOT (X), with a leading space, and X is built by the inner node's own
        // visit method.
        mdxBuilder.append(" NOT (");
        exp.getInner().accept(this);
        mdxBuilder.append(")");
    }

    @Override
    public void visitFilterExpNull(NullFilter nullFilter) {
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpNumeric(NumericFilter numericFilter) {
        throw new IllegalStateException();
    }
}
