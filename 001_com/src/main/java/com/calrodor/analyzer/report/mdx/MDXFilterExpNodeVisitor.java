/*
 * Turns a tree of report filter expressions into one MDX condition string for a single level.
 * generateMDX stores the level in currentLevel and starts the walk with exp.accept(this). The root
 * is wrapped in FILTER(<level key>.MEMBERS, ...) unless it is a top-count filter. The visit
 * methods append text to the shared mdxBuilder and recurse into AND/OR children. The member-list
 * and contains visitors pick a Mondrian form or a generic form from queryContext.getMode(), and
 * most leaf visitors report the members or values they used through updateActionCtxt. mdxBuilder
 * and timeMembers are never cleared, so one instance serves one generateMDX call.
 */
package com.calrodor.analyzer.report.mdx;

import com.google.common.annotations.VisibleForTesting;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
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
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filter visitor that generates MDX. Handles AND / OR logic and contains filter logic.
 */
public class MDXFilterExpNodeVisitor extends MDXFilterBaseVisitor implements MDXFilterVisitor {
	
    /**
     * Output buffer shared by all visit methods; parentheses and separators are appended around
     * the recursive accept calls, so the text follows a depth-first walk of the tree.
     */
    StringBuilder mdxBuilder = new StringBuilder();
    /**
     * Level given to generateMDX; the leaf visitors other than top count pass it to
     * MDXParseUtil.generateParentMemberFilter, so it is null if a visit method runs before
     * generateMDX.
     */
    LevelFilter currentLevel;
    /**
     * Unique names already emitted by time filters in this instance; isRedundantTimeMember fills
     * it, so a member produced by two time-ago or previous-range filters in one tree is written
     * once.
     */
    Set<String> timeMembers = new HashSet<String>();
    AnalysisAreaManager areaManager;

    public MDXFilterExpNodeVisitor(ReportContext queryContext, AnalysisAreaManager areaManager) {
        super(queryContext);
        this.areaManager = areaManager;
    }

    @Override
    public String generateMDX(LevelFilter context, FilterExpression exp) {
        currentLevel = context;
        // A top-count root becomes the whole set expression, e.g. TOPCOUNT(<key>.MEMBERS, 5), with
        // no FILTER around it.
        if (exp instanceof TopCountFilter) {
            exp.accept(this);
        } else {
            // Any other root yields FILTER(<key>.MEMBERS,<condition>), where the condition is
            // whatever the visit method of exp appends.
            mdxBuilder.append("FILTER(");
            mdxBuilder.append(currentLevel.getKey());
            mdxBuilder.append(".MEMBERS");
            mdxBuilder.append(",");
            exp.accept(this);
            mdxBuilder.append(")");
        }
        // Returns the entire buffer, so a second call on the same instance would return the
        // earlier expression followed by the new one.
        return mdxBuilder.toString();
    }

    @Override
    public void visitFilterExpTopCount(TopCountFilter filter) {
        // Uses the filter's own context level rather than currentLevel and emits
        // TOPCOUNT(<key>.MEMBERS, <count>).
        mdxBuilder.append("TOPCOUNT(");
        mdxBuilder.append(filter.getContext().getKey());
        mdxBuilder.append(".MEMBERS, ");
        mdxBuilder.append(filter.getCount());
        mdxBuilder.append(")");
    }

    @Override
    public void visitFilterExpNodeAnd(AndFilter exp) {
        // Each operand is parenthesised so nested operators keep their grouping: And(A, Or(B, C))
        // becomes (A) AND ((B) OR (C)).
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
        // Same parenthesising as the AND case, with OR between the operands.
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
        // An empty member list is short-circuited to a constant and reports no action: an include
        // filter with no members matches nothing (1=0), an exclude filter matches everything
        // (1=1).
        if (exp.getMembers().size() == 0) {
            if (exp.isInclude()) {
                mdxBuilder.append("1=0");
            } else {
                mdxBuilder.append("1=1");
            }
            return;
        }
        // Level expression each member is tested against; buildInList writes it once in Mondrian
        // mode and once per member otherwise.
        String parent = MDXParseUtil.generateParentMemberFilter(exp.getContext(), currentLevel, null);
        StringBuilder memberBuilder = buildInList(parent, exp);
        mdxBuilder.append(memberBuilder);
    }

