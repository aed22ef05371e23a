/*
 * Builds an in-memory catalogue of help objects from a Mondrian connection, covering every visible
 * cube, and then answers lookups against it. The constructor makes two passes over the cubes. The
 * first pass registers visible measures and visible non-all levels as measure and attribute helps,
 * keyed by cube name and then unique name, and flags parent-child levels. The second pass builds
 * per-hierarchy level lists from the attributes the first pass kept. Each level gets a time type
 * only when a date format is found for it, and hideCube only flags a cube for getVisibleCubeHelps
 * without removing it.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.PresentationFieldHelp;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.util.ReportHelper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.olap.Annotation;
import mondrian.olap.Connection;
import mondrian.olap.Dimension;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.LevelType;
import mondrian.olap.SchemaReader;
import mondrian.rolap.RolapCubeDimension;
import mondrian.rolap.RolapCubeLevel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnalyzerHelpRegistry implements Serializable {
	private static final long serialVersionUID = -369024108612718225L;

	private static Log log = LogFactory.getLog(AnalyzerHelpRegistry.class); 
	
    /**
     * Each of these three maps gets one entry per visible cube, all put under the cube name at the
     * end of the first pass, so a cube present in one map is present in all three.
     */
    private Map<String, CubeHelp> cubeHelps;		// key is cube name
    private Map<String, Map<String, AttributeHelp>> attributeHelps;		// key is cube name, second key is level unique name
    private Map<String, Map<String, MeasureHelp>> measureHelps;			// key is cube name, second key is member unique name
    /**
     * Holds the cube name concatenated directly with the level unique name, with no separator;
     * isParentChildLevel builds the same string for its check.
     */
    private Set<String> parentChildLevelKeys = new HashSet<String>();

    /**
     * Annotation names looked up on levels and measures; the date format annotation is the first
     * source assignAttributeType tries.
     */
    private final static String BUSINESS_GROUP_KEY = "AnalyzerBusinessGroup";
    private final static String DATE_FORMAT_KEY = "AnalyzerDateFormat";
    private final static String HIDE_IN_UI_KEY = "AnalyzerHideInUI";
    /**
     * Any level or measure whose unique name contains this character is skipped with a warning
     * instead of being registered.
     */
    private final static String QUOTE = "\"";
	
	public AnalyzerHelpRegistry(Connection connection) {
		
		cubeHelps = new HashMap<String, CubeHelp>();
		attributeHelps = new HashMap<String, Map<String, AttributeHelp>>();
		measureHelps = new HashMap<String, Map<String, MeasureHelp>>();

		/*
		 * Build in-mem model from mondrian cubes
		 */
		for (mondrian.olap.Cube mondrianCube : connection.getSchemaReader().withLocus().getCubes()) {
			// Invisible cubes get no entry in any map, so every later lookup by their name returns
			// null.
			if (!mondrianCube.isVisible()) {
				continue;
			}

			SchemaReader sr = connection.getSchemaReader().withLocus();

			// Setup cube help object
			CubeHelp cubeHelp = new CubeHelp();
			cubeHelp.setDisplayLabel(mondrianCube.getCaption());
			cubeHelp.setDisplayDesc(mondrianCube.getDescription());
			// The cube name becomes the formula, which is also the key used for all three maps.
			cubeHelp.setFormula(mondrianCube.getName());
			cubeHelp.setHidden(false);

			FieldHelp fh = new FieldHelp();
			cubeHelp.setFieldHelp(fh);

			// These locals shadow the fields of the same names; they collect this cube's entries
			// and are stored under the cube name once its dimensions are processed.
			Map<String, AttributeHelp> attributeHelps = new HashMap<String, AttributeHelp>();
			Map<String, MeasureHelp> measureHelps = new HashMap<String, MeasureHelp>();

			// process all the dimensions
			for (mondrian.olap.Dimension dim : sr.getCubeDimensions(mondrianCube)) {
				if (!dim.isVisible()) {
					continue;
				}
				
				/*
				 * Measures
				 */
				if (dim.isMeasures()) {
					// Measures are read from the first level of the first hierarchy of the
					// measures dimension.
					mondrian.olap.Level measuresLev = dim.getHierarchies()[0].getLevels()[0];
					// Retrieving the measures gives us all the Measures, including the
					// calculated members
					for (mondrian.olap.Member m : connection.getSchemaReader().withLocus().getLevelMembers(measuresLev, true)) {
						if (!m.isVisible()) {
							continue;
						}
						
						// A member can be visible yet carry a VISIBLE property of false; either
						// condition hides it.
						Object vp = m.getPropertyValue(mondrian.olap.Property.VISIBLE.name);
						if (vp != null && ((Boolean)vp).booleanValue() == false) {
							continue;
						}
						// The annotation value is compared case-insensitively, so "TRUE" also
						// hides the member.
						Annotation hideUIAnnotation = (Annotation)m.getAnnotationMap().get(HIDE_IN_UI_KEY);
						if (hideUIAnnotation != null && hideUIAnnotation.getValue().toString().
								equalsIgnoreCase("true")) {
							continue;
						}

						if  (m.getUniqueName().contains(QUOTE)) {
							log.warn(MessageFormat.format(
							"Measure names containing double quotes are not supported in Analyzer: {0}", m.getUniqueName()));
							continue;    								
						}

						MeasureHelp mh = new MeasureHelp();
						mh.setFormula(m.getUniqueName());

						PresentationFieldHelp pfh = new PresentationFieldHelp();
						// Names come from one counter shared by all cubes of this registry, so no
						// two presentation fields share a name.
						pfh.setName(nextId());
						pfh.setDisplayLabel(m.getCaption());
						pfh.setDisplayDescription(m.getDescription());
						String businessGroup = null;
						// The group falls back from the annotation, to the measures dimension
						// caption, to the literal "Measures".
						Annotation annot = (Annotation)m.getAnnotationMap().get(BUSINESS_GROUP_KEY);
						if (annot != null) businessGroup = annot.getValue().toString();
						if (businessGroup == null) businessGroup= dim.getCaption();
						if (businessGroup == null) businessGroup= "Measures";
						pfh.setBusinessGroup(businessGroup);
						pfh.setHidden(false);
						pfh.setIsDefaultFavorite(false);

						pfh.setFormatString(ReportHelper.getMemberFormat(m));
						mh.setPresentationFieldName(pfh.getName());
						mh.setPresentationFieldHelp(pfh);

						// Registered both in the lookup map keyed by unique name and in the cube's
						// ordered measure list.
						measureHelps.put(mh.getFormula(), mh);   

						fh.getMeasureHelp().add(mh);
					}
					// The measures dimension has no attribute levels, so it skips the hierarchy
					// loop below.
					continue;
				}

				// process the visible hierarchies of the dimension
				for (mondrian.olap.Hierarchy mondrianHier : sr.getDimensionHierarchies(dim)) {
					if (!mondrianHier.isVisible()) {
						continue;
					}

					// register each visible non-all level as an attribute
					for (mondrian.olap.Level mondrianLev : sr.getHierarchyLevels(mondrianHier)) {
						if (!mondrianLev.isVisible() || mondrianLev.isAll()) {
							continue;
						}

						Annotation annotation = (Annotation)mondrianLev.getAnnotationMap().get(HIDE_IN_UI_KEY);
						if (annotation != null && annotation.getValue().toString().equalsIgnoreCase("true")) {
							continue;
						}

						if (mondrianLev.getUniqueName().contains(QUOTE)) {
							log.warn(MessageFormat.format(
							"Level names containing double quotes are not supported in Analyzer: {0}", mondrianLev.getUniqueName()));
							continue;    								
						}

						// Only Rolap cube levels can be flagged, and the key matches the
						// concatenation that isParentChildLevel checks.
						if (mondrianLev instanceof RolapCubeLevel && ((RolapCubeLevel)mondrianLev).isParentChild()) {
							parentChildLevelKeys.add(mondrianCube.getName() + mondrianLev.getUniqueName());
						} 

						AttributeHelp ah = new AttributeHelp();
						ah.setFormula(mondrianLev.getUniqueName());

						PresentationFieldHelp pfh = new PresentationFieldHelp();
						pfh.setName(nextId());
						pfh.setDisplayLabel(mondrianLev.getCaption());
						pfh.setDisplayDescription(mondrianLev.getDescription());
						String businessGroup = null;
						// When the level is annotated, the cube dimension name is appended if it
						// differs from the shared dimension's name: annotation "Time" on cube
						// dimension "Ship Date" over dimension "Time" gives "Time (Ship Date)".
						// Without an annotation the hierarchy caption is used and nothing is
						// appended.
						Annotation bgAnnotation = (Annotation)mondrianLev.getAnnotationMap().get(BUSINESS_GROUP_KEY);
						if (bgAnnotation != null) {
							businessGroup = bgAnnotation.getValue().toString();	
							if (dim instanceof RolapCubeDimension) {
								RolapCubeDimension rcd = (RolapCubeDimension)dim;
								if (!rcd.getName().equals(rcd.getDimension().getName())) {
									businessGroup += " (" + rcd.getName() + ")";
								}
							}
						}
						if (businessGroup == null) {
							businessGroup = mondrianHier.getCaption();
						}
						pfh.setBusinessGroup(businessGroup);
						pfh.setHidden(false);
						pfh.setIsDefaultFavorite(false);
						// Every level property except the member name property is copied as a
						// presentation property, in the level's order.
						for (mondrian.olap.Property prop : mondrianLev.getProperties()) {
							if (!prop.getName().equals(mondrian.olap.Property.NAME.name)) {
								com.calrodor.analyzer.schema.Property property = 
									new com.calrodor.analyzer.schema.Property();
								property.setName(prop.getName());
								property.setDescription(prop.getDescription());
								pfh.getProperty().add(property);
							}
						}

						ah.setPresentationFieldName(pfh.getName());
						ah.setPresentationFieldHelp(pfh);

						ah.setHierarchy(mondrianHier.getUniqueName());

						// Must run after the presentation field help is attached, because
						// assignAttributeType also sets the type on it.
						assignAttributeType(ah, mondrianCube, mondrianLev);

						attributeHelps.put(ah.getFormula(), ah);
						fh.getAttributeHelp().add(ah);    						 
					}
				}
			}
			// Add cube help to cubeHelps map
			this.cubeHelps.put(cubeHelp.getFormula(), cubeHelp);
			// Add attributeHelps to attributeHelps map using cube name as key
			this.attributeHelps.put(cubeHelp.getFormula(), attributeHelps);
			// Add measureHelps to measureHelps map using cube name as key
			this.measureHelps.put(cubeHelp.getFormula(), measureHelps);
		}
		
		// The second pass needs the first pass finished, since it reads the cube help and the
		// attribute map back by cube name.
		for (mondrian.olap.Cube mondrianCube : connection.getSchemaReader().withLocus().getCubes()) {
			if (!mondrianCube.isVisible()) {
				continue;
			}
			
			SchemaReader sr = mondrianCube.getSchemaReader(null).withLocus();
			CubeHelp ch = this.cubeHelps.get(mondrianCube.getName());
			Map<String, AttributeHelp> attrs = this.attributeHelps.get(mondrianCube.getName());
			for (Dimension dim : sr.getCubeDimensions(mondrianCube)) {
				if (!dim.isVisible() || dim.isMeasures()) {
					continue;
				}

				for (Hierarchy mondrianHier : sr.getDimensionHierarchies(dim)) {
					if (!mondrianHier.isVisible()) {
						continue;
					}

					com.calrodor.analyzer.schema.HierarchyInfo hi = new 
						com.calrodor.analyzer.schema.HierarchyInfo();
					hi.setFormula(mondrianHier.getUniqueName());
					for (Level level : mondrianHier.getLevels()) {
						if (!level.isVisible() || level.isAll()) {
							continue;
						}

						// Only levels registered in the first pass are listed, so levels hidden by
						// annotation or with quotes in their names drop out; the label comes from
						// the attribute's presentation field.
						if (attrs.get(level.getUniqueName()) != null) {	
							com.calrodor.analyzer.schema.LevelInfo li = new
								com.calrodor.analyzer.schema.LevelInfo();
							li.setFormula(level.getUniqueName());
							li.setDisplay(attrs.get(level.getUniqueName()).
									getPresentationFieldHelp().getDisplayLabel());
							hi.getLevelInfo().add(li);
						} 
					}
					// A hierarchy info is added even when none of its levels qualified, leaving
					// its level list empty.
					ch.getFieldHelp().getHierarchyInfo().add(hi);
				}
			}
		}
	}

	/**
	 * Maps Mondrian time level types to the matching time attribute type, and leaves every other
	 * level type as ATTRIBUTE. A time type is kept only when a date format is found, which is
	 * stored as the current date member; otherwise a warning is logged and the type is reset to
	 * ATTRIBUTE.
	 */
	private void assignAttributeType(AttributeHelp ah, mondrian.olap.Cube mondrianCube, Level level) {

    	/*
    	 * Determine date type from level type
    	 */
    	AttributeTypeEnum type = AttributeTypeEnum.ATTRIBUTE;
    	LevelType levelType = level.getLevelType();
    	switch(levelType) {
    	case TimeYears:
    		type = AttributeTypeEnum.TIME_YEAR;
    		break;
    	case TimeQuarters:
    		type = AttributeTypeEnum.TIME_QUARTER;
    		break;
    	case TimeMonths:
    		type = AttributeTypeEnum.TIME_MONTH;
    		break;
    	case TimeWeeks:
    		type = AttributeTypeEnum.TIME_WEEK;
    		break;
    	case TimeDays:
    		type = AttributeTypeEnum.TIME_DATE;
    		break;
    	}

    	/*
    	 * Determine the format of the current date member for time levels.
    	 * 
    	 * If no format is found, the level is treated as a plain attribute
    	 * and relative date filters are disabled for it.
    	 */
    	String dateFormat = null;
    	if (type != AttributeTypeEnum.ATTRIBUTE) {

    		/*
    		 * 1. Check for annotation
    		 */

    		Annotation annotation = (Annotation)level.getAnnotationMap().get(DATE_FORMAT_KEY);
    		if (annotation != null) {
    			dateFormat = annotation.getValue().toString();
    		}

    		/*
    		 * 2. Check for app context property:
    		 * 
    		 * - first check key schema.dimension.hierarchy.level
    		 * - then check key schema.cube.dimension.hierarchy.level
    		 */
    		if (dateFormat == null) {

    			StringBuffer key = new StringBuffer();

    			// Example: schema "Sales", dimension "Time", hierarchy "Fiscal" and level "Month"
    			// give "Sales.Time.Fiscal.Month"; if no property has that key,
    			// "Sales.Orders.Time.Fiscal.Month" is tried for cube "Orders".
    			key.append(mondrianCube.getSchema().getName()).append(".");
    			key.append(level.getDimension().getName()).append(".");
    			key.append(level.getHierarchy().getName()).append(".");
    			key.append(level.getName());

    			dateFormat = CVBaseAppContext.getInstance().getProperty(key.toString());
    			
    			if (dateFormat == null) {
    				key = new StringBuffer();

	    			key.append(mondrianCube.getSchema().getName()).append(".");
	    			key.append(mondrianCube.getName()).append(".");
	    			key.append(level.getDimension().getName()).append(".");
	    			key.append(level.getHierarchy().getName()).append(".");
	    			key.append(level.getName());

	    			dateFormat = CVBaseAppContext.getInstance().getProperty(key.toString());
    			}
    		}

    		// 3. If no format found, set back to standard attribute

    		if (dateFormat != null) {
    			ah.setCurrentDateMember(dateFormat);
    		} else {
    			log.warn(MessageFormat.format(
    					"Relative date filter on {0} of type {1} disabled because no relative date " +
    					"member format found in analyzer.properties", ah.getFormula(), type.toString()));
    			type = AttributeTypeEnum.ATTRIBUTE;
    		}
    	}

    	// Set on both the attribute and its presentation field so the two agree.
    	ah.setType(type);
    	ah.getPresentationFieldHelp().setType(type);
	}
	
	/*
	 *  Look-up methods
	 */
	
	public CubeHelp getCubeHelp(String uniqueName) {
		// Keyed by cube name, so hidden cubes are still returned; only cubes that were invisible
		// in Mondrian are absent.
		return cubeHelps.get(uniqueName);
	}
	
	public AttributeHelp getAttributeHelp(String cubeUniqueName, String lev1UniqueName) {
		// Returns null both for an unknown cube and for a level not registered under that cube.
		Map<String, AttributeHelp> cubeAttributeHelp = attributeHelps.get(cubeUniqueName);
		return cubeAttributeHelp == null ? null : cubeAttributeHelp.get(lev1UniqueName);
	}
	
	public MeasureHelp getMeasureHelp(String cubeUniqueName, String lev1UniqueName) {
		// Same two-level lookup as for attributes, keyed by measure unique name.
		Map<String, MeasureHelp> cubeMeasureHelp = measureHelps.get(cubeUniqueName);
		return cubeMeasureHelp == null ? null : cubeMeasureHelp.get(lev1UniqueName);
	}
	
	public Set<String> getCubeNames() {
		// This is the map's live key view, and it includes cubes flagged as hidden.
		return cubeHelps.keySet();
	}
	
	/**
	 * Only sets the hidden flag; the cube stays in every map, and an unknown key is ignored.
	 */
	public void hideCube(String cubeKey) {
		log.debug("Removing " + cubeKey);
		CubeHelp cubeHelp = cubeHelps.get(cubeKey);
		if(cubeHelp != null) {
			cubeHelp.setHidden(true);
		}
	}
	
	public Collection<CubeHelp> getVisibleCubeHelps() {
		List<CubeHelp> visibleCubeHelps = new ArrayList<CubeHelp>();
		
		// Builds a new list on each call, in hash map order rather than schema order.
		for(CubeHelp ch : cubeHelps.values()) {
			if(!ch.isHidden()) {
				visibleCubeHelps.add(ch);
			}
		}
		
		return visibleCubeHelps;
	}
	
	
	// counter for presentation field names
	private Integer idCounter = 0;
	
	/**
	 * The counter is incremented before it is converted, so the first name returned is "1", then
	 * "2", and so on.
	 */
	@SuppressWarnings("boxing")
	private String nextId() {
		Integer id = idCounter;
		idCounter++;
		return (idCounter.toString());
	}
	
	/**
	 * Expects the same cube name and level unique name that were used when the flag was recorded.
	 */
	public boolean isParentChildLevel(String cubeUniqueName, String levelUniqueName) {
		return parentChildLevelKeys.contains(cubeUniqueName + levelUniqueName);
	}
}
