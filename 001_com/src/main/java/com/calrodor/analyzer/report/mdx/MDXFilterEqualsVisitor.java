/*
 * Builds a member-set MDX expression for a target level by walking a filter tree. Included members
 * are grouped by level depth in equalSets, range sets go to conditionSets, and exclusions at the
 * target depth go to excludedMembers. generateMDX returns null when the tree has an unsupported
 * node, when the target depth has no sets, or when other depths contribute without any range
 * filter. Otherwise the per-depth unions are chained with EXISTS from shallowest to deepest, and
 * the target's included and excluded members are recorded in the action context. Collected state
 * is not cleared between calls.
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
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Optimizes cases when a member of a lower level (closer to the leaf) is
 * constrained by members of a higher level.
 */
public class MDXFilterEqualsVisitor extends MDXFilterBaseVisitor implements MDXFilterVisitor {

  /**
   * Keys are compared only by sortDepth, so in the maps below two different LevelFilters at the
   * same depth share one entry and their lists merge. The target lookup is therefore by depth too.
   */
  private static class DepthComparator implements Comparator {
    public int compareDepth(LevelFilter o1, LevelFilter o2) {
      return o1.getSortDepth() - o2.getSortDepth();
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareDepth((LevelFilter)o1, (LevelFilter)o2);
    }
  }

  // sort the filters by context depth, lowest depth first
  TreeMap<LevelFilter, ArrayList<String>> equalSets = new TreeMap<LevelFilter, ArrayList<String>>(new DepthComparator());
  /**
   * Holds the set expressions per depth; each depth's equal members are folded in as one member
   * set during generateMDX.
   */
  TreeMap<LevelFilter, ArrayList<String>> conditionSets = new TreeMap<LevelFilter, ArrayList<String>>(new DepthComparator());

  /**
   * Only exclusion filters at the target depth land here; exclusions at any other depth make the
   * tree unsupported.
   */
  List<String> excludedMembers = new ArrayList<String>();

  LevelFilter targetContext;

  private boolean unsupported = false;
  /**
   * Set by makeRangeSet; it lets sets from depths other than the target be combined.
   */
  private boolean hasRangeSet = false;


  public MDXFilterEqualsVisitor(ReportContext ctx) {
    super(ctx);
  }

  @Override
  public String generateMDX(LevelFilter levelFilter, FilterExpression e) {
    String lowestSet = null;

    targetContext = levelFilter;

    e.accept(this);
    if (this.unsupported) {
      return null;
    }

    // Each depth's included members become one member set, added to conditionSets at that same
    // depth.
    for (Map.Entry<LevelFilter, ArrayList<String>> entry : equalSets.entrySet()) {
      String item = generateMemberSet(entry.getValue());

      createOrAdd(conditionSets, entry.getKey(), Arrays.asList(item));
    }

    // The target depth's list is taken out so it can be rebuilt with exclusions; no sets at the
    // target depth means no expression.
    List<String> targetList = conditionSets.remove(targetContext);
    if (targetList == null) {
      return null;
    }
    // Other depths may only constrain the target when a range filter was seen somewhere in the
    // tree.
    if (!conditionSets.isEmpty() && !hasRangeSet) {
      return null;
    }

    if (targetList.isEmpty()) {
      return MDXParseUtil.buildEmptySet(levelFilter);
    }

    String targetSet = MDXParseUtil.unionSets(targetList);

    if (!excludedMembers.isEmpty()) {
      StringBuilder buf = new StringBuilder();
      // Exclusions subtract from the union of all target sets: EXCEPT(union, {excluded members}).
      buf.append("EXCEPT(").append(targetSet).append(",").append(generateMemberSet(excludedMembers)).append(")");
      targetSet = buf.toString();
    }

    // The rebuilt target set goes back under its depth, so it takes its place in the depth-ordered
    // chain below.
    createOrAdd(conditionSets, targetContext, Arrays.asList(targetSet));


    // Iteration runs in ascending depth. With sets at depths 1 and 3, lowestSet first becomes the
    // depth 1 union, then EXISTS(depth 3 union, depth 1 union).
    for (Map.Entry<LevelFilter, ArrayList<String>> entry : conditionSets.entrySet()) {
      if (lowestSet != null) {
        StringBuilder buf = new StringBuilder();
        buf.append("EXISTS(").append(MDXParseUtil.unionSets(entry.getValue())).append(",").append(lowestSet).append(")");

        lowestSet = buf.toString();
      } else {
        lowestSet = MDXParseUtil.unionSets(entry.getValue());
      }
    }

    // The recorded EQUAL members are the raw resolved members, without exclusions applied;
    // NOT_EQUAL writes nothing when there are no exclusions.
    List<String> targetsEquals = equalSets.get(targetContext);
    if (targetsEquals != null) {
      updateActionCtxt(targetContext, PredicateOperatorEnum.EQUAL, targetsEquals.toArray(new String[targetsEquals.size()]));
    }
    updateActionCtxt(targetContext, PredicateOperatorEnum.NOT_EQUAL, excludedMembers.toArray(new String[excludedMembers.size()]));

    return lowestSet;
  }

