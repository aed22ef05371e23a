/*
 * Brings a stored report definition and its UI plugin data up to the current format, changing both
 * in place. upgrade reads the report's version, treating a missing one as 0, and runs each
 * migration whose threshold the report is below, in ascending order. A version-5 report therefore
 * gets steps 6 through 13. applyVizApiVersion then runs for every report, and the version is
 * stamped to currentVersion. The steps share only the two static lookup tables for chart types and
 * model paths, and several of them rewrite the JSON plugin data, writing "[]" when it cannot be
 * read.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Link;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.Measures;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.RangeTimeSelection;
import com.calrodor.analyzer.schema.report.RangeType;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.ShowEmptyEnum;
import com.calrodor.analyzer.schema.report.UIAttributes;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * This class provides static methods for upgrading the older versions of the Report format.
 */
public class ReportUpgrader implements Serializable {
  private static final long serialVersionUID = -2707257782107861859L;
  /**
   * Written onto every report at the end of upgrade. It must stay equal to the highest threshold
   * tested there (13), so that a report saved at this version skips every migration step when it
   * is next loaded.
   */
  public static BigInteger currentVersion = BigInteger.valueOf( 13L );

  /**
   * Matched by plain string equality in expandPresetPredicates. A preset with the same numbers in
   * another order or spacing is passed through unchanged.
   */
  public static String timeRangeNextPresets = "0,1,2,3";
  public static String quarterAgoPresets = "-4,0";
  public static String yearAgoPresets = "-12,0";
  
  private static final String pluginId = "analyzer";
  /**
   * Resolves to "analyzer/settings.xml", the settings file that applyVizApiVersion queries through
   * PentahoSystem.
   */
  private static final String settingsFile = pluginId + "/settings.xml";
  
  /**
   * Fallback used when the settings file has no viz-api-version entry. It is package-visible and
   * non-final, so code in this package can change it.
   */
  static String defaultVizApiVersion = "2.0";
  private static final String vizApiVersion2 = "2.0";
  private static final String vizApiVersion3 = "3.0";
  
  /**
   * The keys of this map decide which charts isLegacyVizChart treats as legacy. A custom chart
   * type missing from it is never moved to viz API 3.0.
   */
  private static final HashMap<String,String> customChartTypeToModel = new HashMap<String,String>( 13 );
  private static final HashMap<String,String> modelPathAliases = new HashMap<String,String>( 15 );
  /**
   * Runs once at class load, so both maps are filled before any upgrade call reads them.
   */
  static
  {
    // Legacy CCC custom chart types and their viz API 3.0 models
    customChartTypeToModel.put( "ccc_area", "pentaho/visual/models/AreaStacked" );
    customChartTypeToModel.put( "ccc_bar", "pentaho/visual/models/Bar" );
    customChartTypeToModel.put( "ccc_horzbar", "pentaho/visual/models/BarHorizontal" );
    customChartTypeToModel.put( "ccc_barline", "pentaho/visual/models/BarLine" );
    customChartTypeToModel.put( "ccc_barnormalized", "pentaho/visual/models/BarNormalized" );
    customChartTypeToModel.put( "ccc_horzbarnormalized", "pentaho/visual/models/BarNormalizedHorizontal" );
    customChartTypeToModel.put( "ccc_barstacked", "pentaho/visual/models/BarStacked" );
    customChartTypeToModel.put( "ccc_horzbarstacked", "pentaho/visual/models/BarStackedHorizontal" );
    // The legacy scatter type maps to the Bubble model, not to the Scatter model listed among the
    // aliases below.
    customChartTypeToModel.put( "ccc_scatter", "pentaho/visual/models/Bubble" );
    customChartTypeToModel.put( "ccc_heatgrid", "pentaho/visual/models/HeatGrid" );
    customChartTypeToModel.put( "ccc_line", "pentaho/visual/models/Line" );
    customChartTypeToModel.put( "ccc_pie", "pentaho/visual/models/Pie" );
    customChartTypeToModel.put( "ccc_sunburst", "pentaho/visual/models/Sunburst" );
    
    // Older viz API 3.0 model names and their current names
    modelPathAliases.put( "pentaho/visual/models/areaStacked", "pentaho/visual/models/AreaStacked" );
    modelPathAliases.put( "pentaho/visual/models/bar", "pentaho/visual/models/Bar" );
    modelPathAliases.put( "pentaho/visual/models/barHorizontal", "pentaho/visual/models/BarHorizontal" );
    modelPathAliases.put( "pentaho/visual/models/barLine", "pentaho/visual/models/BarLine" );
    modelPathAliases.put( "pentaho/visual/models/barNormalized", "pentaho/visual/models/BarNormalized" );
    modelPathAliases.put( "pentaho/visual/models/barNormalizedHorizontal", "pentaho/visual/models/BarNormalizedHorizontal" );
    modelPathAliases.put( "pentaho/visual/models/barStacked", "pentaho/visual/models/BarStacked" );
    modelPathAliases.put( "pentaho/visual/models/barStackedHorizontal", "pentaho/visual/models/BarStackedHorizontal" );
    modelPathAliases.put( "pentaho/visual/models/bubble", "pentaho/visual/models/Bubble" );
    modelPathAliases.put( "pentaho/visual/models/scatter", "pentaho/visual/models/Scatter" );
    modelPathAliases.put( "pentaho/visual/models/heatGrid", "pentaho/visual/models/HeatGrid" );
    modelPathAliases.put( "pentaho/visual/models/line", "pentaho/visual/models/Line" );
    modelPathAliases.put( "pentaho/visual/models/pie", "pentaho/visual/models/Pie" );
    modelPathAliases.put( "pentaho/visual/models/donut", "pentaho/visual/models/Donut" );
    modelPathAliases.put( "pentaho/visual/models/sunburst", "pentaho/visual/models/Sunburst" );
  }

