/*
 * Builds the filter state of a report once, in the constructor, from its definition. Each
 * non-empty filter is tied to a hierarchy and a level filter. Its predicates become a
 * FilterExpression tree stored per hierarchy name, and any measure condition or top/bottom filter
 * is recorded together with the axis its hierarchy sits on. After all filters, include and exclude
 * selection items are merged into one selection tree. Callers then read the results through the
 * getters.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.ReportAxisLayout.AxisType;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.FilterOperatorEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.SelectionItem;
import com.calrodor.analyzer.schema.report.SelectionMember;
import com.calrodor.analyzer.schema.report.SelectionOpEnum;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TopBottomEnum;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.CubeNameHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.olap4j.metadata.Level;

/**
 * 
 * A filter context contains the filter information of a report.
 * This includes the axis to filter on and inclusion/exclusion
 * member filters.
 * 
 *
 */
public class ReportFilterContext implements Serializable {
	
	/**
	 * Serialization id.
	 */
	private static final long serialVersionUID = -7288553919266148199L;

	/**
	 * Kept from construction: buildPredicates reads the request's content and cube, and the area
	 * manager supplies projected levels and attribute help.
	 */
	ReportService reportService;
	
	ReportRequest request;
	
	AnalysisAreaManager areaManager;
	
	/**
	 * Hierarchy name to hierarchy for every non-empty filter, whether or not the report context
	 * knew the hierarchy.
	 */
	Map<String, AnalyzerHierarchy> hierarchies = new HashMap<String, AnalyzerHierarchy>();

	/**
	 * Holds only hierarchies the report context could not find that carry at least one predicate;
	 * a later filter naming the same hierarchy reuses the stored object.
	 */
	Map<String, AnalyzerHierarchy> unresolvedHierarchies =
			new HashMap<String, AnalyzerHierarchy>();
	
	// Maps a level key to a filter.

	Map<String, Filter> filtersByKey = new HashMap<String, Filter>();

	/**
	 * Set together with filterHierarchy and filterLevel by applyMeasureFilter from the most recent
	 * filter with conditions or a top/bottom; hasFilterHierarchy tests only this name.
	 */
	String filterHierarchyName;
	
	private AnalyzerHierarchy filterHierarchy;
	
	private LevelFilter filterLevel;
	
	/**
	 * COLUMN or ROW, set only when applyMeasureFilter keeps a non-empty condition list; otherwise
	 * it stays null.
	 */
	private AxisType zoneType;
	
	private TopBottom topBottom;
	
	/**
	 * At most one filter's condition list, possibly extended with an IS_NOT_EMPTY condition for a
	 * bottom filter.
	 */
	private List<Condition> conditions;
	
	/**
	 * Null when no include or exclude selection matched a known hierarchy and level.
	 */
	private FilterExpression selectionTree;
	
	/**
	 * Per hierarchy name, the AND of the predicate trees of every filter on that hierarchy.
	 */
	Map<String, FilterExpression> predicateTrees = new HashMap<String, FilterExpression>();
	
	/**
	 * Returns null for a hierarchy that has no predicates.
	 */
	public FilterExpression predicateFor(String hierarchyName) {
		return predicateTrees.get(hierarchyName);
	}
	
	private boolean hasExpressionMeasure = false;
	
