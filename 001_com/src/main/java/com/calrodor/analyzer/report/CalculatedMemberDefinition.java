/*
 * Holds a calculated member's display name, format string and solve order, and renders them
 * through toString as a quoted name followed by FORMAT_STRING and SOLVE_ORDER clauses. The
 * identifier is parsed into segments once, in the constructor, and those segments are used only to
 * order definitions: compareTo ranks them by segment count alone.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;

import java.io.Serializable;
import java.util.List;

import org.olap4j.impl.IdentifierParser;
import org.olap4j.mdx.IdentifierSegment;

public class CalculatedMemberDefinition implements Serializable, Comparable
{
	private static final long serialVersionUID = -3276922319052235155L;
	private String name;
    private String formatString;
    private int solveOrder;
    private List<IdentifierSegment> segments;

    public void setSolveOrder(int solveOrder)
    {
        this.solveOrder = solveOrder;
    }

    public CalculatedMemberDefinition(String identifier, String name, String formatString, int solveOrder)
    {
        this.name = name;
        this.formatString = formatString;
        this.solveOrder = solveOrder;
        // Only the number of parsed segments is read afterwards, by compareSegmentCount.
        this.segments = IdentifierParser.parseIdentifier(identifier);
    }

    public int compareSegmentCount(CalculatedMemberDefinition def)
    {
        // The result is -1, 0 or 1 from segment counts alone. For example, a 2-segment identifier
        // against a 3-segment one gives -1. Two different identifiers with the same count compare
        // as 0.
        return (this.segments.size() < def.segments.size()) ? -1 : ((this.segments.size() == def.segments.size()) ? 0 : 1);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("'")
        .append(MDXParseUtil.escapeSingleQuotes(name))
        .append("'");
        if (formatString != null)
        {
            sb.append(", FORMAT_STRING = ");
            // Special handling of special format expressions, written
            // without quotes
            if (formatString.indexOf("FORMAT_EXPRESSION_") == 0)
            {
                sb.append(formatString.substring("FORMAT_EXPRESSION_".length()));
            }
            else
            {
                String formatEscaped = MDXParseUtil.escapeSingleQuotes(formatString);
                sb.append("'").append(formatEscaped).append("'");
            }
        }
        // The solve order is written whether or not a format string was given.
        sb.append(", SOLVE_ORDER=").append(solveOrder);
        return sb.toString();
    }

    @Override
    public int compareTo(Object def)
    {
        // The argument is cast, so anything that is not a CalculatedMemberDefinition throws
        // ClassCastException. Sorting a list of these puts identifiers with fewer segments first.
        return compareSegmentCount((CalculatedMemberDefinition) def);
    }
}
