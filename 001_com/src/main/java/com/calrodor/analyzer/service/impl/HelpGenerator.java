package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.mdx.CustomMemberProperty;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AggregationTypeEnum;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.BusinessGroupInfo;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.CustomAction;
import com.calrodor.analyzer.schema.DbColumn;
import com.calrodor.analyzer.schema.DbTable;
import com.calrodor.analyzer.schema.DbTableType;
import com.calrodor.analyzer.schema.DurationEnum;
import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.FieldListViewEnum;
import com.calrodor.analyzer.schema.HierarchyInfo;
import com.calrodor.analyzer.schema.LevelInfo;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.ModelInfo;
import com.calrodor.analyzer.schema.PresentationFieldHelp;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.util.TriFunction;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import mondrian.columns.ColumnMetadata;
import mondrian.rolap.RolapAggregator;
import mondrian.rolap.RolapBaseCubeMeasure;
import mondrian.rolap.RolapCube;
import mondrian.rolap.RolapCubeLevel;
import mondrian.spi.Dialect;
import mondrian.xmla.XmlaHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.OlapWrapper;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Property;
import org.olap4j.metadata.Schema;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.olap.PlatformXmlaExtra;

/**
 * A class used to generate the help for a report, from a connection
 */
public class HelpGenerator implements Serializable {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -369024108612718225L;

  private static Log log = LogFactory.getLog(HelpGenerator.class);

  private Map<String, CubeHelp> cubeHelps;
  private Map<String, Map<String, AttributeHelp>> attributeHelps;
  private Map<String, Map<String, MeasureHelp>> measureHelps;
  /**
   * Holds cube name joined to level unique name, as built during population.
   */
  private Set<String> parentChildLevelKeys = new HashSet<String>();
  private Set<String> drillLinkDisabledCubes = new HashSet<String>();
  /**
   * Null until population examines a level, then fixed for every cube.
   */
  private Boolean threePartNames = null;
  private Boolean dbColumnsAllowed = null;

  Map<String, HashMap<String, Dialect.Datatype>> datatypeCache = new HashMap<String, HashMap<String, Dialect.Datatype>>();

  // Constants for annotations to define report attributes
  private static final String BUSINESS_GROUP_KEY             = "AnalyzerBusinessGroup";
  private static final String BUSINESS_GROUP_DESCRIPTION_KEY = "AnalyzerBusinessGroupDescription";
  private static final String DATE_FORMAT_KEY                = "AnalyzerDateFormat";
  private static final String FISCAL_DATE_FORMAT_KEY         = "AnalyzerFiscalDateFormat";
  private static final String DATE_FILTER_START_KEY          = "AnalyzerDateFilterStart";
  private static final String DATE_FILTER_END_KEY            = "AnalyzerDateFilterEnd";
  private static final String DATE_FILTER_DEFAULT_START_KEY  = "AnalyzerDateFilterDefaultStart";
  private static final String DATE_FILTER_DEFAULT_END_KEY    = "AnalyzerDateFilterDefaultEnd";
  private static final String HIDE_IN_UI_KEY                 = "AnalyzerHideInUI";
  private static final String DISABLE_DRILL_LINKS_KEY        = "AnalyzerDisableDrillLinks";
  private static final String FIELD_LIST_VIEW_KEY            = "AnalyzerFieldListView";
  private static final String SHOW_FORMATTED_VALUE_KEY       = "AnalyzerShowFormattedValue";
  private static final String CUSTOM_ACTION_KEY              = "AnalyzerCustomAction";

  /**
   * QUOTE constant
   */
  private static final String QUOTE = "\"";

  /**
   * BACKSLASH constant
   */
  private static final String BACKSLASH = "\\";

  /**
   * Reference to the Analyzer localization service singleton
   */
  protected static LocalizationService localizationService;

  //
  // Abstracted functional points to isolate us from the
  // Mondrian class structure.
  //
  static Function<RolapCubeLevel, String> levelColumnNameFn = ColumnMetadata::getLevelColumn;
  static Function<RolapCubeLevel, String> levelSchemaNameFn = ColumnMetadata::getLevelSchema;
  static Function<RolapCubeLevel, String> levelTableNameFn = ColumnMetadata::getLevelTable;
  static Function<RolapCubeLevel, String> levelFactTableNameFn = ColumnMetadata::getLevelFactTable;
  static TriFunction<RolapCube, String, String, Map<String, Dialect.Datatype>> datatypeLookupFn = ColumnMetadata::readColumnTypes;
  static Function<RolapBaseCubeMeasure, String> measureColumnNameFn = ColumnMetadata::getMeasureColumn;
  static Function<RolapBaseCubeMeasure, String> measureSchemaNameFn = ColumnMetadata::getMeasureSchema;
  static Function<RolapBaseCubeMeasure, String> measureTableNameFn = ColumnMetadata::getMeasureTable;

  /**
   * Create a new HelpGenerator from an olap connection
   *
   * @param connection olap connection; must NOT be <tt>null</tt>
   */
  public HelpGenerator( final OlapConnection connection ) throws OlapException {
    cubeHelps = new HashMap<>();
    attributeHelps = new HashMap<>();
    measureHelps = new HashMap<>();
    populateHelp( connection );
    // The datatype cache is only filled by column lookups made during populateHelp. Dropping it
    // afterwards keeps the serialized generator small. The create*Column methods read the cache
    // without a null check.
    datatypeCache = null; // Keeping this small
  }

