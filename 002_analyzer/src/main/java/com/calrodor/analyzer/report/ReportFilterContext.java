/*
 * Turns a report's filters into per-hierarchy predicate trees and one measure filter, which later
 * query building reads through the getters. The constructor does all the work. For each non-empty
 * filter it resolves the cube level and finds or creates the hierarchy. It then registers the
 * filter under its level name, folds the filter's predicates into a Visitable tree keyed by
 * hierarchy name, and records any conditions or top/bottom setting. Hierarchies missing from the
 * report context are generated here, and they are kept in defaultMembers only when they carry
 * predicates.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.util.CubeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mondrian.olap.Cube;
import mondrian.olap.Level;

public class ReportFilterContext {
  ReportSpec report;
  ReportService service;
  ReportRequest context;
  AnalysisAreaManager analysisAreaManager;
  List<Filter> filters;
  Cube cube;

  /**
   * Hierarchy name to hierarchy for every non-empty filter, whether it was found in the report
   * context or generated here.
   */
  Map<String, OlapHierarchy> membersByName = new HashMap<String, OlapHierarchy>();
  /**
   * Only generated hierarchies that received at least one predicate; a later filter on the same
   * hierarchy reuses this object instead of building a new one.
   */
  Map<String, OlapHierarchy> defaultMembers = new HashMap<String, OlapHierarchy>();
  Map<String, Filter> filtersByName = new HashMap<String, Filter>();
  /**
   * Name of the hierarchy holding the measure filter; a non-null value is what hasMeasureFilter
   * reports, and it is matched against the first segment of row and column attribute formulas.
   */
  String measureFilterMember;
  private OlapHierarchy measureFilterRoot;
  private LevelInfo2 measureFilterLevel;
  private AxisType2 measureFilterZone;
  private TopBottom topBottom;
  private List<Condition> conditions;

  /**
   * Root of the combined predicate tree for each hierarchy, keyed by hierarchy name.
   */
  Map<String, Visitable> predicatesByName = new HashMap<String, Visitable>();
  
  /**
   * The key is a hierarchy name as stored by addPredicates; returns null when no filter put
   * predicates on that hierarchy.
   */
  public Visitable getPredicate(String memberName)
  {
    return this.predicatesByName.get(memberName);
  }

  /**
   * Set when a condition's measure or the top/bottom measure is of EXPRESSION type.
   */
  private boolean expressionMeasure = false;

  /**
   * Filters are processed in list order; the IllegalStateException thrown by addMeasureConditions
   * aborts construction. reportContext is only consulted to look up existing hierarchies.
   */
  ReportFilterContext(ReportContext reportContext, ReportService service, AnalysisAreaManager analysisAreaManager,
      Cube cube, ReportRequest context, ReportSpec report) {
    this.report = report;
    this.analysisAreaManager = analysisAreaManager;
    this.filters = report.getFilters();
    this.cube = cube;
    this.service = service;
    this.context = context;
    for (Filter filter : filters) {
      if (isEmptyFilter(filter)) {
        continue;
      }

      // Start with the level name
      String levelName = filter.getFormula();
      Level level = analysisAreaManager.getHierarchyLevel(cube, levelName);
      
      // Get the hierarchy
      boolean generated = false;
      // The first segment of the level formula is taken as the hierarchy name, so all levels of
      // one hierarchy share one entry in the maps below.
      String hierarchyName = MdxBuilder.getFirstSegment(levelName);
      OlapHierarchy hierarchy = reportContext.findMember(hierarchyName, false);
      // Not shown in the report: reuse a hierarchy generated by an earlier filter, or build one
      // rooted at the level's all member.
      if (hierarchy == null) {
        generated = true;
        hierarchy = this.defaultMembers.get(hierarchyName);
        if (hierarchy == null) {
          String allMemberName = AnalysisAreaManager.getAllMemberName(level);
          hierarchy = new OlapHierarchy(null, hierarchyName, allMemberName);
        }
      }

      // Get the level we are creating a filter on
      LevelInfo2 filterLevel = hierarchy.getLevel(levelName);
      // A level the hierarchy lacks is added but marked not selectable.
      if (filterLevel == null)
      {
        filterLevel = new LevelInfo2(levelName, hierarchy, level);
        filterLevel.setSelectable(false);
        hierarchy.addLevel(filterLevel, false);
      }

      // If there are predicates then create a predicate visitor for the level of this filter.

      List<Predicate> predicates = ReportSpec.getPredicates(filter);
      // Registered even when the filter has only conditions or top/bottom and no predicates.
      this.membersByName.put(hierarchyName, hierarchy);
      filterLevel.setExpanded(true);
      // Keyed by level name, which getFilter reads; a second filter on the same level replaces the
      // first.
      this.filtersByName.put(filterLevel.getName(), filter);

      
      // Create predicate chain
      this.addPredicates(predicates, hierarchy, filterLevel);
      
      // Only hierarchies with predicates are hidden, and only those generated ones are kept for
      // reuse.
      if (predicates.size() > 0)
      {
        hierarchy.setVisible(false);
        if (generated)
        {
          this.defaultMembers.put(hierarchyName, hierarchy);
        }
      }

      this.addMeasureConditions(report, filter, hierarchy, filterLevel);
    }

  }

  /**
   * A filter with no top/bottom, no predicates and no conditions is skipped entirely by the
   * constructor.
   */
  private boolean isEmptyFilter(Filter filter) {
    if (filter.getTopBottom() == null && ReportSpec.getPredicates(filter).isEmpty()
        && ReportSpec.getConditions(filter).isEmpty()) {
      return true;
    }
    return false;
  }
  
  private void addPredicates(List<Predicate> predicates, OlapHierarchy hierarchy, LevelInfo2 filterLevel)
  {
    Visitable root = null;
    if (predicates.isEmpty())
    {
      return;
    }
    
    // Include-style nodes go to positive, NOT_EQUAL and NOT_CONTAIN go to negative.
    LinkedList<Visitable> positive = new LinkedList<Visitable>();
    LinkedList<Visitable> negative = new LinkedList<Visitable>();
    for (Predicate predicate : predicates)
    {
      // Looked up with the same cube and level on every iteration, then passed to the member-based
      // nodes.
      AttributeHelp attrHelp = this.analysisAreaManager.getAttributeHelp(this.context.getContent(), CubeUtil.toPlainName(cube
          .getUniqueName()), filterLevel.getName());
      // EQUAL and NOT_EQUAL build the same node type and differ only in the flag and the list they
      // join.
      if (predicate.getOperatorEnum() == PredicateOperatorEnum.EQUAL)
      {
        positive.add(new FilterPredicate(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NOT_EQUAL)
      {
        negative.add(new FilterPredicate(filterLevel, false, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.CONTAIN)
      {
        positive.add(new ContainsExpressionNode(filterLevel, true, predicate.getContainsExpression()));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NOT_CONTAIN)
      {
        negative.add(new ContainsExpressionNode(filterLevel, false, predicate.getContainsExpression()));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.BETWEEN) 
      {
        root = new BetweenFilterPredicate(filterLevel, predicate.getMember(), attrHelp);
        positive.add(root);
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.BEFORE) 
      {
        root = new AfterFilterPredicate(filterLevel, predicate.getMember(), attrHelp);
        positive.add(root);
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.AFTER) 
      {
        root = new AfterPredicate(filterLevel, predicate.getMember(), attrHelp);
        positive.add(root);
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AGO) 
      {
        positive.add(new TimeAgoFilter(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AHEAD) 
      {
        positive.add(new TimeAgoPredicate(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_NEXT) 
      {
        positive.add(new TimeAgoPredicate3(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_PREV) 
      {
        positive.add(new TimeYagoPredicate(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_YAGO) 
      {
        positive.add(new TimeAgoPredicate2(filterLevel, true, predicate.getMember(), attrHelp));
      }
      else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TOP_COUNT)
      {
        // TOP_COUNT carries a count instead of a member; an operator matching no branch adds no
        // node.
        positive.add(new CountNode(filterLevel, predicate.getCount().intValue()));
      }
    }
    
    Visitable positivePredicate = null;
    Visitable negativePredicate = null;
    
    // Left fold into pairs: nodes a, b, c become VisitablePair(VisitablePair(a, b), c).
    for (Iterator<Visitable> iter = positive.iterator(); iter.hasNext();) {
      Visitable node = iter.next();
      
      if (positivePredicate != null)
      {
        positivePredicate = new VisitablePair(positivePredicate, node);
      }
      else
      {
        positivePredicate = node;
      }
    }
    
    // Same left fold as above but with VisitableJoin: x, y become VisitableJoin(x, y).
    for (Iterator<Visitable> iter = negative.iterator(); iter.hasNext();) {
      Visitable node = iter.next();
      
      if (negativePredicate != null)
      {
        negativePredicate = new VisitableJoin(negativePredicate, node);
      }
      else
      {
        negativePredicate = node;
      }
    }
    
    // There must be at least one positive or negative predicate

    
    if (positivePredicate != null && negativePredicate != null)
    {
      // With both kinds present the positive tree is the left child and the negative tree the
      // right.
      root = new VisitableJoin(positivePredicate, negativePredicate);
    }
    else if (positivePredicate != null)
    {
      root = positivePredicate;
    }
    else if (negativePredicate != null)
    {
      root = negativePredicate;
    }
    
    // Checked only when assertions are enabled; a predicate list whose operators match none of the
    // branches leaves root null here.
    assert(root != null);
    
    // A second filter on the same hierarchy (for example one on a year level, then one on a month
    // level) yields VisitableJoin(yearTree, monthTree).
    Visitable currentRoot = this.predicatesByName.get(hierarchy.getName());
    
    if (currentRoot != null)
    {
      // Found existing predicate root - make new predicate a child of existing
      root = new VisitableJoin(currentRoot, root);
    }
    
    this.predicatesByName.put(hierarchy.getName(), root);
    
  }
  
  /**
   * Records the single conditions filter and single top/bottom filter a report may have, then
   * decides the axis of the conditions filter.
   */
  private void addMeasureConditions(ReportSpec report, Filter filter, OlapHierarchy hierarchy, LevelInfo2 filterLevel) {
    List<Condition> conditions = ReportSpec.getConditions(filter);
    // If conditions and top/bottom sit on different filters, the later filter's hierarchy and
    // level overwrite the measure filter root, member and level.
    if (conditions.size() != 0 || filter.getTopBottom() != null) {
      if (conditions.size() != 0 && this.conditions != null) {
        throw new IllegalStateException("A report may contain only one conditions measure filter.");
      }
      if (filter.getTopBottom() != null && topBottom != null) {
        throw new IllegalStateException("A report may contain only one top/bottom measure filter.");
      }
      this.measureFilterRoot = filterLevel.getHierarchy();
      this.measureFilterMember = hierarchy.getName();
      this.measureFilterLevel = filterLevel;
      if (filter.getTopBottom() != null) {
        this.topBottom = filter.getTopBottom();
      }
    }

    // A top/bottom-only filter stops here, so the zone stays null and the expression check is
    // skipped.
    if (conditions.size() == 0) {
      return;
    }

    this.conditions = conditions;

    // See if the measure filter is on a row or column axis
    for (Attribute attr : report.getColumnAttributes()) {
      // Columns are searched first, so a hierarchy on both axes resolves to COLUMN.
      if (MdxBuilder.getFirstSegment(attr.getFormula()).equals(this.measureFilterMember)) {
        this.measureFilterZone = AxisType2.COLUMN;
        break;
      }
    }
    if (this.measureFilterZone == null)
      for (Attribute attr : report.getRowAttributes()) {
        if (MdxBuilder.getFirstSegment(attr.getFormula()).equals(this.measureFilterMember)) {
          this.measureFilterZone = AxisType2.ROW;
          break;
        }
      }

    // Conditions on a hierarchy that is on neither axis are rejected, for example one that is only
    // in the filter zone.
    if (this.measureFilterZone == null) {
      throw new IllegalStateException("Measure filters can only be defined on row or column zone attributes: "
          + this.measureFilterLevel.getName());
    }
    
    if (this.conditions != null)
    {
      for (Condition condition : this.conditions)
      {
        // The condition formula is used as a measure id; ids that match no measure are ignored.
        Measure measure = report.findMeasureById(condition.getFormula());
        if (measure != null && measure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION)
        {
          this.expressionMeasure = true;
          break;
        }
      }
    }

    // topBottom may have been stored by an earlier filter; it is only checked when no condition
    // already set the flag.
    if (this.topBottom != null && !this.expressionMeasure)
    {
      Measure topBottomMeasure = report.findMeasureById(this.topBottom.getFormula());
      if (topBottomMeasure != null && topBottomMeasure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION)
      {
        this.expressionMeasure = true;
      }
    }
  }

  public Filter getFilter(String name) {
    return filtersByName.get(name);
  }

  public boolean hasMeasureFilter() {
    // True once any filter had conditions or top/bottom, even if the zone was never resolved.
    return this.measureFilterMember != null;
  }

  public LevelInfo2 getMeasureFilterLevel() {
    return this.measureFilterLevel;
  }

  public OlapHierarchy getMeasureFilterRoot() {
    return this.measureFilterRoot;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  public TopBottom getTopBottom() {
    return topBottom;
  }
  
  public boolean isSuppressed()
  {
    // Always returns false.
    return false;
  }

  public AxisType2 getMeasureFilterZone() {
    // Null when the report has only a top/bottom filter or no measure filter.
    return this.measureFilterZone;
  }

  public Map<String, OlapHierarchy> getDefaultMembers() {
    // Returns the field itself, so callers see and share the same map the constructor filled.
    return this.defaultMembers;
  }

  public Map<String, OlapHierarchy> getMembersByName() {
    return this.membersByName;
  }

  public Cube getCube() {
    return this.cube;
  }

  public ReportSpec getReport() {
    return this.report;
  }
  
  public boolean hasExpressionMeasure()
  {
    return this.expressionMeasure;
  }  

}
