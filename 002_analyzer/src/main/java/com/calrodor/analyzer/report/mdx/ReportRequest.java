/*
 * Builds MDX text for reports and reads it back, all through static methods with no instance
 * state. The build methods join hierarchy, level and member names with reserved '*' marker names
 * such as *CTX_MEMBER, *TOTAL_MEMBER and *DISPLAY_MEMBER, and with set functions such as
 * CrossJoin, Generate, Exists and Descendants. The parse methods (getTotalAggregateType,
 * isAllTotalMember, stripSelector, stripDisplayMember) count characters in the exact layout the
 * builders write: a marker, then "_SEL~" or "_ALL~", then a three-letter aggregate code, so a
 * change on one side must be matched on the other. Relative time members come from getCurrentDate,
 * which a system property can pin for tests, and two builders also set flags on the OlapHierarchy
 * they are given.
 */
package com.calrodor.analyzer.report.mdx;

import com.ibm.icu.text.SimpleDateFormat;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportFilterContext;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.TopBottomEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mondrian.olap.Member;

import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * Holds only static helpers; callers pass in the ReportContext, hierarchies and members each
 * method needs.
 */
public class ReportRequest {


  /**
   * Used only for testing, to control the current system date.
   * See getCurrentDate.
   */
  public static final String CURRENT_DATE_PROPERTY = "MDX_TEST_CURRENTDATE_PROP";

  /**
   * Walks up from start through its parents, testing start itself first, until a member's level
   * unique name equals levelName. It throws IllegalStateException if the root is passed without a
   * match, so buildLevelMemberExpr fails rather than returning null.
   */
  public static Member findAncestorByLevel(Member start, String levelName) {
    Member m;
    for (m = start; m != null; m = m.getParentMember()) {
      if (m.getLevel().getUniqueName().equals(levelName)) {
        return m;
      }
    }
    // This probably not a valid case.
    throw new IllegalStateException();
  }

  /**
   * Returns the segNum-th bracketed segment, counting from zero, with its brackets, e.g. segment 1
   * of "[a].[b].[c]" is "[b]".
   */
  public static String getSegment(String name, int segNum) {
    return findSegment(name, segNum, false);
  }

  /**
   * Returns the text between the last '[' and the last ']',
   * e.g. baz for [MEASURE:[foo].[bar].[baz]].
   */
  public static String getLastBracketed(String name) {
    return name.substring(name.lastIndexOf('[') + 1,
                          name.lastIndexOf(']'));
  }

  /**
   * Scans for unescaped ']' characters: each one that doesn't match segNum bumps the count and
   * moves s to the next '['. When the count equals segNum, e is set just past that ']'. With
   * "[a].[b].[c]" and segNum 1, s moves to 4 at the first ']', and the second ']' at index 6 gives
   * substring(4, 7) = "[b]". If segNum exceeds the number of segments, e stays at len + 1 and
   * substring throws StringIndexOutOfBoundsException.
   */
  private static String findSegment(String name, int segNum, boolean first) {
    int nSegs = 0;
    int len = name.length();
    int s = 0;
    // Points past the end of the name unless a segment matches.
    int e = len + 1;
    for (int i = 0; i < len; ++i) {

      // Assumes well-formed member names.
      char c = name.charAt(i);

      if (c == ']') {
        // A doubled "]]" stands for a literal bracket inside a name, so both characters are passed
        // over without counting a segment.
        if (i + 1 < len && name.charAt(i + 1) == ']') {
          // It's an escaped bracket, skip it.
          ++i;
        } else if (nSegs == segNum) {
          // We have a match.
          e = i + 1;
          break;
        } else {
          nSegs++;
          // Advances to the next '[' that opens the following segment. If none is left before the
          // end, the loop stops and s keeps its old value.
          while (true) {
            if (i + 1 >= len) {
              break;
            }
            if (name.charAt(++i) == '[') {
              // With first set, s stays at 0, so the result runs from the start of the name.
              if (! first) {
                s = i;
              }
              break;
            }
          }
        }

      }
    }
    return name.substring(s, e);
  }

  /**
   * Removes at most one leading '[' and one trailing ']', each checked on its own: "[Time]" gives
   * "Time", "[Time" gives "Time", and the one-character "[" gives "". The empty string comes back
   * as it is.
   */
  public static String stripBrackets(String term) {
    if (term.length() == 0) {
      return term;
    }
    boolean f = false;
    boolean l = false;
    if (term.charAt(0) == '[') {
      f = true;
    }
    if (term.charAt(term.length() - 1) == ']') {
      l = true;
    }
    String s = term.substring(f ? 1 : 0,
        l ? term.length() - 1 : term.length());
    return s;
  }