	/**
	 * Filters are handled in list order, so a second filter on a hierarchy is ANDed onto the first
	 * one's tree and the one-measure-filter checks see earlier filters; selections are applied
	 * last. May throw IllegalStateException from applyMeasureFilter.
	 */
	ReportFilterContext(ReportContext reportContext,
			ReportService reportService,
			AnalysisAreaManager areaManager,
			ReportRequest request,
			ReportDefinition reportDefinition) {
		
		this.areaManager = areaManager;
		this.reportService = reportService;
		this.request = request;

		// first, we will loop through all of the non-empty filters to determine all
		// the hierarchies involved.
		for (Filter filter : reportDefinition.getFilterList()) {

			// Skipped filters register no hierarchy, level filter or filtersByKey entry.
			if (isEmptyFilter(filter)) {
				continue;
			}

			// The formula is the level key throughout: for the hierarchy member lookup, the
			// LevelFilter key, the filtersByKey entry and the attribute help lookup.
			String filterKey = filter.getFormula();
			
			// Looked up before the hierarchy is resolved, because both a new LevelFilter and the
			// all-member label of a detached hierarchy need it.
			Level projectedLevel = areaManager.getHierarchyLevel(reportContext.getContent(), 
					reportDefinition.getCube(), filterKey);
			
			boolean unresolved = false;
			
			String hierarchyName = MDXParseUtil.extractHierarchy(filterKey, reportDefinition.isSelectionFlag());
			
			AnalyzerHierarchy hierarchy = reportContext.findHierarchy(hierarchyName, false);
			
			// A hierarchy absent from the report context gets a detached AnalyzerHierarchy, labelled
			// with the all-member name of the projected level.
			if (hierarchy == null) {
				unresolved = true;
				hierarchy = unresolvedHierarchies.get(hierarchyName);
				if (hierarchy == null) {
					String allLabel = AnalysisAreaManager.getAllMemberName(projectedLevel);
					hierarchy = new AnalyzerHierarchy(null, hierarchyName, allLabel);
				}
			}

			LevelFilter levelFilter = hierarchy.getMember(filterKey);
			
			// A level filter the hierarchy lacks is created disabled and added to it, so a later
			// filter with the same key finds this instance.
			if (levelFilter == null) {
				levelFilter = new LevelFilter(filterKey, hierarchy, projectedLevel);
				
				levelFilter.setEnabled(false);
				
				hierarchy.addMember(levelFilter, false);
			}
			
			List<Predicate> predicates = ReportDefinition.getPredicates(filter);
			
			hierarchies.put(hierarchyName, hierarchy);

			// Marks the level as one that can't be removed, since a filter depends on it.
			levelFilter.setFixed(true);
			
			// A later filter with the same key replaces the earlier entry.
			filtersByKey.put(levelFilter.getKey(), filter);
			
			// Returns without touching predicateTrees when the filter has no predicates.
			buildPredicates(predicates, hierarchy, levelFilter, filter.isForceAnd());
			
			if (predicates.size() > 0) {
				// if a hierarchy has filters applied on it, then we shouldn't show
				// it in the GUI.
				hierarchy.setVisible(false);
				// An unresolved hierarchy with no predicates is not remembered, so a later filter
				// on the same name builds a fresh one, which replaces it in hierarchies.
				if (unresolved) {
					unresolvedHierarchies.put(hierarchyName, hierarchy);
				}
			}
			// Runs for every non-empty filter and returns at once when the filter has neither
			// conditions nor top/bottom.
			applyMeasureFilter(reportDefinition, filter, hierarchy, levelFilter);				
		}

		applySelections(reportContext, reportDefinition.getSelectionItemList());
		
	}

	/**
	 * A filter is empty if it has no top/bottom, no predicates and no
	 * conditions.
	 */
	