    /**
     * Builds the membership test in one of two forms: Mondrian mode gives <ctx> [NOT] IN {m1,m2},
     * other modes give [NOT (]<ctx> IS m1 OR <ctx> IS m2[)]. resolveMember may return several
     * unique names for one Member; firstMember spans both loops, so separators fall only between
     * names. Each name is also reported to updateActionCtxt as EQUAL or NOT_EQUAL, following the
     * include flag.
     */
    private StringBuilder buildInList(String context, MemberFilter exp) {
        boolean firstMember = true;
        StringBuilder memberBuilder = new StringBuilder();
        if (ReportContext.GenerationMode.MONDRIAN == queryContext.getMode()) {
            memberBuilder.append(context);
            if (!exp.isInclude()) {
                memberBuilder.append(" NOT");
            }
            memberBuilder.append(" IN ");
            memberBuilder.append("{");
            for (Member member : exp.getMembers()) {
                for (String currentMember : resolveMember(exp, member)) {
                    if (!firstMember) {
                        memberBuilder.append(",");
                    }
                    memberBuilder.append(currentMember);
                    updateActionCtxt(exp.getContext(), exp.isInclude() ? PredicateOperatorEnum.EQUAL : PredicateOperatorEnum.NOT_EQUAL, currentMember);
                    firstMember = false;
                }
            }
            memberBuilder.append("}");
        } else {
            // The generic form negates the whole OR chain at once, so an exclude filter matches a
            // member equal to none of the names.
            if (!exp.isInclude()) {
                memberBuilder.append("NOT (");
            }
            for (Member member : exp.getMembers()) {
                for (String currentMember : resolveMember(exp, member)) {
                    if (!firstMember) {
                        memberBuilder.append(" OR ");
                    }
                    memberBuilder.append(context);
                    memberBuilder.append(" IS ");
                    memberBuilder.append(currentMember);
                    updateActionCtxt(exp.getContext(), exp.isInclude() ? PredicateOperatorEnum.EQUAL : PredicateOperatorEnum.NOT_EQUAL, currentMember);
                    firstMember = false;
                }
            }
            if (!exp.isInclude()) {
                memberBuilder.append(")");
            }
        }
        return memberBuilder;
    }

    @Override
    public void visitFilterExpBetween(BetweenFilter exp) {
        // The first two members are the range ends, so the filter needs at least two members; a
        // shorter list throws IndexOutOfBoundsException, and the assert below only runs when
        // assertions are enabled.
        String firstMemberFormula = exp.getMembers().get(0).getFormula();
        String secondMemberFormula = exp.getMembers().get(1).getFormula();
        assert (firstMemberFormula != null && secondMemberFormula != null);
        LevelFilter context = exp.getContext();
        mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
        // Produces <ctx> IN(<from> : <to>) with the MDX range operator; both ends are reported to
        // updateActionCtxt as BETWEEN.
        mdxBuilder.append(" IN(");
        mdxBuilder.append(firstMemberFormula);
        mdxBuilder.append(" : ");
        mdxBuilder.append(secondMemberFormula);
        mdxBuilder.append(")");
        updateActionCtxt(exp.getContext(), PredicateOperatorEnum.BETWEEN,
                firstMemberFormula);
        updateActionCtxt(exp.getContext(), PredicateOperatorEnum.BETWEEN,
                secondMemberFormula);
    }

    @Override
    public void visitFilterExpBefore(BeforeFilter exp) {
        Member member = exp.getMembers().get(0);
        String firstMemberFormula = member.getFormula();
        assert (firstMemberFormula != null);
        LevelFilter context = exp.getContext();
        // The bound returned by getRangeBoundingMember for true is the start of the range and the
        // chosen member its end: <ctx> IN(<bound> : <member>).
        String firstChild = getRangeBoundingMember(firstMemberFormula, context, true);
        mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
        mdxBuilder.append(" IN(");
        mdxBuilder.append(firstChild);
        mdxBuilder.append(" : ");
        mdxBuilder.append(firstMemberFormula);
        mdxBuilder.append(")");
        updateActionCtxt(exp.getContext(), PredicateOperatorEnum.BEFORE,
                firstMemberFormula);
    }

