/*
 * Static utilities for analyzer reports. They write a report's document as XML through XmlBinder
 * and convert between "/folder/name" text and Path objects. They also copy Report beans by
 * reflection and pick a number format for a measure. Other helpers decide whether totals can be
 * shown for the measures that MeasureHelper offers, build ParameterDescriptor filters from
 * predicates, and classify format shortcuts and time-relative predicates. No state is held between
 * calls.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ParameterDescriptor;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportValidationException;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.report.mdx.MeasureHelper;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.FormatCategoryEnum;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.NumberFormat;
import com.calrodor.analyzer.schema.report.Path;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.FormatPresets;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import mondrian.olap.Cell;
import mondrian.olap.Literal;
import mondrian.olap.Member;
import mondrian.olap.Property;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.reporting.libraries.base.util.StringUtils;

public class ReportHelper {

  protected static final Log log = LogFactory.getLog(ReportHelper.class);

  public static void writeReport(Writer writer, ReportDefinition report) {
    try {
      final XmlBinder xmlBinder = XmlBinder.reportBinder();
      // The report's document has to be wrapped before it is marshalled, because the binder
      // marshals whatever it currently wraps.
      xmlBinder.wrap(report.getDocument());
      xmlBinder.marshalToWriter(writer);
    }
    catch (JAXBException e) {
      // JAXBException is checked, so it is rethrown unchecked and callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static void writeReportToStream(OutputStream stream, ReportDefinition report) {
    try {
      final XmlBinder xmlBinder = XmlBinder.reportBinder();
      xmlBinder.wrap(report.getDocument());
      xmlBinder.marshalToStream(stream);
    }
    catch (JAXBException e) {
      throw new RuntimeException(e);
    }
  }

  public static String pathToString(Path path) {
    final StringBuffer sb = new StringBuffer();
    sb.append(path.getFolder());
    sb.append('/');
    sb.append(path.getName());
    return sb.toString();
  }

  public static Path stringToPath(String pathText) {
    final Path path = new Path();

    // The text is split at the last slash. For "/reports/sales", lastSlash is 8, which gives
    // folder "/reports" and name "sales". Text with no slash is rejected.
    int lastSlash = pathText.lastIndexOf('/');
    if (lastSlash == -1) {
      throw new IllegalArgumentException("A path must always start with a /." +
          "Incorrect name for a Path.");
    }
    path.setFolder(pathText.substring(0, lastSlash + 1));
    // A root folder keeps its slash. For "/sales", the folder is "/" rather than the empty string,
    // and the name is "sales".
    if (!path.getFolder().equals(String.valueOf('/'))) {
      path.setFolder(pathText.substring(0, lastSlash));
    }
    path.setName(pathText.substring(lastSlash + 1));

    return path;
  }

  public static boolean hasPercentFormat(Object propertyFormatValue) {
    boolean hasPercentFormat = false;
    // Only a Literal whose value is a String containing '%' counts. Anything else, including null,
    // gives false.
    if (propertyFormatValue != null && propertyFormatValue instanceof Literal) {
      Literal fmt = (Literal) propertyFormatValue;
      Object value = fmt.getValue();
      if (value instanceof String) {
        String strVal = (String) value;
        if (strVal.contains("%")) {
            hasPercentFormat = true;
        }
      }
    }
    return hasPercentFormat;
  }

  public static boolean hasFormatExpression(Cell cell) {
    String propName = Property.FORMAT_EXP.name;
    Object propertyFormatValue = cell.getPropertyValue(propName);
    return hasPercentFormat(propertyFormatValue);
  }

  // Copies every property that has a setter (and a matching getter) onto a new Report.
  public static Report copyReport(Report report)
      throws IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {

    final Report tmp = new Report();

    // For each public setX, the matching getter is found by turning the leading 's' into 'g'
    // (getX). If no getX exists, isX is used instead. If neither exists, NoSuchMethodException
    // escapes to the caller. Whatever the getter returns is passed straight to the setter on the
    // new Report.
    for (final java.lang.reflect.Method method : Report.class.getMethods()) {
      final String methodName = method.getName();
      if (methodName.startsWith("set")) {
        java.lang.reflect.Method getter;
        try {
          getter = Report.class.getMethod("g" + methodName.substring(1));
        } catch (NoSuchMethodException e) {
          getter = Report.class.getMethod("is" + methodName.substring(3));
        }
        method.invoke(tmp, getter.invoke(report));
      }
    }
    return tmp;
  }

  public static String getFormatString2(
      AnalysisContext context,
      Measure measure,
      AnalysisAreaManager areaManager,
      ReportDefinition report) {
    // The default preset applies unless one of the branches below replaces it. A null measure
    // returns null, not this default.
    String format = FormatPresets.DEFAULT.getValue();

    if (measure == null) {
      return null;
    }

    if (measure.getNumberFormat() != null) {
      NumberFormat nf = measure.getNumberFormat();

      // Expression formats are marked with a "FORMAT_EXPRESSION_" prefix in front of the
      // expression text, so they can be told apart from preset format strings.
      if (nf.getFormatCategory() == FormatCategoryEnum.EXPRESSION) {
        format = "FORMAT_EXPRESSION_" + nf.getFormatExpression();
      } else {
        format = FormatPresets.getNumberFormatString(measure.getNumberFormat());
      }
    }
    else {
      // Without an explicit NumberFormat, the format depends on the measure type. RSUM and RANK
      // keep the default.
      switch(measure.getMeasureTypeEnum()) {
        case VALUE:
          // Only a plain formula that is not a measure reference is looked up in the cube's
          // measure help. If no help is found, the default stays.
          if (!MdxBuilder.isMeasureRef(measure.getFormula())) {
            MeasureHelp help = areaManager
	            .getMeasureHelp(context, report.getCube(), measure.getFormula());
            if (help != null) {
              format = help.getPresentationFieldHelp().getFormatString();
            }
          }
          break;
        case RSUM:
          break;
        case RANK:
          break;
        case PCTOF:
        case PCTRSUM:
          // Both percent-of and running-percent measures use the percentage preset, called with
          // the argument 2.
          format = FormatPresets.PERCENTAGE.getValue(2);
          break;
      }
    }

    return format;
  }

  public static boolean isRankMeasure(Measure m) {
    boolean isRankMeasure = false;
    MeasureTypeEnum measureType = m.getMeasureTypeEnum();
    // This is true for RANK, RSUM and PCTRSUM. PCTOF is not included.
    if (measureType == MeasureTypeEnum.RANK
                || measureType == MeasureTypeEnum.RSUM
                || measureType == MeasureTypeEnum.PCTRSUM) {
        isRankMeasure = true;
    }
    return isRankMeasure;
  }

    /**
     * Decides whether a measure's summary is shown, given which axes are showing. A summary can be
     * hidden only for a measure that has a summary facet and is rank-like as judged by
     * isRankMeasure. ROWS summaries are hidden when columns are showing, and COLS summaries are
     * hidden when rows are showing. LABEL summaries are hidden when their break attribute sits on
     * the axis opposite the one showing. Every other case stays visible.
     */
    private static boolean isSummaryVisible(ReportDefinition report, Measure measure,
                                           boolean colsShowing, boolean rowsShowing) {
        boolean isVisible = true;

        if (measure.getSummaryFacet() != null) {
            SummaryAcrossEnum sae = measure.getSummaryFacet()
                    .getSummaryAcrossEnum();
            if (isRankMeasure(measure)) {
                if (sae == SummaryAcrossEnum.ROWS && colsShowing) {
                    isVisible = false;
                } else if (sae == SummaryAcrossEnum.COLS && rowsShowing) {
                    isVisible = false;
                } else if (sae == SummaryAcrossEnum.LABEL) {
                    String breakAttributeId = measure.getSummaryFacet()
                            .getBreakAttributeFormula();
                    if (colsShowing
                            && (report.hasRowAttribute(breakAttributeId))) {
                        isVisible = false;
                    } else if (rowsShowing
                            && (report
                            .hasColumnAttribute(breakAttributeId))) {
                        isVisible = false;
                    }
                }
            }
        }

        return isVisible;
    }

  public static boolean isTotalSupported(ReportDefinition report, Measure rotation,
                                            boolean isColumns,
                                            boolean isRows) {
    // Totals are supported exactly when no candidate measure has a hidden summary.
    boolean hasUnsupported = findUnsupportedMeasure(report, rotation, isColumns, isRows) != null;
    return !hasUnsupported;
  }

  public static Measure findUnsupportedMeasure(ReportDefinition report, Measure rotation,
                                            boolean isColumns,
                                            boolean isRows) {
      Measure unsupported = null;
      MeasureHelper measureHelper = new MeasureHelper(report);
      // The candidates are checked in MeasureHelper's order. Null candidates count as visible, and
      // the first candidate with a hidden summary is returned. If there is none, the result is
      // null.
      for (final Measure m : measureHelper.getMeasureCandidates(rotation)) {
          boolean isVisible = true;
          if (m != null) {
              isVisible = isSummaryVisible(report, m, isColumns, isRows);
          }
          if (!isVisible) {
              unsupported = m;
              break;
          }
      }
      return unsupported;
  }

  public static void validateMeasure(ReportDefinition report, Measure measure, String errorMessage) {
    MeasureHelper measureHelper = new MeasureHelper(report);
    if (measureHelper.isInvalidMeasure(measure)) {
      // The caller's message becomes the exception text unchanged.
      throw new ReportValidationException(errorMessage);
    }
  }

  public static String getMemberFormat(Member member) {
    String format = FormatPresets.DEFAULT.getValue();
    String propName = Property.FORMAT_EXP.name;
    Object formatValue = member.getPropertyValue(propName);
    // A member format is used only when it is a non-empty String literal. Anything else falls back
    // to the default preset.
    if (formatValue != null && formatValue instanceof Literal) {
      Literal formatLiteral = (Literal) formatValue;
      Object value = formatLiteral.getValue();
      if ((value instanceof String) && (((String) value).length() != 0)) {
        format = (String) value;
      }
    }
    return format;
  }
  
  public static ParameterDescriptor buildPredicateFilter(String hierarchy, Predicate predicate) {
    ParameterDescriptor descriptor;

    // The predicate's parameter name serves as both the descriptor's name and its label.
    descriptor = new ParameterDescriptor(predicate.getParameterName());
    descriptor.setLevel(hierarchy);
    descriptor.setLabel(predicate.getParameterName());
    descriptor.setOperator(predicate.getOperatorEnum());

    if (predicate.getContainsExpression().size() > 0) {
      List<String> values = new ArrayList<String>();
      // The contains expressions are copied into a new list, so the descriptor does not hold the
      // predicate's own list.
      for (String s : predicate.getContainsExpression()) {
        values.add(s);
      }
      descriptor.setValues(values);
    }

    if (predicate.getMember().size() > 0) {
      List<String> members = new ArrayList<String>();
      for (com.calrodor.analyzer.schema.report.Member m : predicate.getMember()) {
        // Members with an empty formula are skipped. The rest are reduced by
        // MdxBuilder.getLastBracketed.
        if (!StringUtils.isEmpty(m.getFormula())) {
          String mf = m.getFormula();
          mf = MdxBuilder.getLastBracketed(mf);
          members.add(mf);
        }
      }
      // This runs after the contains values are set. When a predicate has both kinds of values,
      // the member list replaces the contains expressions.
      descriptor.setValues(members);
    }
    
    return descriptor;
  }
  
  public static boolean isColorScale(FormatShortcutEnum formatShortcutEnum) {
	  boolean isColorScale = false;
	  
	  // Only these four colour-scale shortcuts return true. Every other shortcut falls to the
	  // default and returns false.
	  switch (formatShortcutEnum) {
	  case COLOR_SCALE_B_Y_R:
	  case COLOR_SCALE_R_Y_B:
	  case COLOR_SCALE_G_Y_R:
	  case COLOR_SCALE_R_Y_G:
	  	isColorScale = true;
	  	break;
	  default:
	  	isColorScale = false;
	  	break;
	  }
	  
	  return isColorScale;
  }  
  
  public static boolean isTrendArrow(FormatShortcutEnum formatShortcutEnum) {
	  boolean isTrendArrow = false;
	  
	  switch (formatShortcutEnum) {
	  case TREND_ARROW_GR:
	  case TREND_ARROW_RG:
	  	isTrendArrow = true;
	  	break;
	  default:
	  	isTrendArrow = false;
	  	break;	  	
	  }
	  
	  return isTrendArrow;
  }
  
  public static boolean isDataBar(FormatShortcutEnum formatShortcutEnum) {
	  boolean isDataBar = false;
	  
	  switch (formatShortcutEnum) {
	  case DATA_BAR_RED:
	  case DATA_BAR_GREEN:
	  case DATA_BAR_BLUE:
	  	isDataBar = true;
	  	break;
	  default:
	  	isDataBar = false;
	  	break;
	  }
	  
	  return isDataBar;
  }
  
  public static boolean isTimeRelative(Predicate predicate) {
	  boolean isTimeRelative = false;
	  
	  // Five relative-time operators always count as time-relative. EQUAL counts only when the
	  // predicate has at least one member and the first member has a null formula. An EQUAL with
	  // no members returns false.
	  PredicateOperatorEnum operator = predicate.getOperatorEnum();
	  
	  // check if it's  a time relative operator
	  if ((operator == PredicateOperatorEnum.TIME_AGO) ||
		  (operator == PredicateOperatorEnum.TIME_AHEAD) ||
		  (operator == PredicateOperatorEnum.TIME_RANGE_NEXT) ||
		  (operator == PredicateOperatorEnum.TIME_RANGE_PREV) ||
		  (operator == PredicateOperatorEnum.TIME_YAGO)) {
	  
		  isTimeRelative = true;
	  } else if (operator == PredicateOperatorEnum.EQUAL) {
		  // check if it's  a time relative equals
		  if ((predicate.getMember().size() > 0) && (predicate.getMember().get(0).getFormula() == null)) {
			  isTimeRelative = true;
		  }
	  }	  
	  	  
	  return isTimeRelative;
  }  
}
