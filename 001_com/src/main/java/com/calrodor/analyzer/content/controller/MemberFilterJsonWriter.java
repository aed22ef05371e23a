/*
 * Serialises the column members of a report result as JSON for a member filter list. The members
 * are sorted with the report context's comparator and capped at a requested number. Each one is
 * written with its unique name as formula and with a display caption. Null and blank captions are
 * replaced by localized placeholder text. escapeJson is a separate helper that backslash-escapes
 * double quotes.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.crosstab.CellRenderer;
import com.calrodor.analyzer.report.mdx.MemberComparator;
import com.calrodor.analyzer.service.LocalizationService;

import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;
import org.olap4j.metadata.Member;

public class MemberFilterJsonWriter {

    public static final int DEFAULT_PAGE_SIZE = 200;
    public static final String MEMBERS_MAX_COUNT_PROPERTY = "filter.members.max.count";
    public static final String INCLUDE_EXCLUDE_MAX_COUNT_PROPERTY = "filter.include.exclude.max.count";
    public static final String APPLY_REPORT_CONTEXT_PROPERTY = "filter.dialog.apply.report.context";
    public static final String USE_TOP_COUNT_PROPERTY = "filter.dialog.useTopCount";
    public static final int DEFAULT_MAX_MEMBERS = 1000;
    public static final String SELECTION_MAX_COUNT_PROPERTY = "filter.selection.max.count";

    /**
     * count is the total number of members, or -1 when nolimit is set or the request asked for
     * exactly that many. For example, 250 members with members=200 gives count 250 and 200 values,
     * while members=250 gives count -1 and all 250 values. The sort works on the list returned by
     * getColumnMembers.
     */
    public static void writeMembersJson(ReportGrid reportResult, Writer out, int members, Log log, LocalizationService localizationService, boolean nolimit) {
        List<Member> allMembers = reportResult.getColumnMembers();
        Collections.sort(allMembers, MemberComparator.newInstance(reportResult.getContext()));

        try {

            Iterator<Member> iter = allMembers.iterator();
            JSONObject results = new JSONObject();
            int count = allMembers.size();

            if (nolimit || members == allMembers.size()) {
                count = -1;
            }

            results.put("count", count);

            JSONArray values = new JSONArray();
            // With nolimit the members bound is ignored; without it, a zero or negative members
            // value writes no values at all.
            for (int i = 0; (i < members || nolimit) && iter.hasNext(); i++) {
                Member member = iter.next();
                JSONObject jVal = new JSONObject();

                jVal.put("formula", member.getUniqueName());
                String caption = member.getCaption();
                // NULL-type members and captions equal to the MDX null literal both show the
                // localized null text; a null caption or one failing the non-blank pattern shows
                // the blank text instead.
                if (member.getMemberType() == Member.Type.NULL) {
                    caption = localizationService.getString("attributeNullValue");
                } else if (caption != null && caption.equals(RolapUtil.mdxNullLiteral())) {
                    caption = localizationService.getString("attributeNullValue");
                } else if (caption == null || !CellRenderer.nonBlankPattern.matcher(caption).matches()) {
                    caption = localizationService.getString("attributeBlankValue");
                }

                jVal.put("caption", caption);

                values.put(jVal);
            }
            results.put("values", values);
            out.append(results.toString());

        } catch (Exception e) {
            // JSON exceptions and file writing errors.
            if (log != null) {
                log.error(e.getMessage(), e);
            }
            // Any failure is logged when a log is given and then rethrown unchecked, so callers
            // see a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only double quotes are escaped, so a"b becomes a\"b; every other character, backslashes
     * included, is copied unchanged.
     */
    public static String escapeJson(String caption) {
        StringBuilder str = new StringBuilder(caption.length());
        int max = caption.length();
        for (int i = 0; i < max; i++) {
            char ch = caption.charAt(i);
            if (ch == '"') {
                str.append("\\\"");
                continue;
            }
            str.append(ch);
        }
        return str.toString();
    }
}