  /**
   * Read a cube/dimension/etc from a connection
   *
   * @param connection olap connection; must NOT be <tt>null</tt>
   */
  void populateHelp( OlapConnection connection ) throws OlapException {

    // The service is static and is reassigned on every population, so all instances share the most
    // recent one.
    localizationService = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager().getLocalizationService();
    XmlaHandler.XmlaExtra extra = null;
    try {
      // When unwrapping fails, extra stays null. Then every annotation reads as null, parent-child
      // detection is off, level properties come from olap4j, no model info is added and no level
      // data type is known.
      extra = PlatformXmlaExtra.unwrapXmlaExtra(connection);
    } catch ( SQLException e ) {
      log.warn( localizationService.getString( "HelpGeneratorExtendedMetadataNotSupported", connection.getCatalog() ) );
    }

    Schema schema = connection.getOlapSchema();
    NamedList<Cube> cubes = schema.getCubes();
    for ( Iterator<Cube> cubesIter = cubes.iterator(); cubesIter.hasNext(); ) {
      Cube cube = cubesIter.next();

      // Bail now if the cube isn't visible
      if ( !cube.isVisible() ) {
        continue;
      }

      // Check for cube drill link annotation
      String drillLinkDisabled = getAnnotation( extra, cube, DISABLE_DRILL_LINKS_KEY );
      if ( drillLinkDisabled != null && drillLinkDisabled.equalsIgnoreCase( "true" ) ) {
        drillLinkDisabledCubes.add( cube.getName() );
      }

      CubeHelp cubeHelp = new CubeHelp();
      cubeHelp.setDisplayLabel( cube.getCaption() );
      cubeHelp.setDisplayDesc( cube.getDescription() );
      cubeHelp.setFormula( cube.getName() );
      cubeHelp.setHidden( false );
      FieldHelp fieldHelp = new FieldHelp();
      cubeHelp.setFieldHelp( fieldHelp );
      String fieldListView = getAnnotation(extra, cube, FIELD_LIST_VIEW_KEY);
      if (fieldListView == null) {
        // The configured or default view name is upper-cased before valueOf. A name with no
        // matching FieldListViewEnum constant throws IllegalArgumentException and aborts
        // construction.
        fieldListView = CVBaseAppContext.getInstance().getProperty("report.field.list.view", "cmdViewCategory");
      }
      cubeHelp.setFieldListView(FieldListViewEnum.valueOf(fieldListView.toUpperCase()));

      Map<String, String> businessGroupDescs = new HashMap<String, String>();
      Map<String, List<AttributeHelp>> displayLevels = new HashMap<String, List<AttributeHelp>>();

      Map<String, AttributeHelp> levelHelpMap = new HashMap<String, AttributeHelp>();
      Map<String, MeasureHelp> measureHelpMap = new HashMap<String, MeasureHelp>();

      cubeHelps.put( cubeHelp.getFormula(), cubeHelp );
      attributeHelps.put( cubeHelp.getFormula(), levelHelpMap );
      measureHelps.put( cubeHelp.getFormula(), measureHelpMap );

      for ( Iterator<Dimension> dimIter = cube.getDimensions().iterator(); dimIter.hasNext(); ) {
        Dimension dimension = dimIter.next();

        // Bail now if the dimension isn't visible
        if ( !dimension.isVisible() ) {
          continue;
        }

        if ( dimension.getDimensionType() == Dimension.Type.MEASURE ) {

          // Measure methods
          List<Member> measures = dimension.getHierarchies().get( 0 ).getLevels().get( 0 ).getMembers();
          for ( Member member : measures ) {
            boolean visible = member.isVisible();

            // "Internal Use" drops a measure only when the member is also invisible. An invisible
            // measure without the annotation is kept and marked hidden.
            String oldAnnInternal = getAnnotation( extra, member, "Internal Use" );

            if ( !visible && StringUtils.isNotEmpty( oldAnnInternal ) ) {
              continue;
            }

            // The $visible property can hide a member that isVisible reported as visible, but it
            // cannot make a hidden one visible.
            Object visibleObj = member.getPropertyValue( Property.StandardMemberProperty.$visible );
            if ( visibleObj != null && !(Boolean) visibleObj ) {
              visible = false;
            }

            String oldAnnHideInUI = getAnnotation( extra, member, HIDE_IN_UI_KEY );

            // HideInUI removes the measure entirely, unlike invisibility, which only marks it
            // hidden.
            if ( oldAnnHideInUI != null && oldAnnHideInUI.equalsIgnoreCase( "true" ) ) {
              continue;
            }

            // if the uniquename has a quote, we're going to throw a warning and reject
            if ( member.getUniqueName().contains( QUOTE ) ) {
              log.warn( localizationService.getString( "HelpGeneratorMeasureInvalidCharDoubleQuote", member.getUniqueName() ) );
              continue;
            }

            // if the uniquename has a backslash, we're going to throw a warning and reject
            if ( member.getUniqueName().contains( BACKSLASH ) ) {
              log.warn( localizationService.getString( "HelpGeneratorMeasureInvalidCharBackslash", member.getUniqueName() ) );
              continue;
            }

            MeasureHelp measureHelp = new MeasureHelp();
            measureHelp.setFormula( member.getUniqueName() );
            measureHelp.setMeasureName( member.getName() );
            measureHelp.setCalculated(member.isCalculated());

            final String color = ReportUtil.getFormattedProperty(member, CustomMemberProperty.CHART_SERIES_COLOR);
            if (color != null && color.isEmpty() == false) {
              // Quotes are stripped from the color value, so a quoted value is stored without
              // them.
              measureHelp.setColor(color.replace(QUOTE, ""));
            }

            String oldAnnShowFormatted = getAnnotation( extra, member, SHOW_FORMATTED_VALUE_KEY );
            if ( oldAnnShowFormatted != null && oldAnnShowFormatted.equalsIgnoreCase( "true" ) ) {
              measureHelp.setShowFormattedValue( true );
            }

            PresentationFieldHelp presentationFieldHelp = new PresentationFieldHelp();
            presentationFieldHelp.setName( nextPresentationFieldName() );
            presentationFieldHelp.setDisplayLabel( member.getCaption() );
            presentationFieldHelp.setDisplayDescription( member.getDescription() );

            // Fill in datasource fields, if allowed (restricted by admin security)

            if ( canManageDatasources() && !member.isCalculated() ) {
              presentationFieldHelp.setDbColumn( createMeasureColumn( member ) );
            }

            // Fill in metadata from the annotations
            addModelInfo(extra, member, presentationFieldHelp);

            // Set aggregation type here
            // Count distinct measures are detected through the Rolap aggregator
            try {
              // This unwrap is the only route to COUNT_DISTINCT. applyAggregator maps the olap4j
              // DISTINCT_COUNT to NONE. A calculated member or any other wrapper fails the unwrap
              // and falls through to the olap4j aggregator.
              final RolapBaseCubeMeasure rbcm =
                ((OlapWrapper) member).unwrap(RolapBaseCubeMeasure.class);
              if (rbcm.getAggregator() == RolapAggregator.DistinctCount) {
                presentationFieldHelp.setAggregationType(AggregationTypeEnum.COUNT_DISTINCT);
              }
            } catch (SQLException | ClassCastException ex) {
              // Not a base cube measure; fall back to the olap4j aggregator below
            }
            // Only COUNT_DISTINCT can have been set above, so every other measure takes its type
            // from the olap4j aggregator.
            if (presentationFieldHelp.getAggregationType() == null) {
              applyAggregator( presentationFieldHelp, ( (Measure) member ).getAggregator() );
            }

            String businessGroup = null;
            String businessGroupDesc = null;
            // Fallback order is the BusinessGroup annotation, then the dimension caption, then
            // "Measures". The description annotation is read only when the group annotation
            // exists. Otherwise the dimension description goes with the dimension caption.
            businessGroup = getAnnotation( extra, member, BUSINESS_GROUP_KEY );
            if ( businessGroup != null ) {
              businessGroupDesc = getAnnotation( extra, member, BUSINESS_GROUP_DESCRIPTION_KEY );
            }
            if ( businessGroup == null ) {
              businessGroup = dimension.getCaption();
              businessGroupDesc = dimension.getDescription();
            }
            if ( businessGroup == null ) {
              businessGroup = "Measures";
            }

            presentationFieldHelp.setBusinessGroup( businessGroup );
            presentationFieldHelp.setHidden( !visible );
            presentationFieldHelp.setIsDefaultFavorite( false );

            presentationFieldHelp.setFormatString(ReportUtil.getMemberFormat(member) );
            addCustomActions( extra, member, presentationFieldHelp );

            measureHelp.setPresentationFieldName( presentationFieldHelp.getName() );
            measureHelp.setPresentationFieldHelp( presentationFieldHelp );
            measureHelpMap.put( measureHelp.getFormula(), measureHelp );
            fieldHelp.getMeasureHelp().add( measureHelp );
            // Descriptions are stored per group name, so a later member with the same group
            // overwrites an earlier description.
            if ( businessGroupDesc != null ) {
              businessGroupDescs.put( businessGroup, businessGroupDesc );
            }
          }
        } else {
          for ( Iterator<Hierarchy> hierarchyIter = dimension.getHierarchies().iterator(); hierarchyIter.hasNext(); ) {
            Hierarchy hierarchy = hierarchyIter.next();

            // Bail now if the hierarchy isn't visible
            if ( !hierarchy.isVisible() ) {
              continue;
            }

            // Check for single-level hierarchy
            NamedList<Level> levels = hierarchy.getLevels();
            // The olap4j level list includes the All level when the hierarchy has one. With an All
            // level and one real level the size is 2, which equals excl, so the hierarchy counts
            // as single-level. Without an All level, a size of 1 means single-level.
            int excl = hierarchy.hasAll() ? 2 : 1;
            final boolean singleLevelHierarchy = ( levels.size() == excl );
            for ( Iterator<Level> levelIter = levels.iterator(); levelIter.hasNext(); ) {
              Level level = levelIter.next();

              boolean visible = level.isVisible();
              // Visibility is read first, but All levels are always skipped regardless of it.
              if ( level.getLevelType() == Level.Type.ALL ) {
                continue;
              }

              String internalUse = getAnnotation( extra, level, "Internal Use" );
              if ( !visible && StringUtils.isNotEmpty( internalUse ) ) {
                continue;
              }

              String oldAnnHideInUI = getAnnotation( extra, level, HIDE_IN_UI_KEY );
              if ( oldAnnHideInUI != null && oldAnnHideInUI.equalsIgnoreCase( "true" ) ) {
                continue;
              }

              // Set once, from the first non-All level that gets past the Internal Use and
              // HideInUI checks, and then applied to every cube. It is set before the quote check,
              // so a level that is rejected below can still decide it.
              if ( threePartNames == null ) {
                if ( MDXParseUtil.isThreePartToken( level.getUniqueName() ) ) {
                  threePartNames = true;
                } else {
                  threePartNames = false;
                }
              }
              // if the uniquename has a quote, we're going to throw a warning and reject
              if ( level.getUniqueName().contains( QUOTE ) ) {
                log.warn( localizationService.getString( "HelpGeneratorLevelInvalidCharDoubleQuote", level.getUniqueName() ) );
                continue;
              }

              // The key is the cube name joined directly to the level unique name. "Sales" and
              // "[Employees].[Employee]" give "Sales[Employees].[Employee]", which
              // isParentChildLevel rebuilds the same way.
              if ( extra != null && extra.isHierarchyParentChild( hierarchy ) ) {
                parentChildLevelKeys.add( cube.getName() + level.getUniqueName() );
              }

              AttributeHelp levelHelp = new AttributeHelp();
              levelHelp.setFormula( level.getUniqueName() );
              PresentationFieldHelp presentationFieldHelp = new PresentationFieldHelp();
              presentationFieldHelp.setName( nextPresentationFieldName() );
              presentationFieldHelp.setDisplayLabel( level.getCaption() );
              presentationFieldHelp.setDisplayDescription( level.getDescription() );

              String memberFormatString = getAnnotation(extra, level, "InlineMemberFormatString");
              if (StringUtils.isNotEmpty(memberFormatString)) {
                presentationFieldHelp.setFormatString(memberFormatString);
              }

              // Fill in datasource fields, if allowed
              if ( canManageDatasources() ) {
                presentationFieldHelp.setDbColumn( createLevelColumn( level ) );
              }

              // Fill in metadata from the annotations
              addModelInfo( extra, level, presentationFieldHelp );

              String businessGroup = null;
              String businessGroupDesc = null;
              businessGroup = getAnnotation( extra, level, BUSINESS_GROUP_KEY );
              if ( businessGroup != null ) {
                businessGroupDesc = getAnnotation( extra, level, BUSINESS_GROUP_DESCRIPTION_KEY );
              }
              if ( businessGroup == null ) {
                // Unboxing is safe here because the block at the top of this iteration always
                // assigns threePartNames before this point.
                if ( threePartNames ) {
                  // First level has same name as hierarchy, use dimension caption and hierarchy
                  if ( level.getCaption().equals( hierarchy.getCaption() ) ) {
                    businessGroup = dimension.getCaption();
                  } else {
                    businessGroup = hierarchy.getCaption();
                  }
                } else {
                  businessGroup = hierarchy.getCaption();
                }
                // A hierarchy description is preferred over the dimension description. When the
                // group comes from an annotation and the description annotation is missing, no
                // description is recorded.
                businessGroupDesc = hierarchy.getDescription();
                if ( businessGroupDesc == null ) {
                  businessGroupDesc = dimension.getDescription();
                }
              }
              presentationFieldHelp.setBusinessGroup( businessGroup );

              presentationFieldHelp.setHidden( !visible );

              String dataType = null;

              // Get the level properties, excluding standard member properties
              List<Property> properties = null;
              // Both property sources are filtered the same way. Standard member properties,
              // invisible properties and the chart series color property never become help
              // properties.
              if ( extra != null ) {
                properties = extra.getLevelProperties( level );
              } else {
                properties = level.getProperties();
              }

              for ( Iterator<Property> propIter = properties.iterator(); propIter.hasNext(); ) {
                Property prop = propIter.next();
                if ( !( prop instanceof Property.StandardMemberProperty ) && prop.isVisible() ) {
                  if ( !prop.getName().equals( CustomMemberProperty.CHART_SERIES_COLOR.getName() ) ) {
                    com.calrodor.analyzer.schema.Property propertyHelp = new com.calrodor.analyzer.schema.Property();
                    propertyHelp.setName( prop.getName() );
                    propertyHelp.setDescription( prop.getDescription() );
                    presentationFieldHelp.getProperty().add( propertyHelp );
                  }
                }
              }

              addCustomActions( extra, level, presentationFieldHelp );

              levelHelp.setPresentationFieldName( presentationFieldHelp.getName() );
              levelHelp.setPresentationFieldHelp( presentationFieldHelp );
              levelHelp.setHierarchy( hierarchy.getUniqueName() );
              levelHelp.setDimension( dimension.getUniqueName() );
              levelHelp.setLevel( level.getName() );

              // RequiredParents is read only when a Geo.Role is present.
              String geoRole = getAnnotation( extra, level, "Geo.Role" );
              if ( geoRole != null ) {
                levelHelp.setGeoRole( geoRole );
                String geoRequiredParents = getAnnotation( extra, level, "Geo.RequiredParents" );
                if ( geoRequiredParents != null ) {
                  levelHelp.setGeoRequiredParents( geoRequiredParents );
                }
              }

              applyAttributeType( levelHelp, cube, level, singleLevelHierarchy, extra );
              levelHelpMap.put( levelHelp.getFormula(), levelHelp );
              fieldHelp.getAttributeHelp().add( levelHelp );
              if ( businessGroupDesc != null ) {
                businessGroupDescs.put( businessGroup, businessGroupDesc );
              }

              // Check for duplicate display labels
              // These are determined from both the display label AND businessgroup
              String mapKey = presentationFieldHelp.getDisplayLabel() + presentationFieldHelp.getBusinessGroup();
              List<AttributeHelp> duplicates = displayLevels.get( mapKey );
              if ( duplicates == null ) {
                duplicates = new ArrayList<AttributeHelp>();
                displayLevels.put( mapKey, duplicates );
              }
              duplicates.add( levelHelp );
            }
          }
        }
      }
      // Process the dupes
      Collection<List<AttributeHelp>> dups = displayLevels.values();
      for ( List<AttributeHelp> duplicates : dups ) {
        // Were there dups?
        if ( duplicates.size() == 1 ) {
          continue;
        }
          // Qualify the business group of each duplicate with its dimension name.
          for ( AttributeHelp attributeHelp : duplicates ) {
            // The dimension name is the first token of the level formula with its brackets
            // removed. Two "Region" levels in group "Geography" from [Store] and [Customer] become
            // "Geography (Store)" and "Geography (Customer)". A group description is also recorded
            // under the qualified group name.
            String dimName = MDXParseUtil.stripBrackets(MDXParseUtil.getTokenAtIndex(attributeHelp.getFormula(), 0));
            StringBuilder bizGroupNew = new StringBuilder();
            bizGroupNew.append(attributeHelp.getPresentationFieldHelp().getBusinessGroup());
            bizGroupNew.append(" (").append(dimName).append(")");
            String groupDesc = businessGroupDescs.get( attributeHelp.getPresentationFieldHelp().getBusinessGroup() );
            attributeHelp.getPresentationFieldHelp().setBusinessGroup( bizGroupNew.toString() );
            if ( groupDesc != null ) {
              businessGroupDescs.put( bizGroupNew.toString(), groupDesc );
            }
          }
        }

      Set<String> keys = businessGroupDescs.keySet();
      for ( String key : keys ) {
        BusinessGroupInfo info = new BusinessGroupInfo();
        info.setBusinessGroup( key );
        info.setDescription( businessGroupDescs.get( key ) );
        fieldHelp.getBusinessGroupInfo().add( info );
      }
    }

    // Build out the info on hierarchies and levels
    for ( Iterator<Cube> cubesIter = cubes.iterator(); cubesIter.hasNext(); ) {
      Cube cube = cubesIter.next();

      // Bail now if the cube isn't visible
      if ( !cube.isVisible() ) {
        continue;
      }

      CubeHelp cubeHelp = cubeHelps.get( cube.getName() );
      Map<String, AttributeHelp> levelHelpMap = attributeHelps.get( cube.getName() );

      for ( Iterator<Dimension> dimIter = cube.getDimensions().iterator(); dimIter.hasNext(); ) {
        Dimension dimension = dimIter.next();

        if ( dimension.getDimensionType() == Dimension.Type.MEASURE ) {
          // Don't care about measures right now

        } else {
          for ( Iterator<Hierarchy> hierarchyIter = dimension.getHierarchies().iterator(); hierarchyIter.hasNext(); ) {
            Hierarchy hierarchy = hierarchyIter.next();

            // Hierarchy is the base level
            HierarchyInfo hierarchyInfo = new HierarchyInfo();
            hierarchyInfo.setFormula( hierarchy.getUniqueName() );

            for ( Iterator<Level> levelIter = hierarchy.getLevels().iterator(); levelIter.hasNext(); ) {
              Level level = levelIter.next();
              // A level counts only if the first pass kept it. Levels dropped for HideInUI,
              // Internal Use or a quote in their name get no LevelInfo.
              if ( level.getLevelType() == Level.Type.ALL || levelHelpMap.get( level.getUniqueName() ) == null ) {
                continue;
              }
              LevelInfo levelInfo = new LevelInfo();
              levelInfo.setFormula( level.getUniqueName() );
              // Copy the localized display string from the presentation field name
              levelInfo.setDisplay( levelHelpMap.get( level.getUniqueName() ).getPresentationFieldHelp()
                  .getDisplayLabel() );

              // Hierarchy info contains a collection of levels
              hierarchyInfo.getLevelInfo().add( levelInfo );
            }
            cubeHelp.getFieldHelp().getHierarchyInfo().add( hierarchyInfo );
          }
        }
      }
    }
  }