  public static String stripDisplayMember(String name) {
    // Undoes buildDisplayMemberRef: cutting at lastIndexOf("[") - 1 also drops the '.' before the
    // marker, so "[Time].[2008].[*DISPLAY_MEMBER]" becomes "[Time].[2008]".
    if (name.contains("*DISPLAY_MEMBER")) {
      name = name.substring(0, name.lastIndexOf("[") - 1);
    } 
    return name;
  }

  public static String getFirstSegment(String name) {
    return findSegment(name, 0, true);
  }

  /**
   * Reads the three characters after "*TOTAL_MEMBER" plus a five-character selector. "_SEL~" and
   * "_ALL~" have the same length, so both work: "[*TOTAL_MEMBER_ALL~AVG]" gives AVG. Any code
   * other than SUM, AVG, CNT, MAX or AGG, including MIN itself, falls through to MIN.
   */
  public static AggregateType getTotalAggregateType(String uniqueName) {
    assert uniqueName.contains("*TOTAL_MEMBER");
    int i = uniqueName.lastIndexOf("*TOTAL_MEMBER") +
    "*TOTAL_MEMBER".length() +
    "_SEL~".length();
    String aggType = uniqueName.substring(i, i + 3);
    AggregateType rc = AggregateType.MIN;
    if (aggType.equals("SUM")) {
      rc = AggregateType.SUM;
    } else if (aggType.equals("AVG")) {
      rc = AggregateType.AVG;
    } else if (aggType.equals("CNT")) {
      rc = AggregateType.CNT;
    } else if (aggType.equals("MAX")) {
      rc = AggregateType.MAX;
    } else if (aggType.equals("AGG")) {
      rc = AggregateType.AGG;
    }

    return rc;
  }

  /**
   * Returns false only when "_SEL~" directly follows the last "*TOTAL_MEMBER". Any other five
   * characters, such as "_ALL~", give true. At least five characters must follow the marker, or
   * substring throws.
   */
  public static boolean isAllTotalMember(String uniqueName) {
    assert uniqueName.contains("*TOTAL_MEMBER");
    int i = uniqueName.lastIndexOf("*TOTAL_MEMBER") +
    "*TOTAL_MEMBER".length();
    if (uniqueName.substring(i, i+ "_SEL~".length()).equals("_SEL~")) {
      return false;
    }
    return true;
  }

  /**
   * Removes the selector and aggregate suffix that follows the total member name.
   */
  public static String stripSelector(String uniqueName) {
    // Names without the total marker come back unchanged.
    int i = uniqueName.lastIndexOf("*TOTAL_MEMBER");
    if (i == -1) {
      return uniqueName;
    }
    i += "*TOTAL_MEMBER".length();
    String front = uniqueName.substring(0, i);
    // Skips the five-character selector and the three-letter aggregate code, so
    // "[*TOTAL_MEMBER_SEL~SUM]" becomes "[*TOTAL_MEMBER]", the same form buildTotalMemberRef
    // writes.
    String back = uniqueName.substring(i +
        "_SEL~".length() + 3);
    return front + back;
  }

  /**
   * A hierarchy named "[Product]" gives "[*BASE_MEMBERS_Product]". stripBrackets keeps the result
   * from having nested brackets.
   */
  public static String buildBaseMembersSet(OlapHierarchy hierarchy) {
    StringBuffer sql = new StringBuffer();
    sql.append("[");
    sql.append("*BASE_MEMBERS_");
    sql.append(stripBrackets(hierarchy.getName()));
    sql.append("]");
    return sql.toString();
  }

  /**
   * Besides naming the set, this marks the hierarchy: locked for the metric set, dirty for the
   * native set. Callers should expect that side effect even if they only use the string.
   */
  public static String buildMetricOrNativeMembers(OlapHierarchy hierarchy,
                                                   boolean isMetric) {
    StringBuffer sql = new StringBuffer();
    sql.append("[");
    if (isMetric) {
      sql.append("*METRIC_MEMBERS_");
      hierarchy.setLocked(true);
    } else {
      sql.append("*NATIVE_MEMBERS_");
      hierarchy.setDirty(true);
    }
    sql.append(stripBrackets(hierarchy.getName()));
    sql.append("]");
    return sql.toString();
  }