  /**
   * generateMemberSet takes a collection of member names and returns a string formatted member set.
   * @param members member names
   * @return String member set, hierarchized unless generating for Mondrian
   */
  private String generateMemberSet(Collection<String> members) {
    StringBuilder buf = new StringBuilder();
    // For members A and B this gives HIERARCHIZE({A,B}), or just {A,B} in Mondrian mode.
    if (queryContext.getMode() != ReportContext.GenerationMode.MONDRIAN) {
      buf.append("HIERARCHIZE(");
    }

    buf.append("{");

    boolean first = true;
    for (String name : members) {
      if (!first) {
        buf.append(",");
      }

      buf.append(name);
      first = false;
    }
    buf.append("}");

    if (queryContext.getMode() != ReportContext.GenerationMode.MONDRIAN) {
      buf.append(")");
    }

    return buf.toString();
  }

  /***
   * Calls accept on the children to continue generating set definitions for this context.
   * @param filter AndFilter Object
   */
  @Override
  public void visitFilterExpNodeAnd(AndFilter filter) {
    // Two included member filters both at the target depth cannot be combined by this visitor, so
    // the whole tree is rejected; any other AND visits both sides.
    if (filter.getLeft() instanceof MemberFilter && filter.getRight() instanceof MemberFilter) {
      MemberFilter f1 = (MemberFilter) filter.getLeft();
      MemberFilter f2 = (MemberFilter) filter.getRight();

      if (f1.isInclude() && !isParentLevelFilter(f1)
          && f2.isInclude() && !isParentLevelFilter(f2)) {
        unsupported = true;
        return;
      }
    }

    filter.getLeft().accept(this);
    // Stops at the first unsupported node so the right side adds nothing more.
    if (this.unsupported) {
      return;
    }

    filter.getRight().accept(this);
  }

  /***
   * Calls accept on the children to continue generating set definitions for this context.
   * @param filter OrFilter Object
   */
  @Override
  public void visitFilterExpNodeOr(OrFilter filter) {
    filter.getLeft().accept(this);
    if (this.unsupported) {
      return;
    }

    filter.getRight().accept(this);
  }

  /**
   * Resolves the Members of a filter using resolveMember.
   * Handles == <members>, != <members> and / or member1..memberN
   * @param filter MemberFilter Object
   */
  @Override
  public void visitFilterExpEqual(MemberFilter filter) {
    boolean isParentFilter = isParentLevelFilter(filter);
    List<String> extractedMembers = null;
    for (Member filterMember : filter.getMembers()) {
      if (filter.isInclude()) {
        // One filter member may resolve to several strings, for example when a week lookup returns
        // several members.
        extractedMembers = Arrays.asList(resolveMember(filter, filterMember));
        createOrAdd(equalSets, filter.getContext(), extractedMembers);

      } else if (!isParentFilter) {
        excludedMembers.addAll(Arrays.asList(resolveMember(filter, filterMember)));
      } else {
        unsupported = true;
        return;
      }
    }
  }

  private void createOrAdd(TreeMap<LevelFilter, ArrayList<String>> map, LevelFilter filter, List<String> items) {
    ArrayList<String> list = map.get(filter);
    if (list == null) {
      list = new ArrayList<String>();
      map.put(filter, list);
    }

    list.addAll(items);
  }