  /**
   * Mutates the given report and UI attributes; nothing is returned. Step order matters:
   * convertChartType (7) produces ccc_* chart types, applyShowEmptyDefaults (11) stamps those
   * charts with viz API 2.0, and applyVizApiVersion may later convert them to 3.0.
   * mapLegacyChartTypes (12) and migrateVizPluginData (13) act only on charts that are already
   * 3.0.
   */
  public static void upgrade( Report report, UIAttributes uiAttributes ) {
    BigInteger versionBigInt = report.getVersion();
    int version = 0;
    if ( versionBigInt != null ) {
      version = versionBigInt.intValue();
    }
    // Each threshold is checked on its own, so a version-10 report runs only steps 11, 12 and 13.
    if ( version < 2 ) {
      migrateTimeFilters( report );
    }
    if ( version < 3 ) {
      assignMeasureIds( report );
    }
    if ( version < 4 ) {
      expandPresetPredicates( report );
    }
    if ( version < 5 ) {
      fillMemberCaptions( report );
    }
    if ( version < 6 ) {
      assignGembarIds( report );
    }
    if ( version < 7 ) {
      convertChartType( report );
    }
    if ( version < 8 ) {
      normalizeMeasureCurrency( report );
    }
    if ( version < 9 ) {
      normalizeLinks( report );
    }
    if ( version < 10 ) {
      normalizePluginData( uiAttributes );
    }
    if ( version < 11 ) {
      applyShowEmptyDefaults( report );
    }
    // Version 12 maps older viz API 3.0 model names to their current names
    if ( version < 12 ) {
    	mapLegacyChartTypes( report );
    }
    // Version 13 unwraps the stored viz API 3.0 model in the plugin data
    if ( version < 13 ) {
    	migrateVizPluginData( report, uiAttributes );
    }

    // Runs even for reports already at the current version, so a 2.0 chart is converted whenever
    // the configured setting becomes "3.0".
    applyVizApiVersion( report, uiAttributes );
    
    report.setVersion( currentVersion );
  }