  static String wrapInBraces(String expr) {
    StringBuffer sql = new StringBuffer();
    sql.append("{");
    sql.append(expr);
    sql.append("}");
    return sql.toString();
  }

  /**
   * Escapes names for MDX. This is because they could contain single quotes.
   *
   * @param name The name to escape; must not be null.
   *
   * @return The escaped name ready for dropping into MDX.
   */
  public static String escapeQuotes(String name) {
    return name.replace("'", "''");
  }

  /**
   * Uses the last bracketed part of uniqueName as the base name. "_SEL~" is written when all is
   * false and "_ALL~" when it is true, followed by the aggregate's string form.
   */
  public static String buildMeasureMember(String uniqueName,
                                           boolean all,
                                          AggregateType aggregateType) {
    StringBuffer sql = new StringBuffer();
    sql.append("[Measures].[");
    sql.append("*").append(getLastBracketed(uniqueName));
    if (!all) {
      sql.append("_SEL~");
    } else {
      sql.append("_ALL~");
    }
    sql.append(aggregateType.toString());
    sql.append("]");
    return sql.toString();
  }

  /**
   * Each call takes a fresh number from ctx.nextCounter(), so the name depends on how many
   * measures that context has already built.
   */
  public static String buildCalculatedMeasure(ReportContext ctx) {
    StringBuffer sql = new StringBuffer();
    sql.append("[Measures]");
    sql.append(".[");
    sql.append("*CALCULATED_MEASURE_");
    sql.append(ctx.nextCounter());
    sql.append("]");
    return sql.toString();
  }

  /**
   * The prefix follows the filter's top/bottom type, and the selector follows suppression: "_ALL~"
   * when suppressed, "_SEL~" otherwise. The name ends with the formula's binding as resolved by
   * ctx.
   */
  public static String buildTopBottomMember(ReportContext ctx,
                                            ReportFilterContext filter) {
    String prefix;
    if (filter.getTopBottom().getType() == TopBottomEnum.TOP) {
      prefix = "*TOP_";
    } else {
      prefix = "*BOTTOM_";
    }
    String f = filter.getTopBottom().getFormula();
    StringBuffer sql = new StringBuffer();
    sql.append("[Measures].[");
    sql.append(prefix).append(getLastBracketed(f));
    if (!filter.isSuppressed()) {
      sql.append("_SEL~");
    } else {
      sql.append("_ALL~");
    }
    sql.append(ctx.resolveBinding(f));
    sql.append("]");
    return sql.toString();
  }

  /**
   * Appends the context member marker built by buildContextMemberName as a child of parentName.
   */
  public static String buildMemberPath(String parentName,
                                        boolean all,
                                        AggregateType aggType) {
    StringBuffer sql = new StringBuffer();
    sql.append(parentName);
    sql.append(".");
    sql.append("[");
    sql.append(buildContextMemberName(all, aggType));
    sql.append("]");
    return sql.toString();
  }

  public static String buildTotalMemberPath(String parentName,
                                             boolean all,
                                             AggregateType aggType) {
    StringBuffer sql = new StringBuffer();
    sql.append(parentName);
    sql.append(".");
    sql.append("[");
    sql.append(buildTotalMemberName(all, aggType));
    sql.append("]");
    return sql.toString();
  }


  /**
   * When collapse is true the marker reads "_ALL~", otherwise "_SEL~". The code after the tilde is
   * the aggregate's string form, which getTotalAggregateType later reads as three characters.
   */
  public static String buildContextMemberName(boolean collapse,
                                              AggregateType aggType) {
    StringBuffer sql = new StringBuffer();
    sql.append("*CTX_MEMBER");
    if (!collapse) {
      sql.append("_SEL~");
    } else {
      sql.append("_ALL~");
    }
    sql.append(aggType.toString());
    return sql.toString();
  }

  /**
   * Same layout as buildContextMemberName but with the total marker. This is the form that
   * getTotalAggregateType, isAllTotalMember and stripSelector parse.
   */
  public static String buildTotalMemberName(boolean collapse,
                                             AggregateType aggType) {
    StringBuffer sql = new StringBuffer();
    sql.append("*TOTAL_MEMBER");
    if (!collapse) {
      sql.append("_SEL~");
    } else {
      sql.append("_ALL~");
    }
    sql.append(aggType.toString());
    return sql.toString();
  }

