package com.calrodor.analyzer.report.mdx;

import com.ibm.icu.text.SimpleDateFormat;
import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportFilterContext;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.TopBottomEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * This class contains a variety of static helper functions designed to make report MDX generation
 * a little easier.
 */
public class MDXParseUtil implements Serializable {

    private static final long serialVersionUID = -5478765056691317457L;
    /**
     * System property read by getCurrentCalendar. Its value is a day of the year in 1998.
     */
    public static final String CURRENT_DATE_PROP_KEY = "MDX_TEST_CURRENTDATE_PROP";

    /**
     * Given a member, walk through parents until you find the member at the selected level.
     * @param child
     * @param ancestorLevel
     */
    public static Member getParentMember(Member child, String ancestorLevel) {
        // Starts with the child itself, so a child already at the level is returned. Levels are
        // matched by unique name, and the method throws when no ancestor matches.
        Member parent = child;
        while (parent != null) {
            if (parent.getLevel().getUniqueName().equals(ancestorLevel)) {
                return parent;
            }
            parent = parent.getParentMember();
        }
        throw new IllegalStateException("Unable to find ancestor for " + child.getUniqueName() + " at level " + ancestorLevel);
    }

    public static String getTokenAtIndex(String MDX, int index) {
      return MDXParseUtil.getTokensByIndex(MDX, index, false);
    }

    public static String getBaseToken(final String MDX) {
      // Uses the last bracketed name, so "[Measures].[Sales]" gives "Sales". Input without a
      // well-formed pair of brackets is returned unchanged.
      int start = MDX.lastIndexOf('[');
      int end = MDX.lastIndexOf(']');

      if (start == -1 || end <= start) {
        return MDX;
      }

      return MDX.substring(start + 1, end);
    }

    public static boolean isThreePartToken(final String MDX) {
        if (getTokensByIndex(MDX, 2, false) == null) {
            return false;
        }
        return true;
    }

    public static boolean isTwoPartToken(final String MDX) {
        // This is also true for three-part tokens, since it only checks that a second token
        // exists.
        if (getTokensByIndex(MDX, 1, false) == null) {
            return false;
        }
        return true;
    }

    /**
     * Takes a bracketed token string and counts the tokens found inside the string.  Returns the token
     * at the requested index, or null if that index does not exist.
     * @param MDX
     * @param index
     * @param tenderloin - if true, the result keeps all tokens from the front of the string up to the index;
     *                     otherwise only the token at the index is returned
     */
    public static String getTokensByIndex(final String MDX, final int index, final boolean tenderloin) {
        // Scans for unescaped closing brackets and counts them; a doubled "]]" is an escaped
        // bracket inside a name and does not end a token. For "[Time].[Year].[2020]", index 1
        // gives "[Year]", with tenderloin set it gives "[Time].[Year]", and index 3 gives null. An
        // empty string also gives null.
        final int length = MDX.length();

        int start = 0;
        int loc_index = 0;
        int i =0;


        // find the index we're looking for ...
        outer:
        while (i < length) {
            char et = MDX.charAt(i);

            switch (et) {
                case ']':
                    // am I escaped?
                    if (i+1 < length && MDX.charAt(i+1) == ']') {
                        // Skips the second bracket of the escaped pair here; the shared increment
                        // below then moves past it.
                        i++;
                        break;
                    }
                    if (loc_index == index) {
                        break outer;
                    }

                    loc_index++;
                    while(i+1 < length) {
                        i++;
                        if(MDX.charAt(i) == '[') {
                            // With tenderloin set, start stays at 0, so the result keeps every
                            // token from the front of the string.
                            if (!tenderloin) {
                              start = i;
                            }
                            continue outer;
                        }
                    }
                    // no further token: step past the end so that null is returned
                    i = length;
                    break outer;
            }

            i++;
        }

        if (i >= MDX.length()) {
            return null;
        }
        return MDX.substring(start, i + 1);
    }

    /**
     * Take a simple bracket enclosed token and strip off the leading and trailing brackets.  No other parsing
     * will be performed.
     * @param token
     */
    public static String stripBrackets(String token) {
        if (token.length() == 0) {
            return token;
        }

        // Each side is stripped independently, so "[A" gives "A". Inner brackets are kept.
        boolean chop_left = false;
        boolean chop_right = false;
        if (token.charAt(0) == '[') {
            chop_left = true;
        }
        if (token.charAt(token.length()-1) == ']') {
            chop_right = true;
        }


        int start = (chop_left ? 1 : 0);
        int end = (chop_right ? token.length() -1 : token.length());

        return token.substring(start, end);
    }

    /**
     * Removes *DISPLAY_MEMBER from the end of a string.
     * @param member
     */
    public static String stripDisplayCalcMember(String member) {
        if (member.contains("*DISPLAY_MEMBER")) {
            // Cuts at the last "[" and the dot before it, which assumes the marker is the last
            // token. For example, "[Time].[*DISPLAY_MEMBER]" gives "[Time]".
            return member.substring(0, member.lastIndexOf("[") - 1);
        }
        return member;
    }