    @Override
    public void visitFilterExpAfter(AfterFilter exp) {
        String firstMemberFormula = exp.getMembers().get(0).getFormula();
        assert (firstMemberFormula != null);
        LevelFilter context = exp.getContext();
        // Mirror of the before case: the bound returned for false is the range end, giving <ctx>
        // IN(<member> : <bound>).
        String lastChild = getRangeBoundingMember(firstMemberFormula, context, false);
        mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
        mdxBuilder.append(" IN(");
        mdxBuilder.append(firstMemberFormula);
        mdxBuilder.append(" : ");
        mdxBuilder.append(lastChild);
        mdxBuilder.append(")");
        updateActionCtxt(exp.getContext(), PredicateOperatorEnum.AFTER,
                firstMemberFormula);
    }
    
    /**
     * Escapes MDX and regexp for string literals contains double quotes.
     * @param value string to escape
     * @param exact if exact, we don't need to escape reg exp. Only double quote will to be escaped.
     * @return the escaped string
     */
    private String escapeMDXDoubleQuoteAndRegExp(String value, boolean exact) {
    	// Quote doubling applies in both modes, so a"b becomes a""b and stays valid inside an MDX
    	// double-quoted string.
    	value = value.replace("\"", "\"\"");

        // In non-exact mode the backslash replacement runs first among the regex escapes; if it
        // ran later it would double the backslashes added by the other replacements. Example:
        // a.b(c becomes a\.b\(c.
        if (exact) {
            return value;
        }

        // MDX regexp:
        // Moreover, because strings are quoted by double-quotes, a double-quote
        // character in a regex should be escaped by doubling it.
        return value
                .replace("\\", "\\\\")
                .replace("[", "\\[")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace(".", "\\.")
                .replace("|", "\\|")
                .replace("?", "\\?")
                .replace("*", "\\*")
                .replace("+", "\\+")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("{", "\\{")
                .replace("}", "\\}");
    }

    /**
     * Check the input string can represented by character set US-ASCII.
     * @param input string to check
     * @return true if are characters are from US-ASCII
     */
    private static boolean isAscii(String input) {
        // A fresh US-ASCII encoder is created on each call and asked whether it can encode the
        // whole string.
        return StandardCharsets.US_ASCII.newEncoder().canEncode(input);
    }

    /**
     * Check the input list of strings can represented by character set US-ASCII.
     * @param input list of strings to check
     * @return true if are strings are from US-ASCII
     */
    private static boolean isAscii(List<String> input) {
        // Stops at the first non-ASCII string; an empty list counts as ASCII.
        boolean ascii = true;
        for (String s : input) {
            if (!isAscii(s)) {
                ascii = false;
                break;
            }
        }
        return ascii;
    }

    /**
     * Generate regular expression for contains filter.
     * @param exp contains filter
     * @return regular experession
     */
    @VisibleForTesting
    String generateRegExpForFilterContain(ContainsFilter exp) {
        // The returned text starts with the opening double quote but has no closing quote;
        // visitFilterExpContain appends the closing quote and parenthesis after it.
        StringBuilder stringContext = new StringBuilder();
        if (exp.isExact()) {
            stringContext.append("\"");
        } else {
            // Non-exact patterns start with the case-insensitive flag (?i).
            stringContext.append("\"(?i)");

            // Should use the or(|) operator and (?u)
            // only if some of the string contains non-ascii
            if (!isAscii(exp.getValues())) {
                stringContext.append("|(?u)");
            }
        }
        boolean firstValue = true;
        // Values are joined with |. Example: non-exact ASCII values ab and c.d give
        // "(?i).*ab.*|.*c\.d.* and exact values ab and cd give "ab|cd.
        for (String value : exp.getValues()) {
            if (!firstValue) {
                stringContext.append("|");
            }
            firstValue = false;
            if (exp.isExact()) {
                stringContext.append(escapeMDXDoubleQuoteAndRegExp(value, true));
            } else {
                stringContext.append(".*");
                stringContext.append(escapeMDXDoubleQuoteAndRegExp(value, false));
                stringContext.append(".*");
            }
        }
        return stringContext.toString();
    }