  /**
   * Writes the bare total marker with no selector or aggregate suffix, the same form stripSelector
   * produces.
   */
  public static String buildTotalMemberRef(
      String uniqueName) {
    String ctxMember = "*TOTAL_MEMBER";
    StringBuffer sql = new StringBuffer();
    sql.append(uniqueName);
    sql.append(".");
    sql.append("[");
    sql.append(ctxMember);
    sql.append("]");
    return sql.toString();
  }

  public static String buildDefaultMemberRef(String uniqueName) {
    StringBuffer sql = new StringBuffer();
    sql.append(uniqueName);
    sql.append(".");
    sql.append("[");
    sql.append("*DEFAULT_MEMBER");
    sql.append("]");
    return sql.toString();
  }

  /**
   * Nests from the right, e.g. [A, B, C] becomes CrossJoin(A,CrossJoin(B,C)), or NonEmptyCrossJoin
   * when nonEmpty is set. A single element comes back as it is, and an empty list gives "{}".
   */
  public static String buildCrossJoin(List<String> elements, boolean nonEmpty) {
    StringBuffer sql = new StringBuffer();
    boolean first = true;
    // The loop runs backwards because each new element must wrap everything built so far as its
    // second argument.
    for (int i = elements.size() - 1; i >= 0; i--) {
      if (first) {
        sql.append(elements.get(i));
      } else {
        StringBuffer newOne = new StringBuffer();
        if (nonEmpty) {
          newOne.append("NonEmptyCrossJoin(");
        } else {
          newOne.append("CrossJoin(");
        }
        newOne.append(elements.get(i));
        newOne.append(",");
        newOne.append(sql);
        newOne.append(")");
        sql = newOne;
      }
      first = false;
    }
    if (elements.size() == 0) {
      sql.append("{}");
    }
    return sql.toString();
  }

  /**
   * Finds the ancestor of currentMember at levelInfo's level and tests the current member
   * expression against it with IS. It throws IllegalStateException if no such ancestor exists.
   */
  public static String buildLevelMemberExpr(LevelInfo2 levelInfo,
                                             LevelInfo2 targetLevelInfo,
                                             Member currentMember) {
    Member memberAtLevel =
      findAncestorByLevel(currentMember, levelInfo.getName());
    return buildLevelIsExpr(levelInfo, targetLevelInfo, memberAtLevel.getUniqueName());
  }

  public static String buildLevelIsExpr(LevelInfo2 levelInfo,
                                         LevelInfo2 targetLevelInfo,
                                         String memberName) {
    StringBuffer sql = new StringBuffer(buildCurrentMemberExpr(levelInfo, targetLevelInfo));
    // A null memberName leaves only the current member expression, with no IS test.
    if (memberName != null) {
      sql.append(" IS ").append(memberName);
    }
    return sql.toString();
  }

  /**
   * When both levels have the same depth, the hierarchy's current member is used directly.
   * Otherwise it is lifted with Ancestor to levelInfo's level. The hierarchy is appended through
   * its toString.
   */
  public static String buildCurrentMemberExpr(LevelInfo2 levelInfo,
                                              LevelInfo2 targetLevelInfo) {
    StringBuffer sql = new StringBuffer();
    OlapHierarchy hierarchy = levelInfo.getHierarchy();
    if (targetLevelInfo.getLevelDepth() == levelInfo.getLevelDepth()) {
      sql.append(hierarchy);
      sql.append(".CurrentMember");
    } else {
      sql.append("Ancestor(");
      sql.append(hierarchy);
      sql.append(".CurrentMember");
      sql.append(", ");
      sql.append(levelInfo.getName());
      sql.append(")");
    }
    return sql.toString();
  }

  public static String buildCalculatedChildExpr(LevelInfo2 levelInfo,
                                                LevelInfo2 targetLevelInfo,
                                                String pc) {
    StringBuffer sql = new StringBuffer(buildCurrentMemberExpr(levelInfo, targetLevelInfo));
    // A null pc skips the CalculatedChild call.
    if (pc != null) {
      sql.append(".CalculatedChild(\"").append(pc).append("\")");
    }
    return sql.toString();
  }

  /**
   * Calls getParentMember once for each level by which the target depth exceeds levelInfo's depth.
   * Target depth 3 and level depth 1 take two steps. If the target is not deeper, currentMember is
   * returned unchanged.
   */
  public static Member getAncestorAtLevel(LevelInfo2 levelInfo,
                                                LevelInfo2 targetLevelInfo,
                                                Member currentMember) {
    int nDepth = targetLevelInfo.getLevelDepth();
    int nCurrentDepth = levelInfo.getLevelDepth();
    Member parent = currentMember;
    for (int i = nDepth; i > nCurrentDepth; i--) {
      parent = parent.getParentMember();
    }
    return parent;
  }