    /**
     * Given a token, extract the hierarchy element of that token.  Optional denormalization parameter.
     * @param token
     * @param denorm
     */
    public static String extractHierarchy(String token, boolean denorm) {
        // The measures level is a special case because the measures hierarchy has a single part.
        if (token.equals("[Measures].[MeasuresLevel]")) {
          return "[Measures]";
        }

        // With denorm, the first two tokens are kept: "[Time].[Year].[2020]" gives "[Time].[Year]"
        // rather than "[Time]". The result is null when the token has too few parts.
        if (denorm) {
          return MDXParseUtil.getTokensByIndex(token, 1, true);
        } else {
          return MDXParseUtil.getTokensByIndex(token, 0, true);
        }
    }

    /**
     * Convert a subtotal member name into an enum type
     * @param member
     */
    public static AggTypeEnum extractSubtotalEnum(String member) {
        assert(member.contains("*TOTAL_MEMBER"));
        // The name is laid out as the marker, then a 5-character "_SEL~" or "_ALL~", then a
        // 3-character aggregation code. The assert is checked only with -ea, so callers must pass
        // a name that contains the marker.
        int start = member.lastIndexOf("*TOTAL_MEMBER");
        start += "*TOTAL_MEMBER".length();
        start += "_SEL~".length();

        String name = member.substring(start, start+3);
        AggTypeEnum value;
        if (name.equals("SUM")) {
            value = AggTypeEnum.SUM;
        } else if (name.equals("AVG")) {
            value = AggTypeEnum.AVG;
        } else if (name.equals("CNT")) {
            value = AggTypeEnum.CNT;
        } else if (name.equals("MAX")) {
            value = AggTypeEnum.MAX;
        } else if (name.equals("AGG")) {
            value = AggTypeEnum.AGG;
        } else {
            value = AggTypeEnum.MIN;
        }

        return value;
    }

    /**
     * Determine if this is a total or subtotal member
     * @param member
     */
    public static boolean extractTotalEnum(String member) {
        assert(member.contains("*TOTAL_MEMBER"));
        int start = member.lastIndexOf("*TOTAL_MEMBER");
        start += "*TOTAL_MEMBER".length();
        // Reads the 5 characters after the marker. "_SEL~" is what makeSubtotalMemberName writes
        // when fullIntersection is false, so the result returns that flag.
        String SEL = member.substring(start, start + "_SEL~".length());
        if (SEL.equals("_SEL~")) {
            return false;
        }
        return true;
    }

    /**
     * Remove the selection and agg portion following the total member marker from the member name.
     * @param member
     */
    public static String convertToSubtotalKey(String member) {
        int start = member.lastIndexOf("*TOTAL_MEMBER");
        if(start == -1) {
          return member;
        }
        start += "*TOTAL_MEMBER".length();

        String key = member.substring(0, start);
        // Drops the 5-character selection part and the 3-character code. For example,
        // "[Time].[*TOTAL_MEMBER_SEL~SUM]" becomes "[Time].[*TOTAL_MEMBER]", which is the same key
        // that makeContextMemberKey("[Time]") builds.
        key = key + member.substring(start + "_SEL~".length() + 3);
        return key;
    }