  /**
   * Upgrades time filters to be normal filters.
   */
  private static void migrateTimeFilters( Report report ) {
    // move time filters to the normal filters
    if ( report.getTimeFilters() != null ) {
      // Time filters are appended after the regular filters, keeping their order, so the loop
      // below converts them as well.
      for ( Filter filter : report.getTimeFilters().getFilter() ) {
        report.getFilters().getFilter().add( filter );
      }
      // Cleared so the moved filters exist only in the regular filter list.
      report.setTimeFilters( null );
    }
    if ( report.getFilters() != null ) {
      for ( Filter filter : report.getFilters().getFilter() ) {
        // Convert from {static, range time selection} to {predicates}
        Predicates predicates = filter.getPredicates();
        // An existing predicate list is kept and appended to; a filter without one gets a fresh
        // container.
        if ( predicates == null ) {
          predicates = new Predicates();
        }
        // A static selection becomes one predicate with no operator set, holding one member per
        // item, each captioned with the item's base token. If the selection has no items, no
        // predicate is added, but the selection is still cleared.
        if ( filter.getStaticSelection() != null ) {
          Predicate predicate = new Predicate();
          for ( String item : filter.getStaticSelection().getItem() ) {
            Member member = new Member();
            member.setFormula( item );
            member.setCaption( MDXParseUtil.getBaseToken( item ) );
            predicate.getMember().add( member );
          }
          if ( predicate.getMember().size() > 0 ) {
            predicates.getPredicate().add( predicate );
          }
          filter.setStaticSelection( null );
        } else if ( filter.getRangeTimeSelection() != null ) {
          Predicate predicate = new Predicate();
          predicates.getPredicate().add( predicate );
          RangeTimeSelection rts = filter.getRangeTimeSelection();

          // first item
          Member member = new Member();
          member.setFormula( rts.getItem1() );
          member.setCaption( MDXParseUtil.getBaseToken( rts.getItem1() ) );          
          predicate.getMember().add( member );
            
          // PRIOR maps to BEFORE, AFTER to AFTER and BETWEEN to BETWEEN. Any other range type
          // leaves the predicate's operator unset.
          if ( filter.getRangeTimeSelection().getType() == RangeType.PRIOR ) {
            predicate.setOperatorEnum( PredicateOperatorEnum.BEFORE );
          } else if ( filter.getRangeTimeSelection().getType() == RangeType.AFTER ) {
            predicate.setOperatorEnum( PredicateOperatorEnum.AFTER );
          } else if ( filter.getRangeTimeSelection().getType() == RangeType.BETWEEN ) {
            predicate.setOperatorEnum( PredicateOperatorEnum.BETWEEN );
            
            // second item
            member = new Member();
            member.setFormula( rts.getItem2() );
            member.setCaption( MDXParseUtil.getBaseToken( rts.getItem2() ) );          
            predicate.getMember().add( member );
          }
          filter.setRangeTimeSelection( null );
        }
        // Set for every filter, even when nothing was converted, so each filter ends with a
        // predicate container.
        filter.setPredicates( predicates );
      }
    }
  }

  /**
   * Assigns IDs to all existing measures that do not already have them.
   */
  private static void assignMeasureIds( Report report ) {
    // The counter is shared across the whole report so that generated IDs differ. The first
    // measure without an ID gets one built from "UPGRADE_0", the next from "UPGRADE_1". Measures
    // that already have an ID do not use up a number.
    int count = 0;
    Measures measures = report.getMeasures();
    if ( measures != null ) {
      for ( Measure measure : measures.getMeasure() ) {
        if ( measure.getId() == null ) {
          StringBuilder idMaker = new StringBuilder();
          idMaker.append( "UPGRADE" ).append( "_" ).append( count++ );
          measure.setId( MDXParseUtil.createMeasureId( idMaker.toString() ) );
        }
      }
    }
  }