  public static String buildCurrentMemberOf(LevelInfo2 levelInfo) {
    StringBuffer sql = new StringBuffer();
    OlapHierarchy hierarchy = levelInfo.getHierarchy();
    // Compares by reference with the hierarchy's last level. Only that exact object uses the bare
    // current member; any other level is wrapped in Ancestor.
    if (hierarchy.getLastLevel() == levelInfo) {
      sql.append(hierarchy);
      sql.append(".CurrentMember");
    } else {
      sql.append("Ancestor(");
      sql.append(hierarchy);
      sql.append(".CurrentMember");
      sql.append(", ");
      sql.append(levelInfo.getName());
      sql.append(")");
    }
    return sql.toString();
  }

  public static String buildDisplayMemberRef(
                          String uniqueName) {
    StringBuffer sql = new StringBuffer();
    sql.append(uniqueName);
    sql.append(".");
    sql.append("[");
    sql.append("*DISPLAY_MEMBER");
    sql.append("]");
    return sql.toString();
  }

  public static String buildSlicerMemberRef(String uniqueName) {
    StringBuffer sql = new StringBuffer();
    sql.append(uniqueName);
    sql.append(".");
    sql.append("[");
    sql.append("*SLICER_MEMBER");
    sql.append("]");
    return sql.toString();
  }

  public static String buildCurrentMemberRef(OlapHierarchy hierarchy) {
    StringBuffer sql = new StringBuffer();
    sql.append(hierarchy.getName());
    sql.append(".CurrentMember");
    return sql.toString();
  }

  /**
   * Builds the cross join set, generated over the current members
   * of the given hierarchies.
   */
  static String buildCrossJoinSet(ReportContext ctx,
                                   List<OlapHierarchy> levels,
                                   boolean returnKeys) {
    // The metric set name replaces the native one when the context reports an empty result.
    String name = "[*NATIVE_CJ_SET]";
    if (ctx.isResultEmpty()) {
      name = "[*METRIC_CJ_SET]";
    }
    return buildGenerateSet(name, levels, returnKeys);
  }

  static String buildGenerateSet(String setName,
                                  List<OlapHierarchy> levels,
                                  boolean returnKeys) {
    // With no hierarchies the set name is returned bare, without Generate.
    if (levels.size() < 1) {
      return setName;
    }

    StringBuffer sql = new StringBuffer();
    sql.append("Generate(");
    sql.append(setName);
    sql.append(", {(");
    boolean firstTime = true;
    for (OlapHierarchy hierarchy : levels) {
      if (!firstTime) {
        sql.append(",");
      }
      // When the default level differs from the last level, the default-level ancestor is used.
      // With returnKeys, its "*DISPLAY_MEMBER" calculated child is used instead. Otherwise the
      // hierarchy's current member name is used. Two hierarchies give "Generate(set, {(x,y)})".
      if (hierarchy.getLastLevel() != hierarchy.getDefaultLevel()) {
        if (!returnKeys) {
          sql.append(buildCalculatedChildExpr(hierarchy.getDefaultLevel(),
              hierarchy.getLastLevel(), null));
        } else {
          sql.append(buildCalculatedChildExpr(hierarchy.getDefaultLevel(),
              hierarchy.getLastLevel(), "*DISPLAY_MEMBER"));
        }
      } else {
        sql.append(hierarchy.getCurrentMemberName());
      }
      firstTime = false;
    }
    sql.append(")})");
    return sql.toString();
  }

  /**
   * Wraps the expression in Exists with the tuple of the hierarchies'
   * current members and the sort member, if any.
   */
  static String buildExistsWithMember(String expr, List<OlapHierarchy> levels, Member sortMember) {
    // Only an empty hierarchy list together with a null sort member leaves the expression
    // unwrapped.
    if (levels.isEmpty() && sortMember == null) {
      return expr;
    }
    List<String> names = collectMemberNames(levels, sortMember);
    return "Exists(" + expr + ", " + buildTupleSet(names) + ")";
  }

  /**
   * Wraps the expression in Exists with the tuple of the given names.
   */
  static String buildExists(String expr, List<String> names) {
    if (names.isEmpty()) {
      return expr;
    }
    return "Exists(" + expr + ", " + buildTupleSet(names) + ")";
  }


