/*
 * Builds named calculated members that apply an aggregate function to a hierarchy's context set,
 * registers each formula once in the ReportContext, and returns the member name for use elsewhere
 * in the query. Each builder picks a solve order type from the aggregation kind and derives the
 * member name through MDXParseUtil. If the context already holds a formula under that name, it
 * returns at once. Otherwise it wraps a set expression in the aggregate's MDX name and registers
 * it, passing the hierarchy's position in the context as the offset. In two builders, a hierarchy
 * that is still unresolved in the query state is given the slicer-filter solve order instead.
 */
package com.calrodor.analyzer.report.mdx;

import static com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum.AGG_CALC_MEMBER;
import static com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum.DEFAULT_CALC_MEMBER;
import static com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum.MINMAXCNTAVG_CALC_MEMBER;
import static com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum.SLICER_FILTER_CALC_MEMBER;
import static com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum.SUM_CALC_MEMBER;

import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.report.mdx.MDXSolveOrderType.MDXSolveOrderTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.olap4j.metadata.Member;

/**
 * Helper class that makes a Context based Calculated Member
 *
 */
public class MDXContextMemberBuilder implements Serializable {

  private static final long serialVersionUID = -7916812232526044407L;

  // Builds Context Calculated Members by Hierarchy
  static String addContextMember(ReportContext ctx, AnalyzerHierarchy hierarchy, boolean useCtxFilters,
      AggTypeEnum aggType, boolean generate, boolean subtotal) {

    MDXSolveOrderTypeEnum solveOrderType;

    // Unresolved hierarchies take precedence over the aggregation kind: such a hierarchy gets
    // SLICER_FILTER_CALC_MEMBER whatever aggType is.
    if (ctx.getQueryState().getUnresolvedHierarchies().containsKey(hierarchy.getName())) {
      solveOrderType = SLICER_FILTER_CALC_MEMBER;
    } else if (aggType == AggTypeEnum.AGG) {
      solveOrderType = AGG_CALC_MEMBER;
    } else if (aggType == AggTypeEnum.SUM) {
      solveOrderType = SUM_CALC_MEMBER;
    } else {
      // Every aggType other than AGG and SUM shares this one solve order type.
      solveOrderType = MINMAXCNTAVG_CALC_MEMBER;
    }

    String name;
    // Subtotal and plain context members are named by different MDXParseUtil helpers from the same
    // hierarchy name, filter flag and aggType.
    if (subtotal) {
      name = MDXParseUtil.makeSubtotalMember(hierarchy.getName(), useCtxFilters, aggType);
    } else {
      name = MDXParseUtil.makeContextMember(hierarchy.getName(), useCtxFilters, aggType);
    }

    // The name acts as a cache key: once a formula is registered, later calls reuse it unchanged,
    // so the generate flag and query state of the first call decide the formula.
    if (ctx.getSolvedFormula(name) != null) {
      return name;
    }

    int position = hierarchy.getPosition(ctx);
    StringBuilder buf = new StringBuilder();
    // The formula takes the form aggType.mdxName, then the chosen set in parentheses.
    buf.append(aggType.mdxName).append("(");
    String s = null;
    if (useCtxFilters) {
      s = MDXParseUtil.buildAllMembersSet(hierarchy, aggType);
    } else {
      s = MDXParseUtil.makeGeneratedMembers(hierarchy, generate);
      AnalyzerHierarchy last = ctx.getQueryState().getFilterHierarchy();

      // For AGG, the generated set is replaced by a one-member set from the caption when the
      // hierarchy is visible, has a caption and the query is filtered. The filter hierarchy must
      // also be absent or lie before this one. For example, filter hierarchy at position 1 and
      // this one at 3 gives 1 < 3, so the caption set is used; with the filter hierarchy at 5 the
      // generated set stays.
      if (aggType == AggTypeEnum.AGG) {
        // Use the hierarchy's own member when it comes after the last hierarchy
        if (hierarchy.isVisible()
            && hierarchy.getCaption() != null
            && !ctx.getQueryState().isUnfiltered()
            && (last == null || last.getPosition(ctx) < position)) {
          s = MDXParseUtil.makeSetFromMember(hierarchy.getCaption());
        }
      }
    }
    buf.append(s).append(")");

    ctx.addSolvedFormulaWithOffset(name, buf.toString(), null, solveOrderType, position);

    return name;
  }