  /**
   * Utility method that translates a measure aggregator to the appropriate report enum
   *
   * @param presentationFieldHelp presentation field help
   * @param aggregator aggregator
   */
  private void applyAggregator( PresentationFieldHelp presentationFieldHelp, Measure.Aggregator aggregator ) {
    // CALCULATED, UNKNOWN and any unlisted aggregator all map to NONE.
    switch ( aggregator ) {
      case SUM:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.SUM );
        break;
      case COUNT:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.COUNT );
        break;
      case MIN:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.MINIMUM );
        break;
      case MAX:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.MAXIMUM );
        break;
      case AVG:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.AVERAGE );
        break;
      case CALCULATED:
      case UNKNOWN:
      default:
        presentationFieldHelp.setAggregationType( AggregationTypeEnum.NONE );
    }
  }

  /**
   * Utility method for determining the attribute type, and filling in the attribute's date fields (if applicable)
   *
   * @param attributeHelp
   * @param cube
   * @param level
   * @param singleLevelHierarchy
   * @param extra
   */
  private void applyAttributeType( AttributeHelp attributeHelp, Cube cube, Level level, boolean singleLevelHierarchy,
      XmlaHandler.XmlaExtra extra ) {
    AttributeTypeEnum type = AttributeTypeEnum.ATTRIBUTE;
    Level.Type levelType = level.getLevelType();
    // Any level type not listed here stays ATTRIBUTE and skips all date handling below.
    switch ( levelType ) {
      case TIME_YEARS:
        type = AttributeTypeEnum.TIME_YEAR;
        break;
      case TIME_QUARTERS:
        type = AttributeTypeEnum.TIME_QUARTER;
        break;
      case TIME_MONTHS:
        type = AttributeTypeEnum.TIME_MONTH;
        break;
      case TIME_WEEKS:
        type = AttributeTypeEnum.TIME_WEEK;
        break;
      case TIME_DAYS:
        type = AttributeTypeEnum.TIME_DATE;
        break;

      case TIME_HALF_YEAR:
        type = AttributeTypeEnum.TIME_HALFYEAR;
        break;

      case TIME_HOURS:
        type = AttributeTypeEnum.TIME_HOUR;
        break;

      case TIME_MINUTES:
        type = AttributeTypeEnum.TIME_MINUTE;
        break;

      case TIME_SECONDS:
        type = AttributeTypeEnum.TIME_SECOND;
        break;

      default:
        break;
    }

    // Fill in info for date attributes (overrides/config/etc)
    if ( type != AttributeTypeEnum.ATTRIBUTE ) {

      // Only level-based date format is supported at this level (no member-level)
      String customFormatAnn = getAnnotation( extra, level, DATE_FORMAT_KEY );
      // Date member resolution order: the level's DateFormat annotation, then the configuration
      // property "schema.dimension.hierarchy.level", then "schema.cube.dimension.hierarchy.level",
      // then the fiscal or plain date format annotation on the hierarchy's first TIME_DAYS level.
      // For example, "Sales.Time.Time.Month" is tried before "Sales.Orders.Time.Time.Month".
      String currentDateMember = customFormatAnn;
      if ( currentDateMember == null ) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(cube.getSchema().getName()).append(".");
        strBuilder.append(level.getDimension().getName()).append(".");
        strBuilder.append(level.getHierarchy().getName()).append(".");
        strBuilder.append(level.getName());

        // Bail back to old school configuration
        currentDateMember = CVBaseAppContext.getInstance().getProperty(
            strBuilder.toString() );
        if (currentDateMember == null) {
          strBuilder = new StringBuilder();
          strBuilder.append(cube.getSchema().getName()).append(".");
          strBuilder.append(cube.getName()).append(".");
          strBuilder.append(level.getDimension().getName()).append(".");
          strBuilder.append(level.getHierarchy().getName()).append(".");
          strBuilder.append(level.getName());

          currentDateMember = CVBaseAppContext.getInstance().getProperty(
            strBuilder.toString() );
        }
      }
      if ( currentDateMember == null ) {
        // Bail back to fiscal date member passed up the line
        //
        String lookupMember = null;

        // Timedays level should contain the annotation
        // Need to find it
        Level dayLevel = null;
        Iterator<Level> dayLevelIter = level.getHierarchy().getLevels().iterator();
        while ( dayLevelIter.hasNext() ) {
          Level l = dayLevelIter.next();
          if ( l.getLevelType() == Level.Type.TIME_DAYS ) {
            dayLevel = l;
            break;
          }
        }
        if ( dayLevel != null ) {
          // Use fiscal annotation if present
          lookupMember = getAnnotation( extra, dayLevel, FISCAL_DATE_FORMAT_KEY );

          // Otherwise use the previous annotation
          if ( lookupMember == null ) {
            lookupMember = getAnnotation( extra, dayLevel, DATE_FORMAT_KEY );
          }
        }

        // Only a value found on the day level sets useDateLookup. Values from the level annotation
        // or from configuration do not.
        if ( lookupMember != null ) {
          // If fiscal annotations are used, those are also a level annotation
          attributeHelp.setUseDateLookup( true );

          // A multi-part member name is collapsed to the single bracketed token returned by
          // getBaseToken. A name without "].[" is used as given.
          if ( lookupMember.indexOf( "].[" ) != -1 ) {
            lookupMember = "[" + MDXParseUtil.getBaseToken( lookupMember ) + "]";
          }
          attributeHelp.setCurrentDateMember( lookupMember );
        }
      } else {
        attributeHelp.setCurrentDateMember( currentDateMember );
      }

      // A date level with no current date member is demoted to ATTRIBUTE. It then gets no date
      // filter and no duration.
      if ( attributeHelp.getCurrentDateMember() == null ) {
        // Skip out here. No date, no use.
        log.warn( localizationService.getString( "HelpGeneratorNotDateFormatAnnotation", attributeHelp.getFormula(),
            type.toString() ) );
        type = AttributeTypeEnum.ATTRIBUTE;
      }

      // Get DATE_FILTER_START/END
      Integer start = parseInteger( getAnnotation( extra, level, DATE_FILTER_START_KEY ) );
      Integer end = parseInteger( getAnnotation( extra, level, DATE_FILTER_END_KEY ) );
      // Get DATE_FILTER_DEFAULT_START/END
      Integer defaultStart = parseInteger( getAnnotation( extra, level, DATE_FILTER_DEFAULT_START_KEY ) );
      Integer defaultEnd = parseInteger( getAnnotation( extra, level, DATE_FILTER_DEFAULT_END_KEY ) );

      // Check for DATE_FILTERS NOT used
      if ( type == AttributeTypeEnum.ATTRIBUTE || start == null || end == null ) {
        // One or more of the DATE_FILTER_START/END are missing. Not using
      } else {
        // Validate the range, log and bail if invalid.
        if ( ( start == null && end != null ) || ( end == null && start != null ) || start > 0 || end < 0 ) {
          log.warn( localizationService.getString( "HelpGeneratorDateFilterStartEndError", attributeHelp.getFormula() ) );
        } else {
          // Set DATE_FILTERS
          attributeHelp.setDateFilterStart( start );
          attributeHelp.setDateFilterEnd( end );

          // Check for missing DATE_FILTER_DEFAULTS
          if ( defaultStart == null || defaultEnd == null ) {
            // DEFAULT DATE_FILTER_START/END are not used
          } else {
            // Validate the defaults against the range, log and bail if invalid.
            if ( ( defaultStart == null && defaultEnd != null ) || ( defaultEnd == null && defaultStart != null )
                || defaultStart < start || defaultStart > end || defaultEnd < start || defaultEnd > end ) {
              log
                  .warn( localizationService.getString( "HelpGeneratorDateFilterDefaultStartEndError", attributeHelp
                      .getFormula() ) );
            } else {
              // Set DATE_FILTER_DEFAULTS
              attributeHelp.setDateFilterDefaultStart( defaultStart );
              attributeHelp.setDateFilterDefaultEnd( defaultEnd );
            }
          }
        }
      }
    }
    attributeHelp.setType( type );

    // Apply duration. Ignore for date lookup attributes - they handle this differently.
    if ( attributeHelp.getType() != AttributeTypeEnum.ATTRIBUTE && !attributeHelp.isUseDateLookup() ) {
      switch ( attributeHelp.getType() ) {
        case TIME_YEAR:
          attributeHelp.setDuration( DurationEnum.year );
          break;
        case TIME_QUARTER:
          attributeHelp.setDuration( DurationEnum.quarter );
          break;
        case TIME_MONTH:
          attributeHelp.setDuration( DurationEnum.month );
          break;
        case TIME_WEEK:
          attributeHelp.setDuration( DurationEnum.week );
          break;
        case TIME_DATE:
          attributeHelp.setDuration( DurationEnum.day );
          break;
        case TIME_HALFYEAR:
          attributeHelp.setDuration( DurationEnum.halfYear );
          break;
        case TIME_HOUR:
          attributeHelp.setDuration( DurationEnum.hour );
          break;
        case TIME_MINUTE:
          attributeHelp.setDuration( DurationEnum.minute );
          break;
        case TIME_SECOND:
          attributeHelp.setDuration( DurationEnum.second );
          break;
        default:
          break;
      }
    }

    // Determine datatype
    String dataType = extra != null ? extra.getLevelDataType( level ) : null;
    attributeHelp.setDataType( dataType );

    // Populate the "old" time duration values for single-level hierarchies
    if ( singleLevelHierarchy && attributeHelp.getType() == AttributeTypeEnum.ATTRIBUTE ) {
      if ( dataType != null ) {
        if ( dataType.equals( "Date" ) || dataType.equals( "Time" ) || dataType.equals( "Timestamp" ) ) {
          attributeHelp.setDuration( DurationEnum.instant );
        } else if ( dataType.equals( "Numeric" ) || dataType.equals( "Integer" ) ) {
          attributeHelp.setDuration( DurationEnum.ordinal );
        }
      }
    }

    // Set the type in the presentation fields
    attributeHelp.getPresentationFieldHelp().setType( type );
  }

  /**
   * Text to integer conversion utility
   *
   * @param string string value
   * @return string to integer result
   */
  private Integer parseInteger( String string ) {
    if ( string == null ) {
      return null;
    } else {
      // Integer.valueOf does not trim, so " 5" and "abc" both throw NumberFormatException.
      return Integer.valueOf( string );
    }
  }

  /**
   * Get the cube help for a cube by name
   *
   * @return CubeHelp
   */
  public CubeHelp getCubeHelp( String formula ) {
    // Cube helps are keyed by cube name, because the formula is set to the name during population.
    return cubeHelps.get( formula );
  }

  /**
   * Gets attribute help for a level of a cube
   *
   * @param schemaFormula cube formula
   * @param levelFormula level formula
   * @return attribute help, or null if none
   */
  public AttributeHelp getAttributeHelp( String schemaFormula, String levelFormula ) {
    Map<String, AttributeHelp> helpMap = attributeHelps.get( schemaFormula );
    return helpMap == null ? null : helpMap.get( levelFormula );
  }

  /**
   * Gets measure help for a measure of a cube
   *
   * @param schemaFormula cube formula
   * @param measureFormula measure formula
   * @return measure help, or null if none
   */
  public MeasureHelp getMeasureHelp( String schemaFormula, String measureFormula ) {
    Map<String, MeasureHelp> helpMap = measureHelps.get( schemaFormula );
    return helpMap == null ? null : helpMap.get( measureFormula );
  }

  /**
   * Get the set of cubes for this help
   *
   * @return Set
   */
  public Set<String> getCubeNames() {
    // This is the map's live key view, not a copy. Removing a name from it also removes that
    // cube's help.
    return cubeHelps.keySet();
  }

  /**
   * A unique counter for presentation field names
   */
  private Integer presentationFieldCounter = 0;

  /**
   * Method that generates next counter in sequence, as a string
   *
   * @return String, incremented
   */
  private String nextPresentationFieldName() {
    // One counter serves measures and levels of every cube, starting at "1". Names are unique only
    // within one generator.
    presentationFieldCounter++;
    return presentationFieldCounter.toString();
  }

  /**
   * Indicates whether the specified level is a parent/child level.
   */
  public boolean isParentChildLevel( String schemaName, String levelFormula ) {
    return parentChildLevelKeys.contains( schemaName + levelFormula );
  }

  /**
   * Returns true if the specified cube is configured to disable drill links, otherwise false
   */
  public boolean isDrillLinkDisabled( String schemaName ) {
    return drillLinkDisabledCubes.contains( schemaName );
  }

  /**
   * Returns true if the cube(s) use three-part naming (e.g. [Product].[Products].[Product]), otherwise false
   */
  public Boolean usesThreePartNames() {
    // Null when no level reached the naming check, such as a schema whose visible cubes hold only
    // measures.
    return threePartNames;
  }

  /**
   * Retrieve Annotation. Returns null if there is no extra instance.
   *
   * @param annotatedItem Annotated object
   * @param annotationKey Annotation Name
   * @return String annotation, null otherwise
   */
  private String getAnnotation( XmlaHandler.XmlaExtra extra, MetadataElement annotatedItem, String annotationKey ) {
    if ( extra == null ) {
      return null;
    }
    Map<String, Object> annotationMap = null;
    try {
      annotationMap = extra.getAnnotationMap( annotatedItem );
    } catch ( SQLException ex ) {
      // Trap and return null
      return null;
    }
    if ( annotationMap == null ) {
      return null;
    }
    Object obj = annotationMap.get( annotationKey );
    // Annotation values that are not strings are treated as absent.
    if ( obj != null && obj instanceof String ) {
      return (String) obj;
    }
    return null;
  }

  /**
   * Add AnalyzerCustomAction annotation(s) for a given item (level or member).
   *
   * @param extra            Xmla Extensions service
   * @param annotatedItem    Item to read the annotations from
   * @param presentFieldHelp Presentation Field Help
   */
  private void addCustomActions( XmlaHandler.XmlaExtra extra, MetadataElement annotatedItem, PresentationFieldHelp presentFieldHelp ) {
    // Keys are read as AnalyzerCustomAction, AnalyzerCustomAction2, AnalyzerCustomAction3 and so
    // on, stopping at the first missing one. So AnalyzerCustomAction3 is ignored when
    // AnalyzerCustomAction2 is absent.
    boolean more = true;
    int suffix = 1;
    while ( more ) {
      String ann = CUSTOM_ACTION_KEY;
      // The first time sees the bare tag name.
      // Additional tags are suffixed with the order (i.e. CUSTOM_ACTION_KEY2, CUSTOM_ACTION_KEY3, etc..)
      if ( suffix > 1 ) {
        ann += String.valueOf( suffix );
      }
      // Get the annotation text
      String fnText = getAnnotation( extra, annotatedItem, ann );

      // Null out means done.. no more iterations
      if ( fnText == null ) {
        more = false;
        continue;
      }

      // Two parts here, label and action("fn")
      String[] split = fnText.split( ",", 2 );
      // Verify for invalid entries
      if ( split.length != 2 ) {
        throw new IllegalStateException( "Invalid value " + fnText + " for annotation " + ann );
      }

      CustomAction custAction = new CustomAction();
      custAction.setLabel( split[0] );
      custAction.setFn( split[1] );
      presentFieldHelp.getCustomAction().add( custAction );

      // Roll up for the next step
      suffix++;
    }
  }

  /**
   * Add model info from the string annotations of an item
   *
   * @param extra            Xmla Extensions service
   * @param annotatedItem    Item to read annotations for
   * @param presentFieldHelp Presentation Field Help
   */
  private void addModelInfo( XmlaHandler.XmlaExtra extra, MetadataElement annotatedItem, PresentationFieldHelp presentFieldHelp ) {
    // Every string annotation is copied, including the Analyzer* keys read elsewhere, and only for
    // users who may manage datasources.
    if ( extra == null ) {
      return;
    }
    // metadata is only required/allowed for admin users
    // Check for canManageDataSources()
    if ( !canManageDatasources() ) {
      return;
    }

    Map<String, Object> annotationMap = null;
    try {
      annotationMap = extra.getAnnotationMap( annotatedItem );
    } catch ( SQLException ex ) {
      // Trap and return null
      return;
    }
    if ( annotationMap == null ) {
      return;
    }
    Set<String> keys = annotationMap.keySet();
    for ( String key : keys ) {
      Object obj = annotationMap.get( key );
      if ( obj != null && obj instanceof String ) {
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.setName( key );
        modelInfo.setValue( (String) obj );
        presentFieldHelp.getModelInfo().add( modelInfo );
      }
    }
  }

  /**
   * Create the DBColumn object for the supplied level.
   */
  DbColumn createLevelColumn( Level level ) {

    DbColumn column = new DbColumn();
    try {
      // A level that cannot be unwrapped to RolapCubeLevel gets no column at all. The method then
      // returns null.
      RolapCubeLevel colLevel = ( (OlapWrapper) level ).unwrap( RolapCubeLevel.class );

      String levelCol = levelColumnNameFn.apply(colLevel);
      if ( levelCol != null ) {
        column.setName( levelCol );
        String factTableName = levelTableNameFn.apply(colLevel);

        // All levels and levels with no known table keep the column name but get no data type.
        if ( isAllLevel(colLevel) || factTableName == null ) {
          log.warn( "Could not determine column type for " + level.getName() );
        } else {
          String schemaName = levelSchemaNameFn.apply(colLevel);
          // The outer key is the schema name joined directly to the table name. The inner map is
          // keyed by column name.
          Map<String, Dialect.Datatype> dtCache = datatypeCache.get( schemaName + factTableName );
          if ( ( dtCache != null ) && ( dtCache.get( levelCol ) != null ) ) {
            column.setDataType( dtCache.get( levelCol ).name() );
          } else {
            dtCache = HelpGenerator.datatypeLookupFn.apply(getLevelCube(colLevel), schemaName, factTableName);
            // Each lookup result is cached even when it lacks this column, so later columns of the
            // same table reuse it. The cast needs a HashMap; any other map type raises
            // ClassCastException, which is caught below and yields null.
            datatypeCache.put( schemaName + factTableName, (HashMap<String, Dialect.Datatype>) dtCache );
            if ( dtCache.get( levelCol ) != null ) {
              column.setDataType( dtCache.get( levelCol ).name() );
            } else {
              log.warn( "Could not determine column type for " + level.getName() );
            }
          }
        }
      } else {
        log.warn( "Could not determine column name for " + level.getName() );
      }

      // Dimension information
      column.setTable( createLevelTable( colLevel ) );
      return column;

    } catch ( SQLException | ClassCastException ex ) {
      log.warn( ex );
    }
    return null;
  }

  /**
   * Create the DBColumn object for the supplied measure.
   */
  DbColumn createMeasureColumn( Member member ) {

    // Calculated members cannot be unwrapped to RolapBaseCubeMeasure, so they yield null here.
    DbColumn column = new DbColumn();
    try {
      RolapBaseCubeMeasure measure = ( (OlapWrapper) member ).unwrap( RolapBaseCubeMeasure.class );

      String measureCol = measureColumnNameFn.apply(measure);
      if ( measureCol != null ) {
        column.setName( measureCol );
        String factTableName = measureTableNameFn.apply(measure);

        if ( isAllMeasure( measure ) || factTableName == null ) {
          log.warn( "Could not determine column type for " + member.getName() );
        } else {

          String schemaName = measureSchemaNameFn.apply(measure);
          Map<String, Dialect.Datatype> dtCache = datatypeCache.get( schemaName + factTableName );
          if ( ( dtCache != null ) && ( dtCache.get( measureCol ) != null ) ) {
            column.setDataType( dtCache.get( measureCol ).name() );
          } else {
            dtCache = HelpGenerator.datatypeLookupFn.apply(getMeasureCube(measure), schemaName, factTableName);
            datatypeCache.put( schemaName + factTableName, (HashMap<String, Dialect.Datatype>) dtCache );
            if ( dtCache.get( measureCol ) != null ) {
              column.setDataType( dtCache.get( measureCol ).name() );
            } else {
              log.warn( "Could not determine column type for " + member.getName() );
            }
          }
        }
      } else {
        log.warn( "Could not determine column name for " + member.getName() );
      }

      // Dimension information
      column.setTable( createMeasureTable( measure ) );
      return column;

    } catch ( SQLException | ClassCastException ex ) {
      log.warn( ex );
    }
    return null;
  }

  /**
   * Create a DBTable object for the supplied level.
   */
  DbTable createLevelTable( RolapCubeLevel level ) {

    DbTable table = new DbTable();
    String factTableName = levelTableNameFn.apply(level);
    table.setSchema( levelSchemaNameFn.apply(level) );

    String factTable = levelFactTableNameFn.apply(level);

    if ( factTableName != null ) {
      // The reported fact table may be bare or schema-qualified, so both forms are compared.
      // Schema "sales" with table "orders" matches "orders" or "sales.orders". With no table name,
      // the type is left unset.
      String fullName = table.getSchema() + "." + factTableName;

      // It's possible to determine if this is a dimensional table by comparing
      // the fact table name reported with the table name for this column.
      if (factTableName.equals(factTable) || fullName.equals(factTable)) {
        table.setTableType(DbTableType.FACT_TABLE);
      } else {
        table.setTableType( DbTableType.DIMENSION );
      }
    }
    table.setName( factTableName );
    return table;
  }

  /**
   * Create a DBTable object for the supplied measure.
   */
  DbTable createMeasureTable( RolapBaseCubeMeasure measure ) {

    DbTable table = new DbTable();
    String factTableName = measureTableNameFn.apply(measure);
    table.setSchema( measureSchemaNameFn.apply(measure) );

    // Measure columns always count as fact table columns.
    table.setTableType( DbTableType.FACT_TABLE );
    table.setName( factTableName );
    return table;
  }

  /**
   * Checks if the user can manage datasources. Uses the IAuthorizationPolicy.
   */
  protected boolean canManageDatasources() {
    // The answer from the first call is kept for this generator's lifetime. A missing
    // authorization policy counts as not allowed.
    if ( dbColumnsAllowed == null ) {
      IAuthorizationPolicy authPolicy = PentahoSystem.get( IAuthorizationPolicy.class );
      if ( ( authPolicy != null )
          && authPolicy.isAllowed( "org.pentaho.platform.dataaccess.datasource.security.manage" ) ) {
        dbColumnsAllowed = true;
      } else {
        dbColumnsAllowed = false;
      }
    }
    return dbColumnsAllowed;
  }

  //
  // Overridable accessors for Rolap internals
  //
  boolean isAllLevel(final RolapCubeLevel level) {
    return level.isAll();
  }

  boolean isAllMeasure(final RolapBaseCubeMeasure measure) {
    return measure.isAll();
  }

  RolapCube getMeasureCube(final RolapBaseCubeMeasure measure) {
    return measure.getCube();
  }

  RolapCube getLevelCube(final RolapCubeLevel level) {
    return level.getCube();
  }
}