  static String buildGenerate(String expr,
                               int skipAxesCount,
                               List<OlapHierarchy> levels) {
    // When skipAxesCount equals the number of hierarchies, the expression is returned without
    // Generate. Any other count, larger or smaller, wraps it.
    if (skipAxesCount == levels.size()) {
      return expr;
    }
    List<String> names = collectMemberNames(levels, null);
    return "Generate(" + expr + ", " + buildTupleSet(names) + ")";
  }

  static String buildMembersOf(OlapHierarchy hierarchy,
                                AggregateType selection) {
    String mof;
    // The All member is used only for the AGG selection and only when the hierarchy has one.
    // Otherwise the last level's full member set is used.
    if ((selection == AggregateType.AGG) &&
        hierarchy.getAllMemberName() != null) {
      mof = wrapInBraces(hierarchy.getAllMemberName());
    } else {
      mof = hierarchy.getLastLevel().getName() + ".Members";
    }
    return mof;
  }

  /**
   * With returnKeys, a non-empty cross join is built from the dimensions' current-member tuple,
   * the sort member's descendants if there is one, and member sets for the remaining subset
   * hierarchies. Without returnKeys, the cross join set name is filtered by Exists and then
   * wrapped in Generate over subset.
   */
  static String buildNativeCrossJoin(ReportContext ctx,
                                      List<OlapHierarchy> dimensions,
                                      Member sortMember,
                                      List<OlapHierarchy> subset,
                                      boolean returnKeys,
                                      AggregateType aggregate) {
    String name = "[*NATIVE_CJ_SET]";
    if (ctx.isResultEmpty()) {
      name = "[*METRIC_CJ_SET]";
    }
    String query;
    if (returnKeys) {
      List<String> crossjoins = null;
      List<String> tupleSets = new ArrayList<String>();
      if (sortMember == null) {
        List<String> names = collectMemberNames(dimensions, sortMember);
        if (!names.isEmpty()) {
          tupleSets.add(buildTupleSet(names));
        }
      } else {
        assert sortMember != null;
        // When there is a sort member it is kept out of the tuple and added as its own Descendants
        // set, so the cross join spans its whole subtree.
        List<String> names = collectMemberNames(dimensions, null);
        if (!names.isEmpty()) {
          tupleSets.add(buildTupleSet(names));
        }
        tupleSets.add(buildDescendants(ctx, sortMember));
      }
      // Subset entries start at index dimensions.size(), or one index later with a sort member.
      // For example, two dimensions, a sort member and four subset entries add a members set for
      // subset index 3 only.
      int i = dimensions.size();
      if (sortMember != null) {
        i++;
      }
      while (i < subset.size()) {
        String mof = buildMembersOf(subset.get(i), aggregate);
        tupleSets.add(mof);
        i++;
      }
      query = buildCrossJoin(tupleSets, true);
    } else {
      query = buildExistsWithMember(name, dimensions, sortMember);
      query = buildGenerate(query, ctx.getTotalAxisSize(), subset);
    }
    return query;
  }

  /**
   * Keeps list order and appends the member's unique name last, when it is not null.
   */
  static List<String> collectMemberNames(List<OlapHierarchy> subset, Member member) {
    List<String> names = new ArrayList<String>();
    for (OlapHierarchy hierarchy : subset) {
      names.add(hierarchy.getCurrentMemberName());
    }
    if (member != null) {
      names.add(member.getUniqueName());
    }
    return names;
    
  }

  /**
   * Looks up the member's hierarchy in ctx and uses that hierarchy's default level as the depth
   * for Descendants.
   */
  static String buildDescendants(ReportContext ctx, Member member) {
    String name = ctx.findMember(member.getHierarchy().getUniqueName(), true)
      .getDefaultLevel().getName();
    StringBuffer rc = new StringBuffer("Descendants(");
    rc.append(member.getUniqueName()).append(",").append(name).append(")");
    return rc.toString();
  }

  /**
   * Joins the expressions into one tuple inside a set: ["a", "b"] gives "{(a, b)}". An empty list
   * gives "{()}".
   */
  static String buildTupleSet(List<String> expressions) {
    StringBuffer ts = new StringBuffer("{(");
    boolean first = true;
    for (String expr : expressions) {
      if (!first) {
        ts.append(", ");
      } else {
        first = false;
      }
      ts.append(expr);
    }
    ts.append(")}");
    return ts.toString();
  }