    @Override
    public void visitFilterExpContain(ContainsFilter exp) {
        LevelFilter context = exp.getContext();
        // Mondrian form: <ctx>.CAPTION [NOT] MATCHES ("<pattern>"), with all values in one regular
        // expression.
        if (ReportContext.GenerationMode.MONDRIAN == queryContext.getMode()) {
            mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
            mdxBuilder.append(".CAPTION");
            if (!exp.isInclude()) {
                mdxBuilder.append(" NOT");
            }
            mdxBuilder.append(" MATCHES (");
            mdxBuilder.append(generateRegExpForFilterContain(exp));

            // Every value is reported, as CONTAIN or NOT_CONTAIN following the include flag.
            for (String value:exp.getValues()) {
                updateActionCtxt(exp.getContext(), exp.isInclude() ? PredicateOperatorEnum.CONTAIN : PredicateOperatorEnum.NOT_CONTAIN, value);
            }
        	// Closes the string literal opened by generateRegExpForFilterContain, then the MATCHES
        	// parenthesis.
        	mdxBuilder.append("\")");
        } else {
            // Generic form: one INSTR(<ctx>.MEMBER_CAPTION, "v") <> 0 test per value, ORed
            // together and negated as a whole for exclude filters. Values get only quote doubling,
            // because INSTR searches for a plain substring rather than a pattern.
            if (!exp.isInclude()) {
                mdxBuilder.append(" NOT (");
            }
            boolean firstValue = true;
            for (String value : exp.getValues()) {
                if (!firstValue) {
                    mdxBuilder.append(" OR ");
                }
                firstValue = false;
                mdxBuilder.append("INSTR(");
                mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
                mdxBuilder.append(".MEMBER_CAPTION");
                mdxBuilder.append(", \"").append(value.replace("\"", "\"\"")).append("\") <> 0");
                updateActionCtxt(exp.getContext(), exp.isInclude() ? PredicateOperatorEnum.CONTAIN : PredicateOperatorEnum.NOT_CONTAIN, value);
            }

            if (!exp.isInclude()) {
                mdxBuilder.append(")");
            }
        }
    }

