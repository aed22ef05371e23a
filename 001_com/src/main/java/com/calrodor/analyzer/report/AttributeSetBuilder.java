package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.metadata.Level;

/**
 *
 * A helper class that takes an ordered list of Report Attributes and build a sorted collection
 * of ReportAttribute items, organized by hierarchy.
 *
 *
 */
public class AttributeSetBuilder implements Serializable
{
	private static final long serialVersionUID = 7736629425084795599L;

	/**
     * Logger for this class
     */
    protected final Log log = LogFactory.getLog(getClass());
 
    //Managers
    AnalysisAreaManager analysisAreaManager;
    
    //Current definition of the report
    ReportDefinition reportSpec;
    
    ReportContext context;
    
    /**
     * Constructor.
     *
     * @param reportSpec The current report definition.
     */
    AttributeSetBuilder(AnalysisAreaManager analysisAreaManager, ReportDefinition reportSpec, ReportContext context)
    {
    	this.analysisAreaManager = analysisAreaManager;
        this.reportSpec = reportSpec;
        this.context = context;
    }

    /**
     * On Request, build the attribute set (which includes hierarchies, and their members).
     *
     * @return
     */
    QueryAxis buildAttributeSet(QueryAxis.AxisType axisType, String cubeName, List<Attribute> attributes)
    {
        // Attributes are added in list order. A hierarchy is created on first use and takes its
        // default member name from that first attribute's level.
        QueryAxis attrSet = new QueryAxis(axisType);
	    for (Attribute reportAttribute : attributes)
	    {
	        String formula = reportAttribute.getFormula();	      
	        Level level = analysisAreaManager.getHierarchyLevel(context.getContent(), cubeName, formula);
	        final String hierarchyName = MDXParseUtil.extractHierarchy(formula, reportSpec.isSelectionFlag());
	        
	        AnalyzerHierarchy hierarchy = attrSet.getHierarchy(hierarchyName);
	        if ( hierarchy == null){
		        String defaultName = AnalysisAreaManager.getAllMemberName(level);
		        hierarchy = new AnalyzerHierarchy(attrSet, hierarchyName, defaultName);
		        attrSet.addHierarchy(hierarchy);
	        }

	    	LevelFilter attribute = new LevelFilter(formula, hierarchy, level);
	    	attribute.setHidden(true);
	    	attribute.setSortOrder(reportAttribute.getSortOrderEnum());
	    	boolean value = reportAttribute.isShowSubtotal();
	    	// When subtotals are off for the whole report, every attribute has them disabled
	    	// regardless of its own setting.
	    	if (!this.context.isShowSubtotals()){
	    		//Global override
	    		value = false;
	    	}
	        attribute.setEnabled(value);
	    	hierarchy.addMember(attribute, true);
	    }

	    //Disable the default member of the last hierarchy.
	    List<AnalyzerHierarchy> list = attrSet.getHierarchies();
	    // Only the last hierarchy in addition order has its default member disabled. An empty
	    // attribute list leaves nothing to disable.
	    if (list.size() > 0){
	    	list.get(list.size()-1).getDefaultMember().setEnabled(false);
	    }
	    
        return attrSet;
    }

    QueryAxis buildSlicerSet(Map<String,AnalyzerHierarchy> members )
    {
        QueryAxis attrSet = new QueryAxis(QueryAxis.AxisType.SLICER);
	    for (Map.Entry<String, AnalyzerHierarchy> entry : members.entrySet()){	
	    	AnalyzerHierarchy hierarchy = entry.getValue();
	        // Changes the passed hierarchies in place: each default becomes its last member.
	        // Hierarchy order follows the map's iteration order.
	        hierarchy.setDefaultMember(hierarchy.getLastMember());
	        attrSet.addHierarchy(entry.getValue());
	    }

        return attrSet;
    }

}