  // predicates - remove presets and add in explicit selection
  /**
   * Expands legacy preset predicates into equivalent explicit predicates.
   */
  private static void expandPresetPredicates( Report report ) {
    // Each filter's predicates are copied in order into a new container, and preset predicates are
    // expanded along the way.
    List<Filter> filters = report.getFilters().getFilter();
    for ( Filter filter : filters ) {
      if ( filter.getPredicates() != null ) {
        boolean modified = false;
        Predicates fixedPredicates = new Predicates();
        for ( Predicate predicate : filter.getPredicates().getPredicate() ) {
          String predPreset = predicate.getPreset();
          if ( predPreset != null ) {
            if ( PredicateOperatorEnum.EQUAL.equals( predicate.getOperatorEnum() ) ) {
              // For example, an EQUAL predicate with preset "0,1,2,3" becomes two predicates:
              // first TIME_RANGE_NEXT with preset "3" and a member at position 3, then EQUAL with
              // preset "0" and a member at position 0. Both keep the original ordinal.
              if ( predPreset.equals( timeRangeNextPresets ) ) {
                // add TIME_RANGE_NEXT
                Predicate bef = new Predicate();
                bef.setOperatorEnum( PredicateOperatorEnum.TIME_RANGE_NEXT );
                bef.setPreset( "3" );
                Member memberItem = new Member();
                memberItem.setPos( BigInteger.valueOf( 3 ) );
                bef.getMember().add( memberItem );
                bef.setOrdinal( predicate.getOrdinal() ); // ordinal number of the predicate set
                fixedPredicates.getPredicate().add( bef );
                modified = true;
                // add EQUAL (first member)
                Predicate eq = new Predicate();
                eq.setOperatorEnum( PredicateOperatorEnum.EQUAL );
                eq.setPreset( "0" );
                eq.setOrdinal( predicate.getOrdinal() ); // ordinal number of the predicate set
                Member memberItem2 = new Member();
                memberItem2.setPos( BigInteger.valueOf( 0 ) );
                eq.getMember().add( memberItem2 );
                fixedPredicates.getPredicate().add( eq );

              } else if ( predPreset.equals( quarterAgoPresets ) || predPreset.equals( yearAgoPresets ) ) {
                // add YAGO
                Predicate yago = new Predicate();
                // The quarter and year presets expand the same way: a TIME_YAGO predicate with no
                // members, followed by an EQUAL predicate at position 0.
                yago.setOperatorEnum( PredicateOperatorEnum.TIME_YAGO );
                yago.setOrdinal( predicate.getOrdinal() ); // ordinal number of the predicate set
                fixedPredicates.getPredicate().add( yago );
                modified = true;
                // add EQUAL (first member)
                Predicate eq = new Predicate();
                eq.setOperatorEnum( PredicateOperatorEnum.EQUAL );
                eq.setPreset( "0" );
                eq.setOrdinal( predicate.getOrdinal() ); // ordinal number of the predicate set
                Member memberItem2 = new Member();
                memberItem2.setPos( BigInteger.valueOf( 0 ) );
                eq.getMember().add( memberItem2 );
                fixedPredicates.getPredicate().add( eq );

              } else {
                // pass it all along
                fixedPredicates.getPredicate().add( predicate );
              }

            } else {
              // some other operator; add as is
              fixedPredicates.getPredicate().add( predicate );
            }
          } else {
            // add in non-preset predicate as is
            fixedPredicates.getPredicate().add( predicate );
          }
        }
        // The rebuilt container replaces the old one only when some preset was expanded; otherwise
        // the original Predicates object stays in place.
        if ( modified ) {
          filter.setPredicates( fixedPredicates );
        }
      }
    }
  }

  /**
   * Fills a caption only for a member that has a formula and no caption yet. Existing captions are
   * never overwritten.
   */
  private static void fillMemberCaptions( Report report ) {
    // Fill out the captions for each Filter
    List<Filter> _filters = report.getFilters().getFilter();
    for ( Filter _f : _filters ) {
      if ( _f.getPredicates() != null ) {
        for ( Predicate _p : _f.getPredicates().getPredicate() ) {
          for ( Member _m : _p.getMember() ) {
            // fill out the caption for the Filter
            if ( _m.getFormula() != null && _m.getCaption() == null ) {
              _m.setCaption( MDXParseUtil.getBaseToken( _m.getFormula() ) );
            }
          }
        }
      }
    }
  }

