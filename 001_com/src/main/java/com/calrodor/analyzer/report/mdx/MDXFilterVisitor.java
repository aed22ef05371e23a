/*
 * Declares the visitor contract for turning a filter expression tree into MDX. generateMDX is the
 * entry point for one level and one expression, and each visit method handles one filter node
 * type. In the implementations shown, generateMDX starts the walk with accept(this). The visit
 * methods append output or record state on the instance, and node types an implementation cannot
 * handle throw IllegalStateException or mark the tree as not convertible.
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

/**
 * Visitor for generating MDX for FilterNodes
 */
public interface MDXFilterVisitor {


    /**
     * Returns the MDX text for the filter on the given level; the range implementation returns
     * null when the tree cannot be written as a member set.
     */
    public String generateMDX(LevelFilter context, FilterExpression filter);

    /**
     * AND and OR nodes expose getLeft and getRight, and each implementation decides whether to
     * recurse into them.
     */
    public void visitFilterExpNodeAnd(AndFilter exp);

    public void visitFilterExpNodeOr(OrFilter exp);

    public void visitFilterExpEqual(MemberFilter exp);

    public void visitFilterExpBetween(BetweenFilter exp);

    public void visitFilterExpBefore(BeforeFilter exp);

    public void visitFilterExpAfter(AfterFilter exp);

    public void visitFilterExpContain(ContainsFilter exp);

    public void visitFilterExpTopCount(TopCountFilter filter);

    public void visitFilterExpNull(NullFilter nullFilter);

    public void visitFilterExpTimeAgo(TimeAgoFilter filter);

    public void visitFilterExpTimeRangePrev(TimeRangePrevFilter filter);

    public void visitFilterExpNot(NotFilter notFilter);

    public void visitFilterExpNumeric(NumericFilter nuFilter);
}