  // Builds Context Calculated Members that are children of a specific filter member
  static String addChildContextMember(ReportContext ctx, AnalyzerHierarchy hierarchy,
      LevelFilter childContext, Member parentMember, boolean useCtxFilters,
      AggTypeEnum aggType, boolean subtotal) {

    // Same solve order choice as addContextMember, with unresolved hierarchies first.
    MDXSolveOrderTypeEnum solveOrderType;

    if (ctx.getQueryState().getUnresolvedHierarchies().containsKey(hierarchy.getName())) {
      solveOrderType = SLICER_FILTER_CALC_MEMBER;
    } else if (aggType == AggTypeEnum.AGG) {
      solveOrderType = AGG_CALC_MEMBER;
    } else if (aggType == AggTypeEnum.SUM) {
      solveOrderType = SUM_CALC_MEMBER;
    } else {
      solveOrderType = MINMAXCNTAVG_CALC_MEMBER;
    }

    // Names are keyed on the parent member's unique name extended with the child level's all
    // member, so each parent member gets its own calculated member.
    String memberName = parentMember.getUniqueName();
    String allMemberName = MDXParseUtil.addAllMember(memberName, childContext.getLevel());

    String name = null;
    if (subtotal) {
      name = MDXParseUtil.makeSubtotalMember(allMemberName, useCtxFilters, aggType);
    } else {
      name = MDXParseUtil.makeContextMember(allMemberName, useCtxFilters, aggType);
    }

    if (ctx.getSolvedFormula(name) != null) {
      return name;
    }

    int position = hierarchy.getPosition(ctx);
    StringBuilder buf = new StringBuilder();
    buf.append(aggType.mdxName).append("(");
    String s = null;
    if (useCtxFilters) {
      StringBuilder tmp = new StringBuilder();
      // The DESCENDANTS(allMember, key of the hierarchy's last member) form survives only for
      // non-AGG types, because AGG overwrites it just below.
      tmp.append("DESCENDANTS(").append(allMemberName).append(",").append(hierarchy.getLastMember().getKey()).append(")");
      s = tmp.toString();

      if (aggType == AggTypeEnum.AGG) {
        s = MDXParseUtil.makeSetFromMember(allMemberName);
      }
    } else {
      // Without context filters the leaf children set comes from MDXOptimizer, and AGG swaps it
      // for the single all member only when the hierarchy is visible and the query is filtered.
      s = MDXOptimizer.makeLeafChildSet(parentMember, childContext, hierarchy, ctx);

      if (aggType == AggTypeEnum.AGG) {
        if (hierarchy.isVisible()
            && !ctx.getQueryState().isUnfiltered()) {
          s = MDXParseUtil.makeSetFromMember(allMemberName);
        }
      }
    }
    buf.append(s).append(")");

    ctx.addSolvedFormulaWithOffset(name, buf.toString(), null, solveOrderType, position);

    return name;
  }

  // Builds Default Calculated Members
  static String addDefaultMember(ReportContext ctx, AnalyzerHierarchy hierarchy) {
    // The formula is simply the hierarchy's default member name, registered once with no position
    // offset.
    String name = MDXParseUtil.makeDefaultMember(hierarchy.getName());

    if (ctx.getSolvedFormula(name) == null) {
      ctx.addSolvedFormula(name,
          hierarchy.getDefaultMemberName(),
          null,
          DEFAULT_CALC_MEMBER);
    }
    return name;
  }

  /**
   * Builds Context Calculated Members by a LevelFiltered Hierarchy.
   * @param ctx ReportContext
   * @param hierarchy Hierarchy the members are built for
   * @param levelFilter LevelFilter
   * @param hierarchyCols Hierarchies used to build the context set
   * @param otherFilters Other filtered Hierarchies used to build the context set
   * @return Context Member Names
   */
  static List<String> addContextMembers(ReportContext ctx, AnalyzerHierarchy hierarchy, LevelFilter levelFilter, List<AnalyzerHierarchy> hierarchyCols, List<AnalyzerHierarchy> otherFilters, boolean useCtxFilters, AggTypeEnum aggType,
      boolean subtotal) {

    // Unlike the two builders above, this one has no slicer-filter case, so unresolved hierarchies
    // still get the aggregation-based solve order.
    MDXSolveOrderTypeEnum solveOrderType;
    if (aggType == AggTypeEnum.AGG) {
      solveOrderType = AGG_CALC_MEMBER;
    } else if (aggType == AggTypeEnum.SUM) {
      solveOrderType = SUM_CALC_MEMBER;
    } else {
      solveOrderType = MINMAXCNTAVG_CALC_MEMBER;
    }


    List<String> names = new ArrayList<String>();
    int position = hierarchy.getPosition(ctx);
    // The reference comparison means per-member names are made only when the level filter belongs
    // to this very hierarchy object; otherwise one member for the whole hierarchy is built.
    if ((levelFilter != null) && (levelFilter.getHierarchy() == hierarchy)) {

      // Names are added even when their formula already exists, so the list has one entry per
      // filter member, in filter order, duplicates included.
      for (Member member : levelFilter.getMembers()) {
        String name = null;
        if (subtotal) {
          name = MDXParseUtil.makeSubtotalMember(MDXParseUtil.addAllMember(member.getUniqueName(), levelFilter.getLevel()), useCtxFilters, aggType);
        } else {
          name = MDXParseUtil.makeContextMember(MDXParseUtil.addAllMember(member.getUniqueName(), levelFilter.getLevel()), useCtxFilters, aggType);
        }
        names.add(name);

        if (ctx.getSolvedFormula(name) == null) {
          StringBuilder buf = new StringBuilder(aggType.mdxName);
          // The context set is built from the owner's axis, hierarchyCols, otherFilters and this
          // one filter member.
          buf.append("(").append(MDXParseUtil.buildContextSet(hierarchy.getOwner().getAxis(), ctx, hierarchyCols, member, otherFilters, useCtxFilters, aggType)).append(")");
          ctx.addSolvedFormulaWithOffset(name, buf.toString(), null, solveOrderType, position);
        }
      }
    } else {

      String name = null;
      if (subtotal) {
        name = MDXParseUtil.makeSubtotalMember(hierarchy.getName(), useCtxFilters, aggType);
      } else {
        name = MDXParseUtil.makeContextMember(hierarchy.getName(), useCtxFilters, aggType);
      }

      names.add(name);
      if (ctx.getSolvedFormula(name) == null) {
        StringBuilder buf = new StringBuilder(aggType.mdxName);
        // This is the same context set build with no member, covering the hierarchy as a whole.
        buf.append("(").append(MDXParseUtil.buildContextSet(hierarchy.getOwner().getAxis(), ctx, hierarchyCols, null, otherFilters, useCtxFilters, aggType)).append(")");
        ctx.addSolvedFormulaWithOffset(name, buf.toString(), null, solveOrderType, position);
      }
    }

    return names;
  }
}
