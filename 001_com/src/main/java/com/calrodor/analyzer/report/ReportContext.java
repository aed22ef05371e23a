/*
 * Holds the per-request state shared while a report's query is generated: the spec and analysis
 * content, the three query axes and the filter state, plus registries of measures, formula
 * aliases, calculated-member definitions, attribute and order names, and conditions. The
 * constructor derives the total and subtotal flags from the spec and chooses MONDRIAN or GENERIC
 * generation from the content. The axes and queryState are assigned later through setters, and
 * lookups such as findHierarchy, findAttribute, isPushdownAllowed and isNativeSlicerFilter read
 * them directly. Those setters must therefore run first. Ids come from a counter advanced by
 * nextId.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.report.mdx.MDXSolveOrderType;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.impl.HelpGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.olap4j.OlapConnection;

public class ReportContext implements Serializable
{

	private static final long serialVersionUID = 5292751923717187878L;

	public enum GenerationMode
	{
	    GENERIC, // i.e. generic MDX
	    MONDRIAN // i.e. support semantics specific to Mondrian
	}
	
	
	private AnalysisContext content;
	
	private ReportDefinition spec;
	
	private QueryAxis primaryAxis;
	
	private QueryAxis secondaryAxis;
	
	private QueryAxis slicerAxis;
	
	private ReportFilterContext queryState;
	
	private boolean showColumnSubtotals;
	
	private boolean showRowSubtotals;
	
	private boolean showSubtotals;
	
    /**
     * Starts at 0. nextId returns the current value and then advances it, while getCurrentId reads
     * it without advancing.
     */
    private int idCounter = 0;
    
    
	// Map from formulas to their aliases
    private Map<String, String> formulaAliases = new HashMap<String, String>();
    
    /**
     * Definitions for formulas in use
     * Map from formulas to their declarations.
     */
    private Map<String, CalculatedMemberDefinition> solvedFormulas = new HashMap<String, CalculatedMemberDefinition>();

    /**
     * Map from measure Id to formula
     */
    private Map<String, String> measureFormulas = new HashMap<String, String>();
    
    /**
     * Attribute names are appended per axis by addAttributeName, in call order.
     */
    private List<String> rowAttributeNames = new ArrayList<String>();
    
    private List<String> columnAttributeNames = new ArrayList<String>();
    
    private List<String> slicerAttributeNames = new ArrayList<String>();
    
    private List<String> orderNames = new ArrayList<String>();
    
    private Map<String, Measure> measures = new HashMap<String, Measure>();
    
    private Map<String, String> measureNames = new HashMap<String, String>();
    
    private JSONObject json = new JSONObject();
    
    private List<ConditionEntry> conditions = new ArrayList<ConditionEntry>();
    
    private String name;
    
    /**
     * getDisplayHierarchies puts the secondary axis first only when this is ROW.
     */
    private QueryAxis.AxisType axis = QueryAxis.AxisType.COLUMN; //default behavior if nothing set.
    
    //The sorted measure, recorded when a secondary axis is present
    private Measure sortMeasure;
    /*
     * Can we do the total calculation in MDX
     */
    private Boolean pushdownAllowed;
    
    /**
     * Determines if we should try and use Mondrian syntax, or whether it is necessary to use generic MDX
     */
    private GenerationMode mode = GenerationMode.MONDRIAN;
	
	public ReportContext(ReportRequest request, ReportDefinition spec){
		this.content = request.getContent();
		this.spec = spec;
		// Column totals follow the spec's column grand-total flag, and row totals its row
		// grand-total flag.
		this.showColumnSubtotals = spec.isShowColumnGrandTotal();
		this.showRowSubtotals = spec.isShowRowGrandTotal();
		this.showSubtotals = spec.isShowSubTotals();
		// Only HTML output with the JSON report type turns off all three flags. Every other
		// combination keeps the spec's values.
		if (spec.getFormatType() == ReportFormatType.HTML)   {
			if (spec.getReportTypeEnum() == ReportTypeEnum.JSON){
				//no totals for JSON output
				this.showSubtotals = false;
				this.showColumnSubtotals = false;
				this.showRowSubtotals = false;
			}
		}
		// The mode starts as MONDRIAN and becomes GENERIC when the content is not Mondrian.
		if (!content.isMondrian()){
			this.mode = ReportContext.GenerationMode.GENERIC;
		}

	}
	
	public ReportDefinition getSpec()
	{
		return spec;
	}

	public AnalysisContext getContent(){
		return this.content;
	}

    public OlapConnection getConnection(){
    	return this.content.getOlapConnection();
    }

    public String getReportName(){
    	// The report name is the cube name from the spec.
    	return spec.getCube();
    }
	
	public QueryAxis getPrimaryAxis()
	{
		return primaryAxis;
	}

	public void setPrimaryAxis(QueryAxis primaryAxis)
	{
		this.primaryAxis = primaryAxis;
	}

	public QueryAxis getSecondaryAxis()
	{
		return secondaryAxis;
	}

	public void setSecondaryAxis(QueryAxis secondaryAxis)
	{
		this.secondaryAxis = secondaryAxis;
	}

	public QueryAxis getSlicerAxis()
	{
		return slicerAxis;
	}

	public void setSlicerAxis(QueryAxis slicerAxis)
	{
		this.slicerAxis = slicerAxis;
	}

	public ReportFilterContext getQueryState()
	{
		return queryState;
	}

	public void setQueryState(ReportFilterContext queryState)
	{
		this.queryState = queryState;
	}

	public boolean isShowColumnSubtotals()
	{
		return showColumnSubtotals;
	}

	public boolean isShowRowSubtotals()
	{
		return showRowSubtotals;
	}
	

	public boolean isShowSubtotals()
	{
		return showSubtotals;
	}

	public boolean hasQueryCondition(){
		ReportFilterContext state = this.queryState;
		// queryState must have been set; with it null this throws NullPointerException.
		if ( state.hasFilterHierarchy()){
			return true;
		}
		return false;
	}
	
	public int countMembers()
	{
		int memberCount = 0;
		
		// Primary and secondary axes count only their non-measures hierarchies, while the slicer
		// counts all of its hierarchies. For example, a primary axis with Measures and 2
		// dimensions, a secondary with 1 and a slicer with 1 give 2 + 1 + 1 = 4.
		if ( primaryAxis != null){
			memberCount += primaryAxis.countVisibleHierarchies();
		}
		if ( secondaryAxis != null){
			memberCount += secondaryAxis.countVisibleHierarchies();
		}
		if ( slicerAxis != null){
			memberCount += slicerAxis.getHierarchyCount();
		}
		
		return memberCount;
	}
	
	public int countSecondaryAttributes()
	{
		int count = 0;
		// Counts what QueryAxis.getVisibleAttributes returns, which is the hidden level filters of
		// the non-measures hierarchies. An absent secondary axis counts as 0.
		if ( secondaryAxis != null && secondaryAxis.getVisibleAttributes() != null){
			count = secondaryAxis.getVisibleAttributes().size();
		}
		return count;
	}
	
	public int countPrimaryAttributes()
	{
		int count = 0;
		if ( primaryAxis != null && primaryAxis.getVisibleAttributes() != null){
			count = primaryAxis.getVisibleAttributes().size();
		}
		return count;
	}
	
    /**
     * Adds a measure to the query. A Report may not add a measure more than
     * once.
     *
     * @param key
     * @param measure
     */
    public void addMeasure(String key, Measure measure)
    {
        // The sort measure is recorded only when the measure has a sort order and a secondary axis
        // is already set, so setSecondaryAxis must come before addMeasure for this. A later sorted
        // measure replaces an earlier one.
        if( measure.getSortOrderEnum() != SortOrderEnum.NONE && secondaryAxis != null) {
            this.sortMeasure = measure;
        }
        // On a repeated key the first measure stays registered and IllegalStateException is
        // thrown.
        if (measures.containsKey(key))
        {
            throw new IllegalStateException("A measure may not be added more than once to a report.");
        }
        measures.put(key, measure);
    }

    public String getCurrentId()
    {
    	return String.valueOf(idCounter);
    }
    
    
	public String nextId()
	{
		// This is a post-increment: the first call returns "0" and the second "1". After the first
		// call getCurrentId returns "1".
		return String.valueOf(idCounter++);
	}

	public void addAttributeName(String name, QueryAxis.AxisType dimension){
		// Each name is appended to the list for its axis, so each list keeps the order of the
		// calls.
		switch(dimension){
				case ROW:
					rowAttributeNames.add(name);
					break;
				case COLUMN:
					columnAttributeNames.add(name);
					break;
				case SLICER:
					slicerAttributeNames.add(name);
					break;
				default:
					assert(false);
		}
	}
	
	public void addOrderName(String name)
	{
		orderNames.add(name);
	}
	
	public List<String> getOrderNames(){
		return orderNames;
	}
	
	public void addFormulaAlias(String key, String alias){
		// A second alias for the same key replaces the first.
		formulaAliases.put(key, alias);
	}
	
	public Map<String, String> getFormulaAliases(){
		return formulaAliases;
	}
	
	public Map<String, CalculatedMemberDefinition> getSolvedFormulas()
	{
		return solvedFormulas;
	}

	/**
	 * Check if it's been solved before. If not, push this new one in.
	 * @param formula
	 * @param defaultMemberName
	 * @param formatString
	 * @param SolveOrderType
	 */
    public void addSolvedFormula(String formula, String defaultMemberName, String formatString, MDXSolveOrderType.MDXSolveOrderTypeEnum SolveOrderType)
    {
        // The first registration of a formula wins. Later calls with the same formula are ignored,
        // even when the name, format or solve order differ.
        if (solvedFormulas.containsKey(formula))
        {
            return; // already added
        }

        // The solve order is looked up from the order type through MDXSolveOrderType.
        int solveOrder = MDXSolveOrderType.getSolveOrder(SolveOrderType);
        CalculatedMemberDefinition calcMemDef = new CalculatedMemberDefinition(formula, defaultMemberName,
                formatString, solveOrder);
        solvedFormulas.put(formula, calcMemDef);
    }

    /**
     * Adds an entry to local registry.
     *
     * @param formula
     * @param name
     * @param formatString
     * @param SolveOrderType
     * @param offset
     */
    public void addSolvedFormulaWithOffset(String formula, String name, String formatString,
    		MDXSolveOrderType.MDXSolveOrderTypeEnum SolveOrderType, int offset)
    {
        int solveOrder = MDXSolveOrderType.getSolveOrder(SolveOrderType);
        // The offset lowers the solve order. For example, a type order of 10 with offset 3 gives
        // 7. An existing entry for the formula is kept, and the new definition is discarded.
        CalculatedMemberDefinition calcMemDef = new CalculatedMemberDefinition(formula, name, formatString, solveOrder
                - offset);

        if (solvedFormulas.containsKey(formula))
        {
            assert (solvedFormulas.get(formula).equals(calcMemDef));
            return; // already added
        }

        solvedFormulas.put(formula, calcMemDef);
    }
	
	public CalculatedMemberDefinition getSolvedFormula(String name){
		return solvedFormulas.get(name);
	}
	
	
	public List<String> getRowAttributeNames()
	{
		return rowAttributeNames;
	}
	
	public List<String> getSlicerAttributeNames()
	{
		assert (false);
		return slicerAttributeNames;
	}
	
	public List<String> getColumnAttributeNames()
	{
		return columnAttributeNames;
	}

	public Map<String, Measure> getMeasures()
	{
		return measures;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QueryAxis.AxisType getAxis() {
		return axis;
	}

	public void setAxis(QueryAxis.AxisType axis) {
		this.axis = axis;
	}
	
	/**
	 * Referenced measures are measures that are not added (i.e. formulas).
	 * @return
	 */
    public String getMeasureFormula(String name)
    {
    	// An unknown id throws IllegalStateException naming the id. An id mapped to null passes
    	// this check and returns null.
    	if (!measureFormulas.containsKey(name)){
    		throw new IllegalStateException("An MDX generation error occurred while resolving a measure reference " +
    				"with ID: " + name);
    	}
        return measureFormulas.get(name);
    }
    
    public void addMeasureFormula(Measure measure, String formula){
    	// Entries are keyed by measure id, so a second formula for the same id replaces the first.
    	measureFormulas.put(measure.getId(), formula);
    }

	public void addMeasureName(String name, String formula) {
		measureNames.put(name, formula);
	}

	public String getMeasureName(String name) {
		return measureNames.get(name);
	}
	
	public Measure getSortMeasure() {
		return sortMeasure;
	}
	
	public MDXConstants.AggTypeEnum getAggType(String hierarchy)
	{
		// Aggregation types are looked up in the spec by the given string.
		return getSpec().getAggType(hierarchy);
	}
	
	/**
	 * Gets the Aggregate Type for the given formula, resolving measure references
	 * @param formula
	 * @return
	 */
	public MDXConstants.AggTypeEnum getMeasureAggType(String formula){
		// A measure reference is resolved to its stored formula, and that string must also be a
		// key of measures. The matching measure's id is then used for the aggregation lookup. A
		// string missing from measures gives null and throws NullPointerException.
		if (MDXParseUtil.isMeasureRef(formula)){
			String id = this.getMeasures().get(resolveMeasureId(formula)).getId();
			MDXConstants.AggTypeEnum aggType = getAggType(id);
			return aggType;
		}
		return getAggType(formula);
	}
	
	public String resolveMeasureId(String formula){
		// Non-references are returned unchanged. getMeasureFormula already throws for unknown ids,
		// so the null check below catches only an id mapped to null.
		if (MDXParseUtil.isMeasureRef(formula)){
			String str = getMeasureFormula(formula);
			if (str == null) {
		    	throw new IllegalStateException("Unable to resolve measure reference: " + formula);
		    }
		    return str;		
		} 
		return formula;
	}

	/**
	 * Find a hierarchy by uniqueName
	 * @param name
	 * @param searchSlicer
	 * @return
	 */
	public AnalyzerHierarchy findHierarchy(String name, boolean searchSlicer)
	{
		//Try primary
		AnalyzerHierarchy hierarchy = primaryAxis.getHierarchy(name);

		// The search order is primary, then secondary, then slicer (only when searchSlicer is
		// true). The first match wins, so a name present on two axes resolves to the earlier one.
		// The primary axis must be set.
		if (hierarchy != null){
			return hierarchy;
		}

		//Try secondary
		if (secondaryAxis != null){
			// The secondary axis is skipped when absent.
			hierarchy = secondaryAxis.getHierarchy(name);

			if (hierarchy != null){
				return hierarchy;
			}
		}

		//Try slicer
		if ( searchSlicer && slicerAxis != null){
			hierarchy = slicerAxis.getHierarchy(name);

			if (hierarchy != null){
				return hierarchy;
			}
		}
		return null;
	}

	/**
	 * Return field by its formula
	 * @param formula
	 * @return
	 */
	public LevelFilter findAttribute(String formula)
	{

		// The hierarchy key is taken from the formula using the spec's selection flag.
		// AttributeSetBuilder names hierarchies with the same call, so the keys line up.
		String key = MDXParseUtil.extractHierarchy(formula, spec.isSelectionFlag());
		AnalyzerHierarchy hierarchy = primaryAxis.getHierarchy(key);

		if ( hierarchy == null ){
			if (secondaryAxis != null)
			  hierarchy = secondaryAxis.getHierarchy(key);
		}

		if ( hierarchy == null ){
			// Unlike findHierarchy, the slicer is always searched here, so the slicer axis must be
			// set whenever the hierarchy is on neither of the other axes.
			hierarchy = slicerAxis.getHierarchy(key);
		}

		if ( hierarchy != null){
			// Returns the hierarchy's member for the full formula, which may be null. If no axis
			// holds the hierarchy, the result is null.
			return hierarchy.getMember(formula);
		}              
		
		return null;
	}
    /**
     * Determines if the totals can be calculated in MDX. The result is cached.
     * @return pushdown Determines if the total MDXQuery can be calculated in MDX
     */
    public boolean isPushdownAllowed(){
    	
    	// A null means not yet computed. The first call fixes the result for this object's
    	// lifetime, so later changes to queryState, the spec or configuration are not seen.
    	if (pushdownAllowed != null) {
    		return pushdownAllowed;
    	}
        if (queryState.hasFilterHierarchy())
        {
        	pushdownAllowed = false;
            return false;
        }

        // Any hierarchy not counted as unresolved blocks pushdown. For example, 3 hierarchies with
        // 3 unresolved give 0 and the checks continue, while 3 with 2 unresolved give 1 and the
        // result is false.
        if (queryState.getHierarchies().size()-queryState.getUnresolvedHierarchies().size()>0){
        	pushdownAllowed = false;
        	return false;
        }

        // The help generator is fetched once and consulted only for VALUE measures whose formula
        // is not a measure reference.
        HelpGenerator helpGenerator = queryState.getAreaManager().getHelpGenerator(content);
        //Check to make sure all of the measures are of the correct type.
        for (Measure measure : spec.getMeasures())
        {   
        	//Measures may not be of the type "Expression"
        	if (measure.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION){
            	pushdownAllowed = false;
            	return false;
        	}
        	
        	//value types must not have calculated formulas.
        	if (measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE) {
        		// Measure references are not checked here; only direct formulas are looked up in
        		// the cube help.
        		if (!MDXParseUtil.isMeasureRef(measure.getFormula())){
            		if ( helpGenerator.getMeasureHelp(spec.getCube(), measure.getFormula()).isCalculated()){
            			//No calculated members
            			pushdownAllowed = false;
            			return false;
            		}
        		}
        	}
        }        
        //Filters are not supported
        if (queryState.getSelectionTree() != null){
        	pushdownAllowed = false;
        	return false;
        }
       
        //Flag to manually turn this off
        if ( CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.total.pushdown.disabled", false)){
        	// The property report.mdx.total.pushdown.disabled, false by default, turns pushdown
        	// off. Because of the cache it is read only on the first call.
        	pushdownAllowed = false;
        	return false;
        }
      
       
        // Reached only after every check has passed.
        pushdownAllowed = true;
        return true;
    }

    public GenerationMode getMode() {
		return mode;
	}
    
    public JSONObject getJsonObject(){
    	return json;
    }
    
    /**
     * This method returns the list of hierarchies that appear in the headers
     * @return list of display hierarchies
     */
    public List<AnalyzerHierarchy> getDisplayHierarchies() {
    	List<AnalyzerHierarchy> list = new ArrayList<AnalyzerHierarchy>();
    	// For ROW, secondary hierarchies (including any measures hierarchy) come first, then the
    	// primary's non-measures hierarchies. This branch needs a secondary axis. For any other
    	// axis, the primary's non-measures hierarchies come first, followed by the secondary's if
    	// present.
    	if (getAxis() == QueryAxis.AxisType.ROW ) {
    		list.addAll(this.secondaryAxis.getHierarchies());  
    		for ( AnalyzerHierarchy h : this.primaryAxis.getHierarchies() ) {
    			if ( !h.isMeasures() ) {
    				list.add(h);
    			}
    		}
    	} else {
    		for ( AnalyzerHierarchy h : this.primaryAxis.getHierarchies() ) {
    			if ( !h.isMeasures() ) {
    				list.add(h);
    			}
    		}
    		if ( secondaryAxis != null ) {
	    		list.addAll(this.secondaryAxis.getHierarchies());  
    		}
    	}
    	return list;
    }
    
    /**
     * 
     * @return Should the slicer filter be applied natively (i.e. applied to the rows)
     */
    public boolean isNativeSlicerFilter() {
    	// Both configuration properties default to true, and either one set to false turns native
    	// filtering off.
    	if (!CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.slicer.native.filter", true)){
    		return false;
    	}
    	if (!CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.slicer.show.empty", true)){
    		return false;
    	}
    	// A spec that forces native filtering wins before any check of the filter state or axes.
    	if ( this.spec.isForceNativeSlicerFilter() ) {
    		return true;
    	}
    	// Without a filter hierarchy there is nothing to apply natively. The primary axis must
    	// also carry no non-measures hierarchy.
    	if (!this.getQueryState().hasFilterHierarchy()) {
    		return false;
    	}
    	//No visible hierarchy may be on the primary axis
    	if (this.getPrimaryAxis().countVisibleHierarchies() > 0) {
    		return false;
    	}
	    // Takes the last hierarchy added to the secondary axis and its last member. The secondary
	    // axis must be set and non-empty, or the index -1 access throws.
	    List<AnalyzerHierarchy> list = this.getSecondaryAxis().getHierarchies();
	    AnalyzerHierarchy current = list.get(list.size()-1);
    	LevelFilter am = current.getLastMember();
    	String uniqueName = am.getKey();
    	// Native filtering applies only when that member's key equals the filter level's key.
    	if (!uniqueName.equals(this.getQueryState().getFilterLevel().getKey())) {
    		return false;
    	}
    	return true;
    }
    
    public void addCondition(ConditionEntry c){
    	// Conditions are appended in call order, and repeats are kept.
    	this.conditions.add(c);
    }
    
    public List<ConditionEntry> getConditions(){
    	// The live list is returned, so changes made by callers are seen here.
    	return this.conditions;
    }


}
