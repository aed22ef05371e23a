/*
 * Shared base for filter visitors that turns filter members and time offsets into MDX member
 * strings and records applied filter members in the report context's JSON object. resolveMember
 * prefers a member's formula and otherwise treats its position as a period offset. getTimeMember
 * chooses between a week lookup through the analysis area manager, a date lookup and format-based
 * resolution. updateActionCtxt appends members under the filter key and operator name, and
 * getRangeBoundingMember builds the open end of a range.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.AbstractTimeFilter;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.MemberFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.metadata.Level;

public class MDXFilterBaseVisitor {

  /**
   * Set by the constructor and read by subclasses; supplies content, report name, generation mode
   * and the JSON object.
   */
  ReportContext queryContext = null;

  public MDXFilterBaseVisitor(ReportContext ctx) {
    queryContext = ctx;
  }

  String[] resolveMember(MemberFilter filter, Member filterMember) {
    String formula = filterMember.getFormula();
    if (formula != null) {
      // A member with a formula is used directly, extended with the all member of the filter's
      // context level.
      String ret = MDXParseUtil.addAllMember(formula, filter.getContext().getLevel());
      return new String[]{ret};
    }

    // Without a formula, the member's position is used as the period offset, and the attribute's
    // own type is passed as the requested type.
    int currentOffset = filterMember.getPos().intValue();
    return getTimeMember(filter.getContext().getLevel(), filter.getAttributeHelp(), filter.getAttributeHelp().getType(), currentOffset);
  }

  String[] getTimeMember(AbstractTimeFilter filter, int offset) {
    return getTimeMember(filter.getContext().getLevel(), filter.getAttributeHelp(), filter.getAttributeType(), offset);
  }

  private String[] getTimeMember(Level filterLevel, AttributeHelp ah, AttributeTypeEnum currentType, int offset) {

    if (ah.isUseDateLookup()) {
      // Only week attributes with date lookup may resolve to several members; every other case
      // yields a one-element array.
      if (ah.getType() == AttributeTypeEnum.TIME_WEEK) { // This is the only special case for date lookup

        if (currentType == AttributeTypeEnum.TIME_YEAR) {
          // A year request on a week attribute is scaled to weeks: an offset of -2 becomes -104.
          offset = 52 * offset;
        }
        
        List<org.olap4j.metadata.Member> members = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager()
            .getWeekMembers(queryContext.getContent(), queryContext.getReportName(), ah.getFormula(), offset, false, true);
        // Array order follows the order of the returned week members.
        String memberNames[] = new String[members.size()];
        int i = 0;
        for (org.olap4j.metadata.Member member : members) {
          memberNames[i++] = member.getUniqueName();
        }
        return memberNames;
      }

      return new String[]{MDXParseUtil.getTimeMemberByLookup(filterLevel, ah, currentType, offset)};
    }

    return new String[]{MDXParseUtil.getTimeMemberByFormat(filterLevel, ah, currentType, offset)};
  }


  /**
   * Each string becomes its own entry; an empty array writes nothing and creates no keys.
   */
  void updateActionCtxt(LevelFilter levelFilter, PredicateOperatorEnum operator, String[] timeMembers) {
    for (String timeMember : timeMembers) {
      updateActionCtxt(levelFilter, operator, timeMember);
    }
  }

  void updateActionCtxt(LevelFilter levelFilter, PredicateOperatorEnum operator, String timeMember) {
    try {
      JSONObject jobj = queryContext.getJsonObject();

      // The resulting shape is {filterKey: {OPERATOR: [members]}}, with both levels created on
      // first use; repeated calls append, so duplicates are kept.
      JSONObject levelCtx = jobj.optJSONObject(levelFilter.getKey());
      if (levelCtx == null) {
        levelCtx = new JSONObject();
        jobj.put(levelFilter.getKey(), levelCtx);
      }

      JSONArray timeMemberArray = levelCtx.optJSONArray(operator.name());
      if (timeMemberArray == null) {
        timeMemberArray = new JSONArray();
        levelCtx.put(operator.name(), timeMemberArray);
      }

      timeMemberArray.put(timeMember);
    } catch (JSONException e) {
      // The JSON library's checked exception is rethrown unchecked, so callers need no throws
      // clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * getRangeBoundingMember takes a formula string and a context level filter and creates
   * the necessary range bounding member string.
   * @param formula String formula
   * @param filterContext  the context level to be used during phrase generation.
   * @param before true if the formula is an upper range bound or false if the formula is an lower range bound.
   * @return range bounding member string
   */
  String getRangeBoundingMember(String formula, LevelFilter filterContext, boolean before) {
    StringBuilder calcFormula = new StringBuilder();
    calcFormula.append(formula);
    // The member climbs sortDepth - 1 parents and descends the same number of first or last
    // children. For example, depth 3 with before set gives
    // formula.Parent.Parent.FirstChild.FirstChild; depth 1 or less returns the formula unchanged.
    for (int i = 1; i < filterContext.getSortDepth(); i++) {
      calcFormula.append(".Parent");
    }
    for (int i = 1; i < filterContext.getSortDepth(); i++) {
      calcFormula.append(before ? ".FirstChild" : ".LastChild");
    }
    return calcFormula.toString();
  }
}