    /**
     * Create a unique base member set name for an attribute.
     * @param attribute
     */
    public static String makeBaseMembers(AnalyzerHierarchy attribute) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");
        buf.append("*BASE_MEMBERS_");
        // Brackets in the name become underscores, so the name cannot close the bracketed
        // identifier early.
        buf.append(escapeMDX(attribute.getName()));
        buf.append("]");
        return buf.toString();
    }

    /**
     * Create a unique metric or native member name for a single attribute.
     * @param attribute
     */
    public static String makeGeneratedMembers(AnalyzerHierarchy attribute, boolean metric) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");
        if (metric) {
            buf.append("*METRIC_MEMBERS_");
            // Besides building the name, this flags the attribute as pinned, or as filtered in the
            // other branch.
            attribute.setPinned(true);
        } else {
            buf.append("*NATIVE_MEMBERS_");
            attribute.setFiltered(true);
        }
        buf.append(escapeMDX(attribute.getName()));
        buf.append("]");
        return buf.toString();
    }

    /**
     * Wraps a single member into a set.
     * @param member
     */
    static String makeSetFromMember(String member) {
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append(member);
        buf.append("}");
        return buf.toString();
    }

    public static String escapeSingleQuotes(String str) {
        // Doubles each quote for use inside a single-quoted MDX string, so "O'Brien" becomes
        // "O''Brien".
        return str.replace("'", "''");
    }

    public static String escapeMDX(String str) {
        return str.replace("]", "_").replace("[", "_");
    }

    /**
     * Calculated measure names are generated from an id supplied by the report context.
     * @param context
     */
    public static String makeCalculatedMeasure(ReportContext context) {
        StringBuilder buf = new StringBuilder();
        buf.append("[Measures]");
        buf.append(".[");
        buf.append("*CALCULATED_MEASURE_");
        buf.append(context.nextId());
        buf.append("]");
        return buf.toString();
    }

    public static String makeTopBottomMeasure(ReportContext context, ReportFilterContext reportFilter) {
        String type;
        if (reportFilter.getTopBottom().getType() == TopBottomEnum.TOP) {
          type = "*TOP_";
        } else {
          type = "*BOTTOM_";
        }

        String MDX = reportFilter.getTopBottom().getFormula();
        StringBuilder buf = new StringBuilder();
        buf.append("[Measures].[");
        buf.append(type).append(MDXParseUtil.getBaseToken(MDX));

        // "_SEL~" is written for filtered reports and "_ALL~" for unfiltered ones. The name ends
        // with the aggregation type of the formula.
        if (!reportFilter.isUnfiltered()) {
            buf.append("_SEL~");
        } else {
            buf.append("_ALL~");
        }
        buf.append(context.getAggType(MDX));
        buf.append("]");

        return buf.toString();
    }

    public static String makeContextMember(String parentLevel, boolean selected, AggTypeEnum agg) {
        StringBuilder buf = new StringBuilder();
        buf.append(parentLevel);
        buf.append(".");
        buf.append("[");
        buf.append(makeContextMemberName(selected, agg));
        buf.append("]");
        return buf.toString();
    }

    public static String makeSubtotalMember(String parentLevel, boolean fullIntersection, AggTypeEnum agg) {
        StringBuilder buf = new StringBuilder();
        buf.append(parentLevel);
        buf.append(".");
        buf.append("[");
        buf.append(makeSubtotalMemberName(fullIntersection, agg));
        buf.append("]");
        return buf.toString();
    }

    public static String makeContextMemberName(boolean selected, AggTypeEnum agg) {
        StringBuilder buf = new StringBuilder();
        buf.append("*CTX_MEMBER");
        if (!selected) {
            buf.append("_SEL~");
        } else {
            buf.append("_ALL~");
        }
        buf.append(agg.toString());

        return buf.toString();
    }

    public static String makeSubtotalMemberName(boolean fullIntersection, AggTypeEnum agg) {
        StringBuilder buf = new StringBuilder();
        buf.append("*TOTAL_MEMBER");
        if (!fullIntersection) {
            buf.append("_SEL~");
        } else {
            buf.append("_ALL~");
        }
        buf.append(agg.toString());

        return buf.toString();
    }

    public static String makeContextMemberKey(String parentLevel) {
        String SUB = "*TOTAL_MEMBER";

        StringBuilder buf = new StringBuilder();
        buf.append(parentLevel);
        buf.append(".");
        buf.append("[");
        buf.append(SUB);
        buf.append("]");
        return buf.toString();
    }

    public static String makeDefaultMember(String level) {
        StringBuilder buf = new StringBuilder();
        buf.append(level);
        buf.append(".");
        buf.append("[");
        buf.append("*DEFAULT_MEMBER");
        buf.append("]");
        return buf.toString();
    }

    public static String unionSets(List<String> sets) {
        boolean first = true;
        StringBuilder buf = new StringBuilder();
        // Unlike crossJoinSets, later sets come first: [a, b, c] gives UNION(c, UNION(b, a)). An
        // empty list gives "".
        for (String set : sets) {
            if (first) {
                first = false;
                buf.append(set);
            } else {
                StringBuilder tbuf = new StringBuilder();
                tbuf.append("UNION(");
                tbuf.append(set);
                tbuf.append(",");
                tbuf.append(buf);
                tbuf.append(")");
                buf = tbuf;
            }
        }

        return buf.toString();
    }

    public static String crossJoinDims(Collection<AnalyzerHierarchy> dims, boolean NEW) {
        List<String> sets = new ArrayList<String>();
        for (AnalyzerHierarchy dim : dims) {
            sets.add(makeBaseMembers(dim));
        }
        return crossJoinSets(sets, NEW);
    }

    public static String crossJoinSets(final List<String> sets, final boolean useAnalyzerOptimized) {
        boolean first = true;
        StringBuilder buf = new StringBuilder();

        // Iterates backwards so that the input order is kept: [a, b, c] gives CROSSJOIN(a,
        // CROSSJOIN(b, c)).
        for (int i = sets.size() - 1; i >=0; i--) {
            if (first) {
                first = false;
                buf.append(sets.get(i));
            } else {
                StringBuilder tbuf = new StringBuilder();
                if (useAnalyzerOptimized) {
                    tbuf.append("NONEMPTYCROSSJOIN(");
                } else {
                    tbuf.append("CROSSJOIN(");
                }
                tbuf.append(sets.get(i));
                tbuf.append(",");
                tbuf.append(buf);
                tbuf.append(")");
                buf = tbuf;
            }
        }

        if (sets.size() == 0) {
            buf.append("{}");
        }

        return buf.toString();
    }

    /**
     * Generates an MDX expression that tests whether the member of the filter's level in the current
     * context is the ancestor of the given child member at that level.
     * @param filter
     * @param childFilter
     * @param childMember
     */
    public static String generateParentMemberFilterUsingChild(LevelFilter filter, LevelFilter childFilter, Member childMember) {
        Member parentAtChildDepth = MDXParseUtil.getParentMember(childMember, filter.getKey());
        String member = MDXParseUtil.addAllMember(parentAtChildDepth.getUniqueName(), filter.getLevel());

        return MDXParseUtil.generateParentMemberFilter(filter, childFilter, member);
    }

    public static String generateParentMemberFilter(LevelFilter filter, LevelFilter childFilter, String member) {
        StringBuilder buf = new StringBuilder(getParentMebmer(filter, childFilter));
        // A null member yields only the member expression, with no IS test.
        if (member != null) {
          buf.append(" IS ");
          buf.append(member);
        }
        return buf.toString();
    }

    public static String getParentMebmer(LevelFilter filter, LevelFilter childFilter) {
      StringBuilder buf = new StringBuilder();
      AnalyzerHierarchy h = filter.getHierarchy();

      // At equal depth the current member is already at the filter's level, so ANCESTOR is not
      // needed.
      if (childFilter.getSortDepth() == filter.getSortDepth()) {
        buf.append(h);
        buf.append(".CURRENTMEMBER");
      } else {
        buf.append("ANCESTOR(");
        buf.append(h);
        buf.append(".CURRENTMEMBER");
        buf.append(", ");
        buf.append(filter.getKey());
        buf.append(")");
      }
      return buf.toString();
    }


    public static String generateParentCalculatedChild(LevelFilter filter, LevelFilter childFilter, String member) {
        StringBuilder buf = new StringBuilder(getParentMebmer(filter, childFilter));
        if ( member != null ) {
          buf.append(".CALCULATEDCHILD(\"");
          buf.append(member);
          buf.append("\")");
        }
        return buf.toString();
    }

    public static Member getParentMember(LevelFilter filter, LevelFilter childFilter, Member member) {
        // Walks up once per step of sort-depth difference. For depths 3 and 1 this is two steps;
        // when the child is not deeper, the member is returned unchanged.
        for (int i = childFilter.getSortDepth(); i > filter.getSortDepth(); i--) {
            member = member.getParentMember();
        }
        return member;
    }

    /**
     * Builds the current member expression of the filter's hierarchy at the filter's level, using
     * ANCESTOR when the filter is not the hierarchy's last member.
     * @param filter
     */
    public static String getParentCurrentMember(LevelFilter filter) {
        StringBuilder buf = new StringBuilder();
        AnalyzerHierarchy h = filter.getHierarchy();

        if (h.getLastMember() == filter) {
            buf.append(h);
            buf.append(".CURRENTMEMBER");
            return buf.toString();
        }

        buf.append("ANCESTOR(");
        buf.append(h);
        buf.append(".CURRENTMEMBER");
        buf.append(", ");
        buf.append(filter.getKey());
        buf.append(")");

        return buf.toString();
    }

    public static String makeDisplayMember(String key) {
        StringBuilder buf = new StringBuilder();
        buf.append(key);
        buf.append(".");
        buf.append("[");
        buf.append("*DISPLAY_MEMBER");
        buf.append("]");
        return buf.toString();
    }

    public static String makeSlicerMember(String key) {
        StringBuilder buf = new StringBuilder();
        buf.append(key);
        buf.append(".");
        buf.append("[");
        buf.append("*SLICER_MEMBER");
        buf.append("]");
        return buf.toString();
    }

    public static String makeCurrentMember(AnalyzerHierarchy hierarchy) {
        StringBuilder buf = new StringBuilder();
        buf.append(hierarchy.getName());
        buf.append(".CURRENTMEMBER");
        return buf.toString();
    }

    static String buildGeneratedSet(ReportContext context, List<AnalyzerHierarchy> hierarchyList, boolean hasRowMeasure) {
        // A query condition selects the metric crossjoin set; otherwise the native one is used.
        if (context.hasQueryCondition()) {
          return MDXParseUtil.buildGeneratedSet("[*METRIC_CJ_SET]", hierarchyList, hasRowMeasure);
        }
        return MDXParseUtil.buildGeneratedSet("[*NATIVE_CJ_SET]", hierarchyList, hasRowMeasure);
    }

    static String buildGeneratedSet(String member, List<AnalyzerHierarchy> hierarchyList, boolean hasRowMeasure) {
        // An empty hierarchy list returns the set name unwrapped rather than as an empty GENERATE.
        if (hierarchyList.size() < 1) {
          return member;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("GENERATE(");
        buf.append(member);
        buf.append(", {(");
        boolean first = true;
        for (AnalyzerHierarchy h : hierarchyList) {
            if (!first)  {
              buf.append(",");
            } else {
              first = false;
            }
            // When the last member differs from the default member, the tuple uses the ancestor at
            // the default level. With a row measure, it instead uses that ancestor's
            // "*DISPLAY_MEMBER" calculated child.
            if (h.getLastMember() != h.getDefaultMember()) {
                if (!hasRowMeasure) {
                    buf.append(generateParentCalculatedChild(h.getDefaultMember(), h.getLastMember(), null));
                } else {
                    buf.append(generateParentCalculatedChild(h.getDefaultMember(), h.getLastMember(), "*DISPLAY_MEMBER"));
                }
            } else {
              buf.append(h.getCurrentMemberName());
            }
        }
        buf.append(")})");
        return buf.toString();
    }

    static String buildGeneratedSet(String member, List<AnalyzerHierarchy> hierarchyList) {
        if (hierarchyList.size() < 1) {
          return member;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("GENERATE(");
        buf.append(member);
        buf.append(", {(");
        boolean first = true;
        for (AnalyzerHierarchy h : hierarchyList) {
            if (!first)  {
              buf.append(",");
            } else {
              first = false;
            }
            buf.append(h.getCurrentMemberName());
        }

        buf.append(")})");
        return buf.toString();
    }

    /**
     * Generates the following expression:
     *
     * EXISTS(SET from col or row, (currentmember on each dimension))
     */
    static String buildExists(final String filterExpr, final List<AnalyzerHierarchy> rowDims, Member restrictMember) {

        // With no dimensions and no restricting member there is nothing to test against, so the
        // expression is returned as is.
        if (rowDims.isEmpty() && restrictMember == null) {
          return filterExpr;
        }

        final List<String> members = buildCurrentMemberList(rowDims, restrictMember);

        final String tuple = buildTuple(members);

        return buildCachedExists(filterExpr, tuple);
    }

    static String buildCachedExists(final String setA, final String setB) {
        // The property switches to plain EXISTS, and the default is the cached form.
        if (CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.cachedExists.disable", false)) {
          return "EXISTS(" + setA + "," + setB + ")";
        } else {
          // The set text itself is the third string argument, so identical set text always yields
          // the same argument.
          return "CACHEDEXISTS(" + setA + "," + setB + ",\"" + setA + "\")";
        }
    }

    /**
     * Existence test against a tuple of current member expressions.
     * @param filter
     * @param currentMembers
     */
    static String buildExists(String filter, List<String> currentMembers) {
        if (currentMembers.isEmpty()) {
            return filter;
        }

        final String tuple = buildTuple(currentMembers);
        return buildCachedExists(filter, tuple);
    }

    /**
     * Generates the filter over a tuple set of the current members of the given dimensions, unless
     * the current depth already covers all of them.
     * @param filter
     * @param currentDepth
     * @param rowDims
     */
    static String buildGenerate(String filter, int currentDepth, List<AnalyzerHierarchy> rowDims) {
        // When the current depth already spans all row dims, no GENERATE wrapper is added.
        if (currentDepth == rowDims.size()) {
          return filter;
        }

        List<String> members = buildCurrentMemberList(rowDims, null /* restrictMember */);

        StringBuilder buf = new StringBuilder();
        buf.append("GENERATE(").append(filter).append(", ").append(buildTupleSet(members)).append(")");

        return buf.toString();
    }

    static String buildAllMembersSet(AnalyzerHierarchy h, final AggTypeEnum aggEnum) {
        // For AGG with a caption, the caption alone forms the set. Otherwise the set holds every
        // member of the last level.
        if ((aggEnum != AggTypeEnum.AGG) || (h.getCaption() == null)) {
            return h.getLastMember().getKey() + ".MEMBERS";
        }

        return makeSetFromMember(h.getCaption());
    }

    static String buildContextSet(QueryAxis.AxisType selectType, ReportContext context, List<AnalyzerHierarchy> queryDims, Member restrictMember, List<AnalyzerHierarchy> rowDims, boolean hasRowMeasure, final AggTypeEnum aggEnum) {
        String axisName;
        if (selectType == QueryAxis.AxisType.COLUMN) {
            axisName = "[*CJ_COL_AXIS]";
        } else {
            axisName = "[*CJ_ROW_AXIS]";
        }

        String result = null;

        if (hasRowMeasure) {
            List<String> members = null;
            List<String> sets = new ArrayList<String>();
            if (restrictMember == null) {
                members = buildCurrentMemberList(queryDims, restrictMember);
                if (!members.isEmpty()) {
                    sets.add(buildTupleSet(members));
                }
            } else {
                assert(restrictMember != null);

                members = buildCurrentMemberList(queryDims, null /* restrictMember */);
                if (!members.isEmpty()) {
                    sets.add(buildTupleSet(members));
                }
                sets.add(buildDescendantsSetForMember(context, restrictMember));
            }

            // The first queryDims.size() row dims, plus one more when a restricting member exists,
            // are treated as covered by the current-member tuple and the descendants set. Only the
            // remaining row dims contribute full member sets.
            int startIndex = queryDims.size();
            if (restrictMember != null) {
              startIndex++;
            }

            for (int i = startIndex; i < rowDims.size(); i++) {
                sets.add(buildAllMembersSet(rowDims.get(i), aggEnum));
            }

            // NONEMPTYCROSSJOIN drops combinations that have no data. When no sets were collected,
            // the result is "{}".
            result = MDXParseUtil.crossJoinSets(sets, true /* restrict to non-empty results */);
        } else {
            // Without a row measure, the axis set is only filtered by existence against the
            // current context.
            result = buildExists(axisName, queryDims, restrictMember);
        }
        return result;
    }

    /**
     * Collects the current member expressions of the given hierarchies, followed by the
     * restricting member if there is one.
     * @param queryDims
     * @param restrictDim
     */
    static List<String> buildCurrentMemberList(List<AnalyzerHierarchy> queryDims, Member restrictDim) {
        List<String> currentMembers = new ArrayList<String>();
        for (AnalyzerHierarchy h : queryDims) {
            currentMembers.add(h.getCurrentMemberName());
        }

        // The restricting member always comes last in the list, after the hierarchies in their
        // given order.
        if (restrictDim != null) {
          String memberName = MDXParseUtil.addAllMember(restrictDim.getUniqueName(), restrictDim.getLevel());
          currentMembers.add(memberName);
        }

        return currentMembers;
    }

    static String buildDescendantsSetForMember(ReportContext context, Member restrict) {

        // Descends to the level of the default member of the restricting member's hierarchy.
        String level = context.findHierarchy(restrict.getHierarchy().getUniqueName(), true).getDefaultMember().getKey();
        StringBuilder buf = new StringBuilder("DESCENDANTS(");
        buf.append(restrict.getUniqueName()).append(",").append(level).append(")");
        return buf.toString();
    }


    /**
     * Build a set of arbitrary tuples.  These tuples are all conjunctive and not disjunctive.
     * @param tuples
     */
    static String buildTupleSet(List<String> tuples) {
        boolean first = true;
        // An empty list gives "{()}", so callers check for emptiness first.
        StringBuilder buf = new StringBuilder("{(");
        for (String tuple : tuples) {
            if (first) {
                first = false;
            } else {
                buf.append(", ");
            }
            buf.append(tuple);
        }
        buf.append(")}");
        return buf.toString();
    }

    /**
     * Build a tuple from a set of MDX expressions.  These tuples are all conjunctive and not disjunctive.
     * @param tuples
     */
    static String buildTuple(List<String> tuples) {
        boolean first = true;
        StringBuilder buf = new StringBuilder("(");
        for (String tuple : tuples) {
            if (first) {
                first = false;
            } else {
                buf.append(", ");
            }
            buf.append(tuple);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Generates an empty set in a reasonable way.
     * @param attribute
     */
    static String buildEmptySet(LevelFilter attribute) {
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append(attribute.getKey());
        buf.append(".").append("[*MISSING_MEMBER]" ).append("}");
        return buf.toString();
    }

    public static boolean isMeasureRef(String name) {
        if (name.contains("[MEASURE:")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCalculatedMeasure(String name) {
        if (name.contains("*CALCULATED_MEASURE_")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSubtotalMember(String name) {
        return name.contains("*TOTAL_MEMBER");
    }

    public static boolean isSummaryMeasure(String name) {
        return name.contains("*SUMMARY_MEASURE_");
    }

    public static String createMeasureId(String name) {
        StringBuilder buf = new StringBuilder();
        buf.append("[MEASURE:");
        buf.append(name);
        buf.append("]");
        return buf.toString();
    }

    public static List<String> parseExpressionForMeasures(String MDX) {
        return parseExpressionForToken("[Measures].[", MDX);
    }

    public static Set<String> parseExpressionForUniqueMeasures(String MDX) {
        return new HashSet<String>(parseExpressionForToken("[Measures].[", MDX));
    }

    public static List<String> parseExpressionForMeasureReferences(String MDX) {
        return parseExpressionForToken("[MEASURE:", MDX);
    }

    private static List<String> parseExpressionForToken(String look, String MDX) {
        List<String> measures = new ArrayList<String>();
        int start = 0;
        while (true) {
            // Each match runs from the prefix to the next "]". The search then resumes at that
            // bracket, so "[Measures].[Sales]+[Measures].[Cost]" yields both names. A prefix with
            // no closing bracket ends the scan.
            start = MDX.indexOf(look, start);
            if (start == -1) {
                break;
            }
            int end = MDX.indexOf("]", start + look.length());
            if (end == -1) {
                break;
            }
            measures.add(MDX.substring(start, end + 1));
            start = end;
        }
        return measures;
    }

    /**
     * This method will return a member name based on the current date and an offset and an attibute type.
     * @param level
     * @param current
     * @param base
     * @param offset
     */
    public static String getTimeMemberByFormat(Level level, AttributeHelp current, final AttributeTypeEnum base, final int offset) {
      return getTimeMemberByFormat(level, current, base, offset, getCurrentCalendar());
    }

    /**
     * This method will return a member name based on the current date and an offset and an attibute type.
     * @param curLevel
     * @param current
     * @param base
     * @param offset
     * @param timeNow - the current time
     */
    public static String getTimeMemberByFormat(Level curLevel, AttributeHelp current, final AttributeTypeEnum base,
                                               final int offset, Calendar timeNow) {

        String key = curLevel.getHierarchy().getUniqueName();
        String format = current.getCurrentDateMember();

        if (current.getType() == AttributeTypeEnum.TIME_DATE) {
            // When the date format yields only one bracketed part, the attribute formula replaces
            // the hierarchy name as the prefix.
            if (MDXParseUtil.getTokensByIndex(format, 1, false) == null) {
                key = current.getFormula();
            }
        }

        AttributeTypeEnum attribType = current.getType();
        // The offset counts in years when either the attribute or the base type is a year.
        // Otherwise it follows the attribute's own unit: a quarter is 3 months, a half year is 6
        // months and a week is 7 days. Any other type leaves the date unchanged.
        if (attribType==AttributeTypeEnum.TIME_YEAR || base==AttributeTypeEnum.TIME_YEAR) {
          // Calendar.add changes timeNow itself, so a caller that passes its own calendar sees it
          // moved. A month step also clamps the day: 31 March minus one month gives the last day
          // of February.
          timeNow.add(Calendar.YEAR, offset);
        } else {
          if (attribType.equals(AttributeTypeEnum.TIME_QUARTER)) {
            timeNow.add(Calendar.MONTH, offset * 3);
          } else if (attribType.equals(AttributeTypeEnum.TIME_MONTH)) {
            timeNow.add(Calendar.MONTH, offset);
          } else if (attribType.equals(AttributeTypeEnum.TIME_WEEK)) {
            timeNow.add(Calendar.DAY_OF_YEAR, offset * 7);
          } else if (attribType.equals(AttributeTypeEnum.TIME_DATE)) {
            timeNow.add(Calendar.DAY_OF_YEAR, offset);
          } else if (attribType.equals(AttributeTypeEnum.TIME_HALFYEAR)) {
            timeNow.add(Calendar.MONTH, offset * 6);
          } else if (attribType.equals(AttributeTypeEnum.TIME_HOUR)) {
            timeNow.add(Calendar.HOUR_OF_DAY, offset);
          } else if (attribType.equals(AttributeTypeEnum.TIME_MINUTE)) {
            timeNow.add(Calendar.MINUTE, offset);
          } else if (attribType.equals(AttributeTypeEnum.TIME_SECOND)) {
            timeNow.add(Calendar.SECOND, offset);
          }
        }

        Locale locale = Locale.getDefault();
        final String propLocale = CVBaseAppContext.getInstance().getProperty("filter.relative.dates.locale");

        // The whole property value is treated as a language code; when the property is unset the
        // JVM default locale is used.
        if (propLocale != null) {
          locale = new Locale(propLocale);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        StringBuilder buf = new StringBuilder(key);
        buf.append(".");
        buf.append(dateFormat.format(timeNow.getTime()));

        return buf.toString();
    }

    /**
     * This method will return a member name based on the current date and an offset and an attibute
     * type.  This method is used in order to calculate fiscal time deltas.
     * @param curLevel
     * @param current
     * @param base
     * @param offset
     */
    public static String getTimeMemberByLookup(Level curLevel, AttributeHelp current, final AttributeTypeEnum base, final int offset) {
        assert(current.isUseDateLookup());

        if (current.getType() == AttributeTypeEnum.TIME_DATE) {
            return getTimeMemberByFormat(curLevel, current, base, offset);
        }

        // A different strategy is needed for dates and non-date levels.

        // Find the date level.
        Level level = null;

        // Takes the first level of type TIME_DAYS in the hierarchy. The fiscal period is then
        // found as the ancestor of today's date member, which is built from the date format.
        for (Iterator iterator = curLevel.getHierarchy().getLevels().iterator(); iterator.hasNext();) {
            Level curTimeLevel = (Level)iterator.next();

            if (curTimeLevel.getLevelType() == Level.Type.TIME_DAYS) {
               level = curTimeLevel;
               break;
            }
        }

        if (level == null) {
            throw new IllegalStateException("Unable to find date level for fiscal date lookup");
        }

        /**
         * Two stage formula compilation:
         *
         * 1.  Find current member in the date level.
         * 2.  Lookup that member in the fiscal lookup .
         * 3.  Apply offset.
         * 4.  Coerce back into requested level type.
         */
        Calendar timeNow = getCurrentCalendar();

        String format = current.getCurrentDateMember();
        Locale locale = Locale.getDefault();
        final String propLocale = CVBaseAppContext.getInstance().getProperty("filter.relative.dates.locale");
    
        if (propLocale != null) {
          locale = new Locale(propLocale);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);

        StringBuilder buf = new StringBuilder(level.getUniqueName());
        buf.append(".");
        buf.append(dateFormat.format(timeNow.getTime()));

        String currentMember = buf.toString();

        //
        // Now reduce the current member down to the right attribute type and add whatever offsets are needed.
        //
        StringBuilder fiscalPeriod = new StringBuilder();

        fiscalPeriod.append("ANCESTOR(");
        fiscalPeriod.append(currentMember).append(",");
        fiscalPeriod.append(current.getFormula()).append(")");

        final AttributeTypeEnum target = current.getType();
        // A year-based request for a non-year level compares against the same period one year
        // earlier. In this branch the period index is fixed at 1 and the offset value is not used.
        if (target != AttributeTypeEnum.TIME_YEAR &&  base == AttributeTypeEnum.TIME_YEAR) {
            String yearMember = fiscalPeriod.toString();
            fiscalPeriod = new StringBuilder();
            fiscalPeriod.append("PARALLELPERIOD(");

            Level yearLevel = null;

            for (Iterator iterator = curLevel.getHierarchy().getLevels().iterator(); iterator.hasNext();) {
                Level curTimeLevel = (Level)iterator.next();

                if (curTimeLevel.getLevelType() == Level.Type.TIME_YEARS) {
                   yearLevel = curTimeLevel;
                   break;
                }
            }

            if (yearLevel == null) {
                throw new IllegalStateException("Unable to find year level for fiscal date lookup");
            }
            fiscalPeriod.append(yearLevel.getUniqueName()).append(",1,");
            fiscalPeriod.append(yearMember).append(")");
        } else if (offset != 0) {
            // Assertions run only with -ea, so callers must keep target equal to base when an
            // offset is given.
            assert(target == base);

            // A positive offset moves forward with LEAD and a negative one moves back with LAG.
            // For example, -2 gives ".LAG(2)". A zero offset leaves the plain ancestor.
            if (offset > 0) {
                fiscalPeriod.append(".LEAD(").append(offset).append(")");
            } else {
                fiscalPeriod.append(".LAG(").append(Math.abs(offset)).append(")");
            }
        }

        return fiscalPeriod.toString();
    }

    static Calendar getCurrentCalendar() {
        // The platform locale sets locale-dependent calendar fields such as the first day of the
        // week.
        Calendar cal = Calendar.getInstance(LocaleHelper.getLocale());

        //
        // This is a complete HACK for testing relative dates.
        //
        String hack = System.getProperty(MDXParseUtil.CURRENT_DATE_PROP_KEY);
        // When the test property is set, it must parse as an int day of the year in 1998, or
        // Integer.valueOf throws. Hour and minute are pinned, but seconds and milliseconds still
        // come from the real clock.
        if (hack != null) {
            int timeNow = Integer.valueOf(hack);

            cal.set(Calendar.YEAR, 1998);
            cal.set(Calendar.DAY_OF_YEAR, timeNow);

            // This pins the hour of the day so that we get consistent results.
            cal.set(Calendar.HOUR_OF_DAY, 5);

            // This pins the minute so that we get consistent results in historical
            // testing.  Valid range is from 0 to 59.
            cal.set(Calendar.MINUTE, 30);
        }

        return cal;
    }

    public static String cleanParseError(String errorMessage) {
        if (errorMessage == null) {
          return null;
        }
        // The whole message must match. Since "." does not cross line breaks, multi-line messages
        // come back unchanged. For example, "Lexical error at line 3, column 7. Encountered x"
        // becomes "Parse Error. Encountered x".
        Pattern pattern = Pattern.compile("Lexical error at line [0-9]+, column [0-9]+\\. (.+)$");
        Matcher matcher = pattern.matcher(errorMessage);
        if (matcher.matches()) {
          errorMessage = "Parse Error. " + matcher.group(1);
        }
        return errorMessage;
    }

    public static Level getParentLevel(Level curLevel) {
        Level last = null;
        for (Iterator iterator = curLevel.getHierarchy().getLevels().iterator(); iterator.hasNext();) {
            Level lvl = (Level)iterator.next();
            // Levels are compared by name. The first level has no parent, and an unknown level
            // also gives null.
            if (curLevel.getName().equals(lvl.getName())) {
                return last;
            } else {
                last = lvl;
            }
        }

        return null;
    }

    public static Level getChildLevel(Level curLevel) {
      NamedList<Level> levels = curLevel.getHierarchy().getLevels();
        for (int i = 0; i < levels.size(); i++) {
            Level lvl = levels.get(i);
            if (lvl.getUniqueName().equals(curLevel.getUniqueName())) {
                // The last level has no child, so null is returned.
                if ( i >= levels.size() -1 ) {
                  return null;
                }
                return levels.get(i+1);
            }
        }

        return null;
    }


    public static boolean isMeasure(Member currentMember) {
        return currentMember.getHierarchy().getUniqueName().equals("[Measures]");
    }

    /**
     * This method will accept a qualified member
     * and append an 'all' member to qualifier.
     *
     * @param member
     * @param level - the hierarchy level.
     */
    static String addAllMember(String member , Level level) {
        // The property defaults to true. When it is off, members are never qualified.
        final boolean addAllMember = CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.include.all.member", true);

        if (!addAllMember) {
          return member;
        }

        final String ALL_MEMBER = AnalysisAreaManager.getAllMemberName(level);
        if (ALL_MEMBER == null) {
          return member;
        }
        //
        // Are we already qualified
        //
        if (member.indexOf(ALL_MEMBER) == 0) {
          return member;
        }

        final String hierarchyName = level.getHierarchy().getUniqueName();
        if ( member.indexOf(hierarchyName) != 0 ) {
          //
          // Don't add this on calculations sets or calculated members instead of <Level>.[(All)].<member>.
          //
          return member;
        }

        // Replaces the hierarchy prefix with the all member, so "<hierarchy>.[2020]" becomes "<all
        // member>.[2020]". Names that do not start with the hierarchy name are left unchanged.
        return ALL_MEMBER + member.substring(hierarchyName.length());
    }

    /**
     * NumberFormat.getInstance() may return a number format that is inappropriate for the
     * locale. Appending a subtotal that uses this format to an MDX statement that will be parsed
     * in the English locale with the formatted value will cause parse errors. This method always
     * returns a cell value in English locale format.
     *
     * @param cellValue The cell value
     * @return String representation of the double
     */
    public static String convertDoubleToString(Double cellValue) {

        final DecimalFormat instance = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
        // Grouping is off and fraction digits are not cut short, so 1234567.5 gives "1234567.5" in
        // every default locale.
        instance.setGroupingUsed(false);
        instance.setMaximumFractionDigits(Integer.MAX_VALUE);
        return instance.format(cellValue);
    }
}