    @Override
    public void visitFilterExpTimeAgo(TimeAgoFilter exp) {
        boolean first = true;
        // getTimeMember yields the unique names for the filter's period offset; names already
        // emitted by another time filter in this tree are dropped.
        String[] members = getTimeMember(exp, exp.getPeriods());
        for (String m : members) {
            if (!isRedundantTimeMember(m)) {
                if (first) {
                    mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(exp.getContext(), currentLevel, null));
                    mdxBuilder.append(" IN {");
                } else {
                    mdxBuilder.append(",");
                }
                mdxBuilder.append(m);
                updateActionCtxt(exp.getContext(), PredicateOperatorEnum.EQUAL, m);
                first = false;
            }
        }
        // If no name survived, the IN list was never opened, so 1=0 is written; the surrounding
        // condition stays well formed and matches nothing.
        if (!first) {
            mdxBuilder.append("}");
        } else {
            mdxBuilder.append("1=0");
        }
    }

    @Override
    public void visitFilterExpTimeRangePrev(TimeRangePrevFilter exp) {
    	String mdxMember;
    	int periods = exp.getPeriods();
        boolean first = true;
        AttributeHelp attr = exp.getAttributeHelp();
        // Week attributes that use a date lookup take their members from getWeekMembers on the
        // analysis area manager obtained through the AnalyzerLifecycleListener singleton; these
        // names are not passed through isRedundantTimeMember.
        if (attr.isUseDateLookup() && attr.getType() == AttributeTypeEnum.TIME_WEEK) {
            for (org.olap4j.metadata.Member m : AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager().getWeekMembers(queryContext.getContent(), queryContext.getReportName(),
                    attr.getFormula(), periods, true, false)) {
                mdxMember = m.getUniqueName();
                if (first) {
                    mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(exp.getContext(), currentLevel, null));
                    mdxBuilder.append(" IN {");
                    first = false;
                }
                else {
                    mdxBuilder.append(",");
                }
            mdxBuilder.append(mdxMember);
            updateActionCtxt(exp.getContext(), PredicateOperatorEnum.EQUAL, mdxMember);
            }
            if (!first) {
                mdxBuilder.append("}");
            } else {
                mdxBuilder.append("1=0");
            }
        } else {
            int from = 0;
            int to = 0;
            // Negative periods select offsets periods..-1 and positive ones 1..periods. Example:
            // -3 visits -3, -2, -1; 2 visits 1, 2; 0 gives from=1 and to=0, so the loop never runs
            // and 1=0 is written.
            if (periods < 0) {
                from = periods;
                to = -1;
            } else {
                from = 1;
                to = periods;
            }

            for (int i = from; i <= to; i++) {
                for (String m : getTimeMember(exp, i)) {
                    if (!isRedundantTimeMember(m)) {
                        if (first) {
                            mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(exp.getContext(), currentLevel, null));
                            mdxBuilder.append(" IN {");
                            first = false;
                        }
                        else {
                            mdxBuilder.append(",");
                        }
                        mdxBuilder.append(m);
                        updateActionCtxt(exp.getContext(), PredicateOperatorEnum.EQUAL, m);
                    }
                }
            }
            if (!first) {
                mdxBuilder.append("}");
            } else {
                mdxBuilder.append("1=0");
            }
        }
    }

    /**
     * Check and record in one step: returns true if the name was seen before, otherwise remembers
     * it so later calls return true.
     */
    private boolean isRedundantTimeMember(String timeMember) {
        boolean contain = timeMembers.contains(timeMember);
        if (!contain) {
            timeMembers.add(timeMember);
        }
        return contain;
    }

    @Override
    public void visitFilterExpNot(NotFilter exp) {
        // Negation is not handled by this visitor; a tree that contains a NotFilter fails here.
        throw new IllegalStateException();
    }

    @Override
    public void visitFilterExpNull(NullFilter nullFilter) {
        LevelFilter context = nullFilter.getContext();
        String entity = null;
        // Levels at depth 0 or 1 test the member with IS against <hierarchy name>.[#null]; deeper
        // levels compare the member's NAME with the string "#null" using = or <>.
        if (context.getLevel().getDepth() <= 1) {
            // In the shallow case a non-null match is written by prefixing NOT to the IS test.
            if (!nullFilter.isMatchNull()) {
                mdxBuilder.append("NOT ");
            }
            mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
            entity = context.getHierarchy().getName()
                    + ".[#null]";
            mdxBuilder.append(" IS ").append(entity);
        } else {
            String parentMember = MDXParseUtil.generateParentMemberFilter(context, currentLevel, null);
            mdxBuilder.append(parentMember).append(".NAME ");
            if (nullFilter.isMatchNull()) {
                entity = "\"#null\"";
                mdxBuilder.append("= ").append(entity);
            } else {
                entity = "\"#null\"";
                mdxBuilder.append("<> ").append(entity);
            }
        }
        //Unknown - no action ctx
    }

    @Override
    public void visitFilterExpNumeric(NumericFilter numericFilter) {
    	// Holds CAST(<ctx>.CAPTION AS NUMERIC) with a trailing space; it is reused on both sides
    	// of a between test.
    	StringBuffer numericValue = new StringBuffer();
    	LevelFilter context = numericFilter.getContext();
    	numericValue.append("CAST(");
    	numericValue.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
    	numericValue.append(".CAPTION AS NUMERIC) ");

    	StringBuffer cast = new StringBuffer();
    	// generate expression of filter
    	if (numericFilter.getOperator() == PredicateOperatorEnum.NUMERIC_BETWEEN) {
    		// Between gives low <= value and value <= high, so both bounds are inclusive.
    		cast.append(MDXParseUtil.convertDoubleToString(numericFilter.getLowValue()));
    		cast.append(" <= ");
    		cast.append(numericValue);
    		cast.append(" and ");
    		cast.append(numericValue);
    		cast.append(" <= ");
    		cast.append(MDXParseUtil.convertDoubleToString(numericFilter.getHighValue()));
    	} else {
    		cast.append(numericValue);
			// Single-operand operators compare against getLowValue; any operator other than these
			// four and NUMERIC_BETWEEN throws.
			switch (numericFilter.getOperator()) { 			
    			case NUMERIC_GREATER_THAN:
    				cast.append(" > ");
    				break;
    			case NUMERIC_GREATER_THAN_EQUAL:
    				cast.append(" >= ");
    				break;
    			case NUMERIC_LESS_THAN:
    				cast.append(" < ");
    				break;
    			case NUMERIC_LESS_THAN_EQUAL:
    				cast.append(" <= ");
    				break;
    			default:
					throw new IllegalStateException("Unhandled numeric filter operator on level");	
			}
			cast.append(MDXParseUtil.convertDoubleToString(numericFilter.getLowValue()));
		}

    	// The CASE picks 1=0 for a null member, so the numeric comparison applies only to non-null
    	// members: CASE WHEN(<ctx> IS NULL) THEN 1=0 ELSE <comparison> END.
    	mdxBuilder.append("CASE WHEN(");
    	mdxBuilder.append(MDXParseUtil.generateParentMemberFilter(context, currentLevel, null));
    	mdxBuilder.append(" IS NULL) THEN 1=0 ELSE ").append(cast).append(" END");
   	}
}