  private boolean isParentLevelFilter(AbstractFilter filter) {
    // Any depth different from the target counts here, deeper levels included.
    return filter.getContext().getSortDepth() != targetContext.getSortDepth();
  }

  @Override
  public void visitFilterExpBetween(BetweenFilter filter) {
    // The first and second member formulas become the lower and upper bounds, {lower : upper}.
    addSet(filter, makeRangeSet(filter.getMembers().get(0).getFormula(), filter.getMembers().get(1).getFormula()));
  }

  @Override
  public void visitFilterExpBefore(BeforeFilter filter) {
    String formula = filter.getMembers().get(0).getFormula();

    // The bounding member is the first descendant of the formula's ancestor, giving a range that
    // ends at the filter member.
    addSet(filter, makeRangeSet(getRangeBoundingMember(formula, filter.getContext(), true), formula));
  }

  @Override
  public void visitFilterExpAfter(AfterFilter filter) {
    String formula = filter.getMembers().get(0).getFormula();

    // The range starts at the filter member and ends at the last descendant of its ancestor.
    addSet(filter, makeRangeSet(formula, getRangeBoundingMember(formula, filter.getContext(), false)));
  }

  private void addSet(AbstractFilter filter, String set) {
    List<String> equalsSets = Arrays.asList(set);
    createOrAdd(conditionSets, filter.getContext(), equalsSets);
  }

  private String makeRangeSet(String lowerBound, String upperBound) {
    hasRangeSet = true;

    StringBuilder buf = new StringBuilder();
    buf.append("{").append(lowerBound).append(" : ").append(upperBound).append("}");

    return buf.toString();
  }

  @Override
  public void visitFilterExpContain(ContainsFilter filter) {
    this.unsupported = true;
  }

  @Override
  public void visitFilterExpTimeAgo(TimeAgoFilter filter) {
    int currentOffset = filter.getPeriods();

    // A single period offset taken from the filter is resolved and treated as an equal member.
    createOrAdd(equalSets, filter.getContext(), Arrays.asList(getTimeMember(filter, currentOffset)));
  }

  @Override
  public void visitFilterExpTimeRangePrev(TimeRangePrevFilter filter) {
    int currentOffset = filter.getPeriods();
    AttributeHelp ah = filter.getAttributeHelp();

    if (ah.isUseDateLookup() && ah.getType() == AttributeTypeEnum.TIME_WEEK) {
      // Weekly date lookup resolves the whole span in one call and adds each week member
      // separately.
      List<org.olap4j.metadata.Member> weekMembers = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager()
          .getWeekMembers(queryContext.getContent(), queryContext.getReportName(), ah.getFormula(), currentOffset, true, false);
      for (org.olap4j.metadata.Member member : weekMembers) {
        createOrAdd(equalSets, filter.getContext(), Arrays.asList(member.getUniqueName()));
      }
    } else {
      int startOffset = 0, endOffset = 0;
      // Negative periods count back to -1: -3 gives offsets -3, -2, -1. Positive periods count
      // forward from 1: 2 gives 1, 2. Zero runs no iterations and adds no entry for the level.
      if (currentOffset < 0) {
        startOffset = currentOffset;
        endOffset = -1;
      } else {
        startOffset = 1;
        endOffset = currentOffset;
      }

      for (int i = startOffset; i <= endOffset; i++) {
        createOrAdd(equalSets, filter.getContext(), Arrays.asList(getTimeMember(filter, i)));
      }
    }
  }

  @Override
  public void visitFilterExpTopCount(TopCountFilter filter) {
    // Like contains, not, null and numeric filters, top-count marks the tree unsupported so
    // generateMDX returns null.
    this.unsupported = true;
  }

  @Override
  public void visitFilterExpNot(NotFilter filter) {
    this.unsupported = true;
  }

  @Override
  public void visitFilterExpNull(NullFilter filter) {
    this.unsupported = true;
  }

  @Override
  public void visitFilterExpNumeric(NumericFilter filter) {
    this.unsupported = true;
  }
}