  /**
   * Assigns the Gembar ID and ordinal for the attributes and measures in the report.
   * <p/>
   * Simply translates the older specifications for Row, Column and Measure membership to the new format.
   * @param report report definition to be upgraded
   */
  public static void assignGembarIds( Report report ) {
    // seenOne records that the first row attribute was assigned to the multi-chart slot, so the
    // row loop must skip it.
    boolean seenOne = false;
    int offset = 0;
    List<Attribute> rowAtt = report.getRowAttributes().getAttribute();
    // Chart options are consulted only for CHART reports with at least one row attribute.
    if ( report.getReportTypeEnum() == ReportTypeEnum.CHART && rowAtt.size() > 0 ) {
      if ( report.getChartOptions().isShowMultiChart() ) {
        rowAtt.get( 0 ).setGembarId( "multi" );
        rowAtt.get( 0 ).setGembarOrdinal( BigInteger.valueOf( offset ) );
        seenOne = true;
      }
    }
    // Row ordinals are the list indexes, so with a multi-chart the rows start at 1. Three rows
    // then give multi/0, rows/1, rows/2.
    for ( int r = 0; r < rowAtt.size(); r++ ) {
      if ( r == 0 && seenOne ) {
        // skip
      } else {
        rowAtt.get( r ).setGembarId( "rows" );
        rowAtt.get( r ).setGembarOrdinal( BigInteger.valueOf( r ) );
      }
    }
    // Columns and measures are each numbered from 0 on their own, independent of the rows.
    offset = 0;
    List<Attribute> colAtt = report.getColumnAttributes().getAttribute();
    for ( Attribute a : colAtt ) {
      a.setGembarId( "columns" );
      a.setGembarOrdinal( BigInteger.valueOf( offset ) );
      offset++;
    }
    offset = 0;
    List<Measure> meas = report.getMeasures().getMeasure();
    for ( Measure m : meas ) {
      m.setGembarId( "measures" );
      m.setGembarOrdinal( BigInteger.valueOf( offset ) );
      offset++;
    }
  }
  
  /**
   * Converts the older chart types.
   * 
   * @param report report definition to be upgraded
   */
  public static void convertChartType( Report report ) {
    // The report type changes to JSON before the chart options are examined. Each ccc_* name
    // assigned below is a key of customChartTypeToModel, so later steps treat the chart as legacy.
    // Chart types not listed keep their type and custom type.
    if ( report.getReportTypeEnum() == ReportTypeEnum.CHART ) {
      report.setReportTypeEnum( ReportTypeEnum.JSON );
    }
    ChartOptions co = report.getChartOptions();
    switch ( co.getChartType() ) {
      case VERTICAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_bar" );
        break;
      case STACKED_VERTICAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_barstacked" );
        break;
      case PCT_STACKED_VERTICAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_barnormalized" );
        break;
      case HORIZONTAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_horzbar" );
        break;
      case STACKED_HORIZONTAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_horzbarstacked" );
        break;
      case PCT_STACKED_HORIZONTAL_BAR:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_horzbarnormalized" );
        break;
      case LINE:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_line" );
        break;
      case STACKED_AREA:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_area" );
        break;
      case MULTIPLE_PIE:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_pie" );
        break;
      case SCATTER:
        co.setChartType( ChartTypeEnum.CUSTOM );
        co.setCustomChartType( "ccc_scatter" );
        break;
    }
  }
  
  /**
   * Re-assigns the currency symbol of each measure's number format.
   * 
   * @param report report definition to be upgraded
   */
  public static void normalizeMeasureCurrency( Report report ) {
    Measures measures = report.getMeasures();
    for ( Measure m : measures.getMeasure() ) {
      if ( m.getNumberFormat() != null ) {
        String cSymbol = m.getNumberFormat().getCurrencySymbol();
        m.getNumberFormat().setCurrencySymbol( cSymbol);
      }
    }
  }
  
  /**
   * normalize links to change filePath property value
   * @param report report definition to be upgraded
   */
  public static void normalizeLinks( Report report ) {
    // Only the links on row and column attributes are rewritten.
    List<Attribute> atts = report.getRowAttributes().getAttribute();
    for ( Attribute att : atts ) {
      rewriteLinkPath( att.getLink() );
    }
    List<Attribute> attsC = report.getColumnAttributes().getAttribute();
    for ( Attribute att : attsC ) {
      rewriteLinkPath( att.getLink() );
    }
  }
  
  /**
   * Data starting with "[" is parsed as a JSON array and anything else as a JSON object, then
   * written back in re-serialized form. Any parse failure replaces the data with "[]".
   */
  public static void normalizePluginData( UIAttributes uiAttributes ) {
    // Re-serialize the plugin data; fall back to an empty array when it is not valid JSON
    try {
      String data = uiAttributes.getPluginData();
      if ( StringUtils.startsWith( data, "[" ) ) {
        uiAttributes.setPluginData( new JSONArray( data ).toString() );
      } else {
        uiAttributes.setPluginData( new JSONObject( data ).toString() );
      }
    } catch ( Exception ex ) {
      uiAttributes.setPluginData( "[]" );
    }
  }