	private boolean isEmptyFilter(Filter filter) {
		
		// Example: a filter with only a top/bottom is not empty, so it still reaches
		// applyMeasureFilter.
		if (filter.getTopBottom() == null &&
			ReportDefinition.getPredicates(filter).isEmpty() &&
			ReportDefinition.getConditions(filter).isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Maps each predicate's operator to a FilterExpression, sorts the result into includes or
	 * excludes, combines them, and ANDs that onto any tree already stored for the hierarchy name.
	 * Predicates whose operator matches no branch add nothing.
	 */
	private void buildPredicates(List<Predicate> predicates,
			AnalyzerHierarchy hierarchy,
			LevelFilter lf,
			boolean forceAnd) {
		
		AttributeHelp help = null;
		
		if (predicates.isEmpty()) {
			return;
		}
		
		LinkedList<FilterExpression> includes = new LinkedList<FilterExpression>();
		
		LinkedList<FilterExpression> excludes = new LinkedList<FilterExpression>();

		for (Predicate predicate : predicates) {
			
			// Attribute help is keyed by the level key within the request's normalized cube; the
			// time branches take their type from it.
			AttributeHelp ah = areaManager.getAttributeHelp
				(request.getContent(), 
				 CubeNameHelper.normalize(request.getReportDefinition().getCube()), lf.getKey());
			
			// Equality becomes an included member filter and inequality an excluded one, unless
			// forceAnd sends both to excludes.
			if (predicate.getOperatorEnum() == PredicateOperatorEnum.EQUAL) {
				
				addPredicate(true, new MemberFilter(lf, true, predicate.getMember(), ah),
						includes, excludes, forceAnd);
				
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NOT_EQUAL) {
				
				addPredicate(false, new MemberFilter(lf, false, predicate.getMember(), ah),
						includes, excludes, forceAnd);
				
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.CONTAIN) {
				
				addPredicate(true, 
						 new ContainsFilter(lf, true, predicate.getContainsExpression(), 
								predicate.isContainsRegExp()), includes, excludes, forceAnd);
			
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NOT_CONTAIN)
			{
				addPredicate(false, 
						 new ContainsFilter(lf, false, predicate.getContainsExpression(), predicate.isContainsRegExp()),
						 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.BETWEEN)
			{
				addPredicate(true, new BetweenFilter(lf, predicate.getMember(), ah),
						 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.BEFORE)
			{
				addPredicate(true, new BeforeFilter(lf, predicate.getMember(), ah),
						 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.AFTER)
			{
				addPredicate(true, new AfterFilter(lf, predicate.getMember(), ah),
						includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AGO)
			{
				// TIME_AGO negates the member position and TIME_AHEAD keeps it: position 3 gives
				// offset -3 for ago and +3 for ahead.
				addPredicate(true, new TimeAgoFilter(lf, ah.getType(), -memberPosition(predicate),
							 ah), includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AHEAD)
			{
				addPredicate(true, new TimeAgoFilter(lf, ah.getType(), memberPosition(predicate),
								 ah), includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_NEXT)
			{
				// Next and previous ranges share TimeRangePrevFilter and differ only in sign,
				// positive for next and negative for previous.
				addPredicate(true, new TimeRangePrevFilter(lf, memberPosition(predicate), ah),
							 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_PREV)
			{
				addPredicate(true, new TimeRangePrevFilter(lf, -memberPosition(predicate), ah),
							 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_YAGO)
			{
				// Ignores the predicate's members: it always uses the year type with offset -1.
				addPredicate(true, new TimeAgoFilter(lf, AttributeTypeEnum.TIME_YEAR, -1, ah),
							 includes, excludes, forceAnd);

			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.TOP_COUNT)
			{
				// getCount must be non-null, or unboxing throws NullPointerException.
				addPredicate(true, 
						new TopCountFilter(lf, predicate.getCount().intValue()),
						includes, excludes, forceAnd);
				
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NULL)
			{
				addPredicate(true, 
					new NullFilter(lf, true),
					includes, excludes, forceAnd);
				
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NOT_NULL)
			{
				// NOT_NULL counts as negative, so it goes to excludes like NOT_EQUAL.
				addPredicate(false, 
					new NullFilter(lf, false),
					includes, excludes, forceAnd);
			} else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_BETWEEN ||
					   predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_GREATER_THAN ||
					   predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_GREATER_THAN_EQUAL ||
					   predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_LESS_THAN ||
					   predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_LESS_THAN_EQUAL) {
				
			    // All five numeric operators share one NumericFilter that carries the operator and
			    // both operands.
			    NumericFilter filter = new NumericFilter(lf, predicate.getOperatorEnum(),
			    		predicate.getOp1(), predicate.getOp2());

			    addPredicate(true, filter,
						includes, excludes, forceAnd);
			}
		}
		
		// With not false, includes are ORed and excludes ANDed, then the two parts are ANDed:
		// EQUAL a, EQUAL b and NOT_EQUAL c give (a OR b) AND c-exclusion.
		FilterExpression predicateFilter = combine(includes, excludes, false);
		
		FilterExpression oldPredicateFilter = predicateTrees.get(hierarchy.getName());
		
		if (oldPredicateFilter != null) {
			// A second filter on the same hierarchy narrows the first rather than replacing it.
			predicateFilter = new AndFilter(oldPredicateFilter, predicateFilter);
		}
		
		predicateTrees.put(hierarchy.getName(), predicateFilter);
	}

	
	/**
	 * forceAnd sends every expression to excludes, which combine ANDs when not is false; so EQUAL
	 * a and EQUAL b give a AND b instead of a OR b.
	 */
	private void addPredicate(boolean positive, FilterExpression expression,
			LinkedList<FilterExpression> includes, LinkedList<FilterExpression> excludes,
			boolean forceAnd) {
		
		if (forceAnd) {
			excludes.add(expression);
		} else if (positive) {
			includes.add(expression);
		} else {
			excludes.add(expression);
		}
	}
	
	/**
	 * Folds from the left: [a, b, c] with and gives And(And(a, b), c); one element is returned
	 * unchanged; an empty collection gives null.
	 */
	private FilterExpression chain(Collection<? extends FilterExpression> expressions, boolean and) {
		FilterExpression chain = null;
		for (FilterExpression exp : expressions) {
			if (chain != null) {
				if (and) {
					chain = new AndFilter(chain, exp);
				} else {
					chain = new OrFilter(chain, exp);
				}
			} else {
				chain = exp;
			}
		}
		return chain;
	}
	
	/**
	 * Includes are always ORed. Excludes are ANDed when not is false, or ORed and wrapped in a
	 * NotFilter when not is true. Returns null when both collections are empty.
	 */
	private FilterExpression combine(Collection<FilterExpression> includes,
			Collection<FilterExpression> excludes,
			boolean not) {
		
		FilterExpression includeFilter = chain(includes, false);
		
		FilterExpression excludeFilter = chain(excludes, !not);
		
		if (excludeFilter != null && not) {
			excludeFilter = new NotFilter(excludeFilter);
		}
		
		FilterExpression predicateFilter = null;
		
		if (includeFilter != null && excludeFilter != null) {
			predicateFilter = new AndFilter(includeFilter, excludeFilter);
		} else if (includeFilter != null) {
			predicateFilter = includeFilter; 
		} else if (excludeFilter != null) {
			predicateFilter = excludeFilter;
		}
		
		return predicateFilter;
	}
	
	/**
	 * 
	 * Applies a measure condition filter or top/bottom filter.
	 */
	
	private void applyMeasureFilter(
			ReportDefinition reportDefinition, 
			Filter filter,
			AnalyzerHierarchy hierarchy,
			LevelFilter levelFilter) {
		
		List<Condition> cList = ReportDefinition.getConditions(filter);
		
		if (cList.size() != 0 || filter.getTopBottom() != null) {
			
			// Only one filter per report may carry conditions and only one may carry a top/bottom;
			// a second of either kind throws.
			if (cList.size() != 0 && conditions != null) {
				throw new IllegalStateException("A report may contain only one conditions measure filter.");
			}
			
			if (filter.getTopBottom() != null && topBottom != null) {
				throw new IllegalStateException("A report may contain only one top/bottom measure filter.");
			}
			
			// Recorded before the condition check, so hasFilterHierarchy is true even for a
			// top-only filter that later returns early.
			filterHierarchy = levelFilter.getHierarchy();
			
			filterHierarchyName = hierarchy.getName();
			
			filterLevel = levelFilter;
			
			if (filter.getTopBottom() != null) {
				topBottom = filter.getTopBottom();
			}
		} else {
			return;
		}
		
		// If a filter has a bottom filter but does not set retrieveAll, then
		// we add an 'is not empty' condition for the specified measure.
		
		if (filter.getTopBottom() != null && 
			filter.getTopBottom().getType() == TopBottomEnum.BOTTOM) {
			
			// Unless the report shows empty cells, a bottom filter gets an IS_NOT_EMPTY condition
			// on its own formula when none exists yet. The list is copied first, so the list
			// returned by getConditions is left unchanged.
			if (!reportDefinition.isShowEmpty()) {
				boolean bottomEmptyCheckFound = false;
				for (Condition condition : cList) {
					if (condition.getOperator() == FilterOperatorEnum.IS_NOT_EMPTY &&
						condition.getFormula().equals(filter.getTopBottom().getFormula())) {
						bottomEmptyCheckFound = true;
						break;
					}
				}
				if (!bottomEmptyCheckFound) {
					ArrayList<Condition> cList2 = new ArrayList<Condition>();
					cList2.addAll(cList);
					Condition condition = new Condition();
					condition.setFormula(filter.getTopBottom().getFormula());
					condition.setOperator(FilterOperatorEnum.IS_NOT_EMPTY);
					cList2.add(condition);
					cList = cList2;
				}
			}
		}

		// A top filter with no conditions returns here, with zoneType left null and no axis check.
		if (cList.size() == 0) {
			return;
		}
		
		conditions = cList;

		// Find filter position.
		for (Attribute zoneAttrib : reportDefinition.getColumnAttributeList()) {
            String attribHier = MDXParseUtil.extractHierarchy(zoneAttrib.getFormula(), 
            		reportDefinition.isSelectionFlag());
			if (attribHier.equals(filterHierarchyName)) {
                zoneType = AxisType.COLUMN;
				break;
			}
		}
		
		if (zoneType == null) {
			for (Attribute zoneAttrib : reportDefinition.getRowAttributeList()) {
                String attribHier = MDXParseUtil.extractHierarchy(zoneAttrib.getFormula(), 
                		reportDefinition.isSelectionFlag());
				if (attribHier.equals(filterHierarchyName)) {
					zoneType = AxisType.ROW;
					break;
				}
			}
		}
		
		// The hierarchy appears on neither axis, so the conditions have nowhere to apply.
		if (zoneType == null) {
			throw new IllegalStateException
				("Measure filters can only be defined on row or column zone attributes: "
					+ levelFilter.getKey()); 
		}

		// determines whether an expression measure was present in one of the filters.
		
		if (conditions != null) {
			// Condition formulas are looked up as measure ids; one expression measure is enough to
			// set the flag.
			for (Condition condition : conditions) {
				Measure measure = reportDefinition.getMeasureById(condition.getFormula());
				if (measure != null && measure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION) {
					hasExpressionMeasure = true;
					break;
				}
			}
		}
		
		// The top/bottom may come from an earlier filter, since the field keeps the value.
		if (topBottom != null && !hasExpressionMeasure) {
			Measure measure = reportDefinition.getMeasureById(topBottom.getFormula());
			if (measure != null && measure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION) {
				hasExpressionMeasure = true;
			}
		}
	}
	
	/**
	 * 
	 * Loops through and "combines" the filters that are represented by
	 * included/excluded members.  Uses MemberFilter
	 * classes to encapsulate these filters.
	 */
	private void applySelections(
			ReportContext reportContext,
			List<SelectionItem> selectionItems) {
				
		LinkedList<FilterExpression> includes = new LinkedList<FilterExpression>();
		
		LinkedList<FilterExpression> excludes = new LinkedList<FilterExpression>();

		// SELECT items are skipped; only include and exclude items add to the tree.
		for(SelectionItem selectionItem : selectionItems) {

			if (selectionItem.getOp() == SelectionOpEnum.SELECT) {
				continue;
			}
			
			// For selections, we need to consolidate everything into one hierarchy list.
			Map<String, MemberFilter> memberFilters = new HashMap<String, MemberFilter>();
			
			for (SelectionMember selectMember : (List<SelectionMember>) (List) selectionItem.getSelectionMember())  {
				
				// Attribute help here is keyed by the normalized report name and the selection
				// formula.
				AttributeHelp help = areaManager.getAttributeHelp(
						request.getContent(),
						CubeNameHelper.normalize(reportContext.getReportName()),
						selectMember.getFormula());
				
				AnalyzerHierarchy hier = reportContext.findHierarchy(
						MDXParseUtil.extractHierarchy(selectMember.getFormula(), 
								reportContext.getSpec().isSelectionFlag()), false);
				// Members whose hierarchy or level filter can't be found are skipped without
				// error.
				if (hier == null) {
					continue;
				}
				
				LevelFilter levelFilter = hier.getMember(selectMember.getFormula());
				
				if (levelFilter == null) {
					continue;
				}
				
				MemberFilter memberFilter = memberFilters.get(hier.getName());
				
				// One member filter per hierarchy: a stored filter at depth 3 is kept over a new
				// one at depth 2, but is replaced by a new one at depth 3 or 4.
				if (memberFilter != null) {
					if (levelFilter.getSortDepth() < memberFilter.getContext().getSortDepth()) {
						continue;
					}
				}
				
				Member member = new Member();
				member.setFormula(selectMember.getMember());
				memberFilter = new MemberFilter(levelFilter, true, Arrays.asList(member), help);
				memberFilters.put(hier.getName(), memberFilter);
			}
			
			if (memberFilters.isEmpty()) {
				continue;
			}
			
			// The per-hierarchy filters of one item are ANDed, in the HashMap's iteration order.
			FilterExpression predicateFilter = chain(memberFilters.values(), true);
			
			// Any op other than SELECT and INCLUDE is treated as an exclude.
			if (selectionItem.getOp() == SelectionOpEnum.INCLUDE) {
				includes.add(predicateFilter);
			} else {
				excludes.add(predicateFilter);
			}
		}		
		
		// With not true this yields (inc1 OR inc2) AND NOT(exc1 OR exc2), or null when nothing
		// matched.
		selectionTree = combine(includes, excludes, true);
	}
	
	public FilterExpression getSelectionTree() {
		return selectionTree;
	}

	public Filter getFilter(String key) {
		return filtersByKey.get(key);
	}
	
	public boolean hasFilterHierarchy() {
		
		return filterHierarchyName != null;
	}

	public LevelFilter getFilterLevel() {
		return filterLevel;
	}

	public AnalyzerHierarchy getFilterHierarchy() {
		return filterHierarchy;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public TopBottom getTopBottom() {
		return topBottom;
	}
	
	public boolean isUnfiltered() {
		// Always false here.
		return false;
	}

	public AxisType getZoneType() {
		return zoneType;
	}

	public Map<String, AnalyzerHierarchy> getUnresolvedHierarchies() {
		return unresolvedHierarchies;
	}

	public Map<String, AnalyzerHierarchy> getHierarchies() {
		return hierarchies;
	}

	public boolean hasExpressionMeasure() {
		return hasExpressionMeasure;
	}

	public AnalysisAreaManager getAreaManager() {
		return areaManager;
	}

	private int memberPosition(Predicate predicate) {
		// Needs at least one member with a non-null position, or this throws.
		return predicate.getMember().get(0).getPos().intValue();
	}
}
