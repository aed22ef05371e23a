package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.metadata.Level;

/**
 * This class represents the content of an axis area (defined by {@link AxisType}) in a report layout based on a given
 * {@link ReportDefinition} and starting {@link AnalysisContext} for a given
 * {@link com.calrodor.analyzer.service.impl.AnalysisAreaManager}.
 * <p/>
 * Contains a list of Group objects representing the hierarchies in a flat list, and their sub-level lists of dimension
 * levels.
 */
public class ReportAxisLayout implements Serializable {

  private static final long serialVersionUID = 2186968055633071396L;
  
  private ReportDefinition reportConfig;
  private AnalysisAreaManager areaManager;
  private AnalysisContext contentSource;
  private AxisType axis;
  /**
   * Groups are kept in first-seen order, and groupIndexes holds each group's position in this
   * list. Leaves follow attribute order across all groups. A duplicate level name replaces the
   * earlier entry in leavesByKey.
   */
  private List<ReportHierarchy> groups = new ArrayList<ReportHierarchy>();
  private Map<String, Integer> groupIndexes = new HashMap<String, Integer>();
  private Map<String, ReportHierarchy> groupsByName = new HashMap<String, ReportHierarchy>();
  private Map<String, ReportLevel> leavesByKey = new HashMap<String, ReportLevel>();
  private List<ReportLevel> leaves = new ArrayList<ReportLevel>();
  
  /**
   * {@link Enum} to represents the two axes.
   */
  public enum AxisType {
    /**
     * Identifies the row axis
     */
    ROW,

    /**
     * Identifies the column axis
     */
    COLUMN
  }

  /**
   * Creates an instance of this class based on the given report definition and source report content. The
   * layout will be of the given axis type and use the given area manager for resolving the hierarchies.
   * @param axis axis area type
   * @param reportConfig report definition
   * @param areaManager analysis service
   * @param content source report content
   */
  public ReportAxisLayout( AxisType axis, ReportDefinition reportConfig, AnalysisAreaManager areaManager,
      AnalysisContext content ) {
    this.reportConfig = reportConfig;
    this.areaManager = areaManager;
    this.axis = axis;
    this.contentSource = content;
    buildGroups();
  }

  /**
   * Returns the live internal list, unlike getGroups.
   */
  public List<ReportLevel> getLeaves() {
    return leaves;
  }

  public List<ReportHierarchy> getGroups() {
    return Collections.unmodifiableList( groups );
  }

  /**
   * Collects every level of the non-measures groups, in group order, whatever each level's visible
   * flag is.
   */
  public List<ReportLevel> getVisibleLeaves() {
    List<ReportLevel> leaves = new ArrayList<ReportLevel>();
    for ( ReportHierarchy group : groups ) {
      // exclude measures group
      if ( group.isMeasures() ) {
        continue;
      }

      // add levels in each group
      for ( ReportLevel grouped : group.getLevels() ) {
        leaves.add( grouped );
      }
    }

    return leaves;
  }

  /**
   * True exactly when a measures group is present.
   */
  public boolean hasCollapsedGroup() {
    boolean has = false;
    for ( ReportHierarchy group : groups ) {
      if ( group.isMeasures() ) {
        has = true;
        break;
      }
    }

    return has;
  }

  public Integer getGroupIndex( String hierarchyName ) {
    return groupIndexes.get( hierarchyName );
  }

  public ReportLevel getLeafByKey( String leafKey ) {
    return leavesByKey.get( leafKey );
  }
  
  private void buildGroups() {
    // collect lists of levels per group
    List<Attribute> levelList = null;
    if ( axis == AxisType.ROW ) {
      levelList = reportConfig.getRowAttributeList();
    } else {
      levelList = reportConfig.getColumnAttributeList();
    }

    // collect levels into groups
    for ( Attribute level : levelList ) {
      addAttribute( level.getFormula(), level.getSortOrderEnum(), isSubtotalShown( level ) );
    }

    // check to see if we need to add measures on column axis
    if ( axis == AxisType.COLUMN ) {
      // Measures are always added last on the column axis. If the measures hierarchy already
      // appeared among the attributes, this level joins that group.
      Level l = areaManager.getHierarchyLevel( contentSource, reportConfig.getCube(), "[Measures].[MeasuresLevel]" );        
      addAttribute( l.getUniqueName(), SortOrderEnum.ASC, false );
    }

    // the last level of the last group is never visible
    if ( groups.size() > 0 ) {
      // This must run after all levels are added, since it overrides the subtotal visibility that
      // addAttribute set.
      groups.get( groups.size() - 1 ).getLastLevel().setVisible( false );
    }
  }

  public AxisType getAxisType() {
    return axis;
  }
  
  private void addAttribute( String level, SortOrderEnum sortOrder, boolean isShowSubtotal ) {
    // Levels of the same hierarchy join one group even when they are not adjacent in the attribute
    // list.
    String hierarchyName = MDXParseUtil.extractHierarchy( level, reportConfig.isSelectionFlag() );
    
    // lookup existing group
    ReportHierarchy group = groupsByName.get( hierarchyName );

    // if not found, create new group
    if ( group == null ) {
      group = new ReportHierarchy( hierarchyName );
      groupIndexes.put( hierarchyName, groups.size() );
      groups.add( group );
      groupsByName.put( hierarchyName, group );
    }

    ReportLevel reportLevel = new ReportLevel( level, group, resolveLevel( level ) );
    reportLevel.setSortOrder( sortOrder );
    
    // register the level
    leaves.add( reportLevel );
    leavesByKey.put( reportLevel.getName(), reportLevel );

    // add the level to its group
    group.addLevel( reportLevel );
    
    // apply the subtotal setting
    reportLevel.setVisible( isShowSubtotal );
  }

  private Level resolveLevel( String level ) {
    return areaManager.getHierarchyLevel( contentSource, reportConfig.getCube(), level );
  }

  /**
   * Subtotals are forced off when totals are disabled, and for HTML-format JSON reports.
   */
  private boolean isSubtotalShown( Attribute attribute ) {
    boolean isShow = attribute.isShowSubtotal();
    
    if ( !reportConfig.isShowSubTotals() ) {
      isShow = false;

    } else if ( reportConfig.getFormatType() == ReportFormatType.HTML
        && reportConfig.getReportTypeEnum() == ReportTypeEnum.JSON ) {
      isShow = false;
    }
    
    return isShow;
  }
}