  static void applyShowEmptyDefaults( Report report ) {
    // Applied only when no enum is stored: a true showEmptyCells flag becomes SHOW_EMPTY, and
    // false becomes SHOW_MEASURE.
    if ( report.getShowEmptyEnum() == null ) {
      report.setShowEmptyEnum( report.isShowEmptyCells() ? ShowEmptyEnum.SHOW_EMPTY : ShowEmptyEnum.SHOW_MEASURE );
    }

    // Set a default viz api version for existing charts.
    ChartOptions chartOptions = report.getChartOptions();
    if ( chartOptions != null) {
      String customChartType = chartOptions.getCustomChartType(); 
      String vizApiVersion = chartOptions.getVizApiVersion();

      // A legacy chart with no version gets "2.0". One that already has "2.0" is rewritten with
      // the same value.
      if ( isLegacyVizChart( customChartType, vizApiVersion) ) {
        chartOptions.setVizApiVersion( vizApiVersion2 );
      }
    }
  }

  /**
   * Acts only on viz API 3.0 charts. For example, "pentaho/visual/models/bar" becomes
   * "pentaho/visual/models/Bar", and a type with no alias is left as it is.
   */
  static void mapLegacyChartTypes( Report report ) {
	  ChartOptions chartOptions = report.getChartOptions();
	  if ( chartOptions == null || ! vizApiVersion3.equals( chartOptions.getVizApiVersion() ) )
		  return;
	  
	  String customChartType = chartOptions.getCustomChartType();
	  if ( modelPathAliases.containsKey( customChartType ) )
		  chartOptions.setCustomChartType( modelPathAliases.get( customChartType ) );
  }
  
  /*
   * For viz api v3 charts, replaces the stored plugin data with its "model" object wrapped in an array.
   */
  static void migrateVizPluginData( Report report, UIAttributes uiAttributes) {
	  // Charts without options, or with a version other than "3.0", keep their plugin data
	  // untouched.
	  ChartOptions chartOptions = report.getChartOptions();
	  if ( ! vizApiVersion3.equals( chartOptions != null ? chartOptions.getVizApiVersion() : null ) )
		  return;
	  
	  try {
		  JSONObject stored = getStoredState( uiAttributes );
		  // The "model" object of the first stored state becomes the sole element of the new
		  // array. An empty array, unreadable JSON or a missing "model" key raises an exception
		  // that leads to "[]".
		  JSONObject model = stored.getJSONObject( "model" );
		  if ( model != null)
			  uiAttributes.setPluginData( "[" + model.toString() + "]" );
	  }
	  catch ( Exception ex ) {
		  uiAttributes.setPluginData( "[]" );
	  }
  }
  
  /**
   * The setting is read on every call, so a changed value affects the next report that is loaded.
   */
  static void applyVizApiVersion( Report report, UIAttributes uiAttributes) {
    // The configured viz api version decides how legacy charts are upgraded.
    
    String newVizApiVersion = PentahoSystem.getSystemSetting( settingsFile, "viz-api-version", defaultVizApiVersion );
    
    ChartOptions chartOptions = report.getChartOptions();
    if ( chartOptions != null) {
      String customChartType = chartOptions.getCustomChartType();
      String vizApiVersion = chartOptions.getVizApiVersion();
      
      // Only a chart whose custom type is a legacy key and whose version is missing or "2.0"
      // qualifies.
      if ( isLegacyVizChart( customChartType, vizApiVersion ) ) {
        // With the setting at "3.0", the chart moves to the 3.0 model path, for example
        // ccc_horzbar to pentaho/visual/models/BarHorizontal. Its plugin data is rebuilt as
        // [{"model":{...}}] from the stored "args". An empty argument set, or any failure, leaves
        // "[]".
        if ( newVizApiVersion.equals( vizApiVersion3 ) ) {
          chartOptions.setVizApiVersion( vizApiVersion3 );
          chartOptions.setCustomChartType( customChartTypeToModel.get( customChartType ) );
          try {
            JSONObject stored = getStoredState( uiAttributes );
            JSONObject model = buildVizModelArgs( stored );
            if ( model != null)
              uiAttributes.setPluginData( "[" + model.toString() + "]" );
            else
              uiAttributes.setPluginData( "[]" );
		  } 
		  catch ( Exception e ) {
	          uiAttributes.setPluginData( "[]" );
   		  }
        }
        else if ( vizApiVersion == null ) {
          chartOptions.setVizApiVersion( vizApiVersion2 );
        }
      }
    }
  }
  
