/*
 * Tries to write a level filter as an explicit set of member unique names instead of a FILTER
 * condition. generateMDX walks the tree with exp.accept(this). OR nodes, include member filters
 * and time-ago or previous-range filters on the current level add names to memberNames. Every
 * other node kind, an exclude filter, or a filter on a different level sets notRangeable. If the
 * flag is set, generateMDX returns null; otherwise it returns {a,b,...}, wrapped in HIERARCHIZE
 * outside Mondrian mode, or MDXParseUtil.buildEmptySet when nothing was collected. The list and
 * flag are instance state, so each instance handles one call.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.AbstractFilter;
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
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.TimeAgoFilter;
import com.calrodor.analyzer.report.TimeRangePrevFilter;
import com.calrodor.analyzer.report.TopCountFilter;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MDXFilterRangeVisitor extends MDXFilterBaseVisitor implements MDXFilterVisitor {

    /**
     * Names are collected in visit order with no de-duplication, so overlapping OR branches can
     * list a member twice.
     */
    List<String> memberNames = new ArrayList<String>();
    LevelFilter currentLevel;
    /**
     * Once set it is never cleared, and generateMDX returns null.
     */
    boolean notRangeable = false;

    public MDXFilterRangeVisitor(ReportContext queryContext) {
        super(queryContext);
    }

    @Override
    public String generateMDX(LevelFilter context, FilterExpression exp) {
        currentLevel = context;
        exp.accept(this);
        // Checked before emptiness, so a failed tree gives null even if some names were already
        // collected.
        if (notRangeable) {
            return null;
        }
        if (memberNames.isEmpty()) {
            return MDXParseUtil.buildEmptySet(context);
        }
        StringBuilder mdxBuilder = new StringBuilder();
        // Outside Mondrian mode the set is wrapped in HIERARCHIZE(...); Mondrian mode emits the
        // bare set.
        boolean isNeedHierarchize = queryContext.getMode() != ReportContext.GenerationMode.MONDRIAN;
        if (isNeedHierarchize) {
            mdxBuilder.append("HIERARCHIZE(");
        }
        mdxBuilder.append("{");
        boolean first = true;
        for (String member : memberNames) {
            if (!first) {
                mdxBuilder.append(",");
            }
            mdxBuilder.append(member);
            // Actions are recorded only here, once per collected name, against currentLevel as
            // EQUAL, and only when the set is actually produced.
            updateActionCtxt(currentLevel, PredicateOperatorEnum.EQUAL, member);
            first = false;
        }

        mdxBuilder.append("}");
        if (isNeedHierarchize) {
            mdxBuilder.append(")");
        }
        return mdxBuilder.toString();
    }

    @Override
    public void visitFilterExpNodeAnd(AndFilter andFilter) {
        // Neither operand is visited; an AND anywhere makes the whole tree non-rangeable.
        notRangeable = true;
    }

    @Override
    public void visitFilterExpNodeOr(OrFilter orFilter) {
        // Gives the union of both sides' names; the right side is skipped once the left has set
        // notRangeable, since the result will be null anyway.
        orFilter.getLeft().accept(this);
        if (notRangeable) {
            return;
        }
        orFilter.getRight().accept(this);
    }

    @Override
    public void visitFilterExpEqual(MemberFilter memberFilter) {
        // An exclude filter cannot be written as a list of names to keep, so it disables the range
        // form.
        if (!memberFilter.isInclude()) {
            notRangeable = true;
            return;
        }

        if (checkLeafLevelFilter(memberFilter)) {
            return;
        }

        // An include filter with no members adds nothing; on its own it leads to buildEmptySet.
        for (Member member : memberFilter.getMembers()) {
            memberNames.addAll(Arrays.asList(resolveMember(memberFilter, member)));
        }

    }

    /**
     * Marks the tree non-rangeable when the filter's level has a different sort depth from
     * currentLevel. It returns the accumulated flag rather than just this comparison, so it is
     * also true when an earlier node already failed.
     */
    private boolean checkLeafLevelFilter(AbstractFilter memberFilter) {
        if (memberFilter.getContext().getSortDepth() != currentLevel.getSortDepth()) {
            notRangeable = true;
        }
        return notRangeable;
    }

    @Override
    public void visitFilterExpBetween(BetweenFilter betweenFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpBefore(BeforeFilter beforeFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpAfter(AfterFilter afterFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpContain(ContainsFilter containsFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpTimeAgo(TimeAgoFilter timeAgoFilter) {
        if (checkLeafLevelFilter(timeAgoFilter)) {
            return;
        }
        memberNames.addAll(Arrays.asList(getTimeMember(timeAgoFilter, timeAgoFilter.getPeriods())));
    }

    @Override
    public void visitFilterExpTimeRangePrev(TimeRangePrevFilter timeRangePrevFilter) {
        if (checkLeafLevelFilter(timeRangePrevFilter)) {
            return;
        }
        int periods = timeRangePrevFilter.getPeriods();
        AttributeHelp attr = timeRangePrevFilter.getAttributeHelp();
        if (attr.isUseDateLookup() && attr.getType() == AttributeTypeEnum.TIME_WEEK) {
        	for (org.olap4j.metadata.Member m : AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager().getWeekMembers(queryContext.getContent(), queryContext.getReportName(),
                    attr.getFormula(), periods, true, false)) {
        		memberNames.add(m.getUniqueName());
        	}
        } else {
            int from = 0;
            int to = 0;
            // Same offsets as the node visitor: -2 gives -2, -1; 3 gives 1, 2, 3; 0 adds nothing.
            if (periods < 0) {
                from = periods;
                to = -1;
            } else {
                from = 1;
                to = periods;
            }
            for (int i = from; i <= to; i++) {
                memberNames.addAll(Arrays.asList(getTimeMember(timeRangePrevFilter, i)));
            }			
        }
    }

    @Override
    public void visitFilterExpTopCount(TopCountFilter topCountFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpNot(NotFilter notFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpNull(NullFilter nullFilter) {
        notRangeable = true;
    }

    @Override
    public void visitFilterExpNumeric(NumericFilter numericFilter) {
        notRangeable = true;
    }
}