  /**
   * Get the expression that will serve as a marker for
   * not finding a primary member on the result set.
   */
  static String buildMissingMember(LevelInfo2 li) {
    StringBuffer rc = new StringBuffer();
    rc.append("{");
    rc.append(li.getName());
    rc.append(".[");
    rc.append("*MISSING_MEMBER");
    rc.append("]}");
    return rc.toString();
  }

  /**
   * A plain substring test, so the marker is detected anywhere in the name, not only at the start.
   */
  public static boolean isMeasureRef(String uniqueName) {
    if (uniqueName.contains("[MEASURE:")) {
      return true;
    }
    return false;
  }
  
  public static boolean isCalculatedMeasure(String uniqueName) {
    if (uniqueName.contains("*CALCULATED_MEASURE_")) {
      return true;
    }
    return false;
  }
  
  public static boolean isTotalMember(String uniqueName) {
    return uniqueName.contains("*TOTAL_MEMBER");
  }
  
  public static boolean isSummaryMeasure(String uniqueName) {
    return uniqueName.contains("*SUMMARY_MEASURE_");
  }
  
  public static String buildMeasureRef(String name) {
    StringBuffer rc = new StringBuffer();
    rc.append("[MEASURE:");
    rc.append(name);
    rc.append("]");
    return rc.toString();
  }

  /**
   * Returns the first token, in array order, that occurs anywhere in mdx, or null if none does.
   */
  private static String findFirstContained(String[] tokens, String mdx) {
    String found = null;
    for (String token : tokens) {
      if (mdx.indexOf(token) >= 0) {
        found = token;
        break;
      }
    }
    return found;
  }

  /**
   * The search restarts one character after each hit, so overlapping occurrences are counted: "aa"
   * occurs twice in "aaa".
   */
  private static int countMatches(String token, String mdx) {
    int count = 0;
    int i = mdx.indexOf(token);
    while (i >= 0) {
      i = mdx.indexOf(token, i + 1);
      count++;
    }
    return count;
  }

  /**
   * Get measure references in the form of [Measures].[foo].
   * 
   * @param expression An expression that includes Measures.
   * @return The list of referenced Measures.
   */
  public static List<String> findMeasureNames(String expression) {
    return findBracketedTokens("[Measures].[", expression);
  }

  /**
   * Like findMeasureNames but does not allow duplicates.
   * 
   * @param expression An expression that includes Measures.
   * @return The set of referenced Measures.
   */
  public static Set<String> findMeasureNameSet(String expression) {
    // The set drops duplicate references and keeps no order.
    return new HashSet<String>(findMeasureNames(expression));
  }
  
  public static List<String> findMeasureRefs(String expression) {
    return findBracketedTokens("[MEASURE:", expression);
  }
  
  /**
   * Finds each occurrence of the start substring up to the next ']'.
   * 
   * @param subStr The start substring to search for.
   * @param text Probably well-formed mdx.
   * @return The list of matches, including the delimiters.
   */
  private static List<String> findBracketedTokens(String subStr, String text) {
    int i = 0;
    List<String> refs = new ArrayList<String>();
    while (true) {
      int s = text.indexOf(subStr, i);
      if (s == -1) {
        break;
      }
      // Each match ends at the first ']' after the prefix, and the next search starts from that
      // bracket. "[Measures].[A]+[Measures].[B]" gives "[Measures].[A]" and "[Measures].[B]". The
      // text must close every match with ']', or substring throws.
      int e = text.indexOf("]", s + subStr.length());
      String ref = text.substring(s, e + 1);
      refs.add(ref);
      i = e;
    }
    return refs;
  }

  /**
   * Give a Date dimension, build a relative time member,
   * for example, [DW_DIMENSION_1].[2008-04-16]
   * 
   * @param attrHelp attrHelp.getType must refer to the level type
   * given in levelInfo.
   * @param nDelta One for next, zero for this, -1 for last.
   */
  public static String buildRelativeTimeMember(LevelInfo2 levelInfo,
                                                AttributeHelp attrHelp,
                                                int nDelta) {
    return buildRelativeTimeMemberOf(levelInfo, attrHelp,
                                     attrHelp.getType(), nDelta);
  }