  /**
   * A true result requires both conditions, so a ccc_* chart already at "3.0" is not treated as
   * legacy again.
   */
  private static boolean isLegacyVizChart( String customChartType, String vizApiVersion) {
    return customChartTypeToModel.containsKey( customChartType ) &&
           (vizApiVersion == null || vizApiVersion.equals( vizApiVersion2 ));
  }

  /**
   * Copies only the known keys from the stored "args" object, converting their formats; all other
   * keys are dropped. Each key has its own try block, so one bad value loses only that key. A
   * missing "args" object throws JSONException to the caller, which then writes "[]".
   */
  private static JSONObject buildVizModelArgs( JSONObject stored ) throws JSONException {
	JSONObject vizArgs = new JSONObject();
	JSONObject args = stored.getJSONObject("args");
	for (Iterator<?> it = args.keys(); it.hasNext(); ) {
		String key = (String) it.next();
		try {
			switch (key) {
			case "shape":
			case "colorSet":
			case "lineLabelsOption":
			case "sliceOrder":
			case "trendName":
			case "trendType":
				vizArgs.put(key, args.getString(key));
				break;

			// Underscore names become camel case, for example "inside_end" becomes "insideEnd".
			// Any other value is copied unchanged.
			case "labelsOption":
				String labelsOption = args.getString(key);
				switch (labelsOption) {
				case "inside_end":
					labelsOption = "insideEnd"; break;
				case "inside_base":
					labelsOption = "insideBase"; break;
				case "outside_end":
					labelsOption = "outsideEnd"; break;
				}
				vizArgs.put(key, labelsOption);
				break;

			case "pattern":
				// The value is lower-cased and hyphens become underscores, so "Dash-Dot" is stored
				// as "dash_dot".
				String ext = args.getString(key).toLowerCase().replace('-', '_');
				vizArgs.put("pattern", ext);
				break;

			case "reverseColors":
			case "emptySlicesHidden":
				// org.json's getBoolean accepts either a boolean or the strings "true" and
				// "false", with any letter case.
				vizArgs.put(key, args.getBoolean(key));
				break;

			case "lineWidth":
			case "trendLineWidth":
				// Widths are read as strings and parsed, so "2" becomes 2. A non-numeric value
				// throws and drops only that key.
				vizArgs.put(key, Integer.parseInt(args.getString(key)));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Returns {"model": {...}}, which the caller wraps in an array. Returns null when no key
	// survived, and the caller then writes "[]".
	if (vizArgs.length() > 0) {
		JSONObject result = new JSONObject();
		result.put("model", vizArgs);
		return result;
	} else
		return null;
  }

  /**
   * In array form the first element is the stored state, and an empty array throws. Any other data
   * is parsed as a single JSON object.
   */
  private static JSONObject getStoredState( UIAttributes uiAttributes ) 
	      throws Exception 
  {
	  String data = uiAttributes.getPluginData();
	  if ( StringUtils.startsWith( data, "[" ) ) {
		  JSONArray ary = new JSONArray( data );
		  if ( ary.length() > 0)
			  return ary.getJSONObject( 0 );
		  else
			  throw new Exception( "No valid stored state." );
	  } else
		  return new JSONObject( data );
  }

  /**
   * Rewrites a link only when its file path, solution and name are all set; any other link is left
   * unchanged.
   */
  private static void rewriteLinkPath( Link link ) {
    if ( link == null ) {
      return;
    }

    // combine fileSolution, filePath and fileName into a single filePath
    if ( link.getFilePath() != null && link.getFileSolution() != null && link.getFileName() != null ) {
      // prepare new filePath
      StringBuilder filePath = new StringBuilder();
      // For example, solution "sales", path "/q1" and name "report" give
      // "/public/sales/q1/report". The result is correct only because the path itself starts with
      // a slash.
      filePath.append( "/public/" ).append( link.getFileSolution() ).append( link.getFilePath() ).append( "/" ).append(
          link.getFileName() );
      link.setFilePath( filePath.toString() );

      // clear other parts
      link.setFileName( null );
      // Clearing the solution and name keeps only the combined filePath, so a later pass finds a
      // part missing and does not prefix the path again.
      link.setFileSolution( null );
    }
  }
}