  /**
   * Builds the time member shifted from the current date by nDelta
   * units of the source type.
   *
   * @param sourceType  The source type.
   */
  private static String buildRelativeTimeMemberOf(LevelInfo2 levelInfo,
                                                   AttributeHelp attrHelp,
                                                   AttributeTypeEnum sourceType,
                                                   int nDelta) {
    // Starts from getCurrentDate, so the test property also pins these results.
    Calendar cal = getCurrentDate();
    AttributeTypeEnum at = attrHelp.getType();
    // When sourceType is TIME_YEAR, every listed level type moves by whole years. Otherwise the
    // step follows the level: three months for a quarter, one month, seven days for a week, or one
    // day for a date. Other types are not shifted.
    assert sourceType == at || sourceType == AttributeTypeEnum.TIME_YEAR;
    if (at.equals(AttributeTypeEnum.TIME_YEAR)) {
      // Just add years.
      cal.add(Calendar.YEAR, nDelta);
    } else if (at.equals(AttributeTypeEnum.TIME_QUARTER)){
      // Here we treat the source attribute as year only.
      if (sourceType == AttributeTypeEnum.TIME_YEAR) {
        cal.add(Calendar.YEAR, nDelta);
      } else {
        assert sourceType == AttributeTypeEnum.TIME_QUARTER;
        // Add months in multiples of three.
        cal.add(Calendar.MONTH, nDelta * 3);
      }
    } else if (at.equals(AttributeTypeEnum.TIME_MONTH)){
      // Here we treat the source attribute as year only.
      if (sourceType == AttributeTypeEnum.TIME_YEAR) {
        cal.add(Calendar.YEAR, nDelta);
      } else {
        cal.add(Calendar.MONTH, nDelta);
      }
    } else if (at.equals(AttributeTypeEnum.TIME_WEEK)){
      // Here we treat the source attribute as year only.
      if (sourceType == AttributeTypeEnum.TIME_YEAR) {
        cal.add(Calendar.YEAR, nDelta);
      } else {
        cal.add(Calendar.DAY_OF_YEAR, nDelta * 7);
      }
    } else if (at.equals(AttributeTypeEnum.TIME_DATE)) {
      if (sourceType == AttributeTypeEnum.TIME_YEAR) {
        cal.add(Calendar.YEAR, nDelta);
      } else {
        cal.add(Calendar.DAY_OF_YEAR, nDelta);
      }
    }

    // The attribute's current-date-member text is used as an ICU date pattern. Without one, the
    // method throws with a localized message naming the field's display label.
    String dateFormat = attrHelp.getCurrentDateMember();
    if (dateFormat == null) {
      String msg = AnalyzerLifecycleListener.wq().getLocalizationService()
          .getString(
              "RelativeTimeFilterError",
              attrHelp.getPresentationFieldHelp().getDisplayLabel() );
      throw new IllegalStateException(msg);
    }
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    StringBuffer mdx = new StringBuffer(levelInfo.getHierarchy().getName());
    // The formatted date is appended to the hierarchy name after a dot, so the pattern must
    // produce the member's bracketed path.
    mdx.append(".").append(sdf.format(cal.getTime()));
    return mdx.toString();
  }

  /**
   * Shifts one year back from the current date and formats it with the attribute's own pattern.
   * Year attributes are excluded by the assertion.
   */
  public static String buildCurrentYearMember(LevelInfo2 levelInfo,
                                               AttributeHelp attrHelp) {
    AttributeTypeEnum at = attrHelp.getType();
    assert !at.equals(AttributeTypeEnum.TIME_YEAR);
    return buildRelativeTimeMemberOf(levelInfo, attrHelp, AttributeTypeEnum.TIME_YEAR, -1);
  }

  /**
   * Current date is normally today's date but can be
   * set using CURRENT_DATE_PROPERTY as a string
   * containing the one based day of the year.
   */
  static Calendar getCurrentDate() {
    // Uses the platform locale, which can change week-based results. The time of day is kept from
    // the real clock.
    Calendar cal = Calendar.getInstance(LocaleHelper.getLocale());
    String value = System.getProperty(CURRENT_DATE_PROPERTY);
    if (value != null) {
      // Sets the year to 1998 and the day of the year from the property.
      int nYday = Integer.valueOf(value);
      cal.set(Calendar.YEAR, 1998);
      cal.set(Calendar.DAY_OF_YEAR, nYday);
    }
    return cal;
  }

  public static String cleanParseError(String msg) {
    if (msg == null) {
      return null;
    }
    // matches() needs the whole message to fit the pattern. Because '.' doesn't match line breaks
    // here, multi-line messages come back unchanged.
    Pattern p = Pattern.compile(
    "Lexical error at line [0-9]+, column [0-9]+\\. (.+)$");
    Matcher m = p.matcher(msg);
    if (m.matches()) {
      msg = "Parse Error. " + m.group(1);
    }
    return msg;
  }

}
