/*
 * Static helpers around a report definition: writing its Report to XML, copying a Report bean by
 * pairing each public setter with its getter, choosing a number format string for a measure or
 * OLAP member, deciding whether totals can be shown when running-summary measures are involved,
 * building a FilterDefinition from a predicate, classifying format shortcuts, and mapping OLAP
 * failures to report exceptions. The total checks form a chain: isTotalSupported calls
 * findUnsupportedMeasure, which asks MDXMeasureDependencyResolver for the measures to check and
 * tests each with isSummaryIncluded. translateException walks a cause chain and throws on the
 * first failure it recognises.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.FilterDefinition;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.ReportSettingsException;
import com.calrodor.analyzer.report.RequestException;
import com.calrodor.analyzer.report.RequestWrapperException;
import com.calrodor.analyzer.report.mdx.MDXMeasureDependencyResolver;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.FormatCategoryEnum;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.NumberFormat;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.NumberFormatPattern;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapException;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;
import org.pentaho.reporting.libraries.base.util.StringUtils;

@SuppressWarnings("deprecation")
public class ReportUtil implements Serializable {

  private static final long serialVersionUID = -6493694927562730110L;

  @SuppressWarnings("unused")
  protected static final Log LOG = LogFactory.getLog(ReportUtil.class);

  /**
   * The Report element must be set on the XMLUtil instance before print is called; a JAXB failure
   * is rethrown as an unchecked RuntimeException, so callers see no checked exception.
   */
  public static void writeXml(final Writer writer, final ReportDefinition report) {
    try {
      XMLUtil util = XMLUtil.getXMLUtilReportInstance();
      util.setElement(report.getReport());
      util.print(writer);
    } catch (JAXBException readException) {
      throw new RuntimeException(readException);
    }
  }

  /**
   * Same sequence as the Writer overload, but the XML is printed to a byte stream.
   */
  public static void writeXml(final OutputStream out, final ReportDefinition report) {
    try {
      XMLUtil util = XMLUtil.getXMLUtilReportInstance();
      util.setElement(report.getReport());
      util.print(out);
    } catch (JAXBException readException) {
      throw new RuntimeException(readException);
    }
  }

  public static Report copyReport(Report source) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    Report report = new Report();
    // Use reflection to set all fields on the report
    Method[] methods = Report.class.getMethods();
    for (Method method : methods) {

      String methodName = method.getName();
      // Each public setter, inherited ones included, is paired with a getter on the same Report
      // class, and the getter's result on the source is passed to the setter on the new instance.
      if (methodName.startsWith("set")) {

        Method getter;
        try {
          // Replacing the leading "s" with "g" maps "setName" to "getName"; when no such method
          // exists, the next line maps it to "isName" for boolean properties.
          getter = Report.class.getMethod("g" + methodName.substring(1));
        } catch (NoSuchMethodException e) {
          // If neither getter exists, this lookup's NoSuchMethodException leaves the method, so
          // the copy is abandoned.
          getter = Report.class.getMethod("is" + methodName.substring(3));
        }

        Object getterReturn = getter.invoke(source);

        method.invoke(report, getterReturn);
      }
    }
    return report;
  }

  public static String getMeasureFormat(AnalysisContext reportContent, Measure measure, AnalysisAreaManager areaManager, ReportDefinition reportDefinition) {
    String measureFmt = NumberFormatPattern.DEFAULT.getPattern();

    if (measure == null) {
      // A null measure yields null, not the default pattern that measureFmt was set to.
      return null;
    }

    // An explicit number format takes precedence over anything derived from the measure type.
    if (measure.getNumberFormat() != null) {
      NumberFormat format = measure.getNumberFormat();
      if (format.getFormatCategory() == FormatCategoryEnum.EXPRESSION) {
        String expression = format.getFormatExpression();
        if (expression != null && !expression.isEmpty()) {
          // An EXPRESSION category gives the expression behind a "FORMAT_EXPRESSION_" prefix; a
          // null or empty expression keeps the default pattern.
          measureFmt = "FORMAT_EXPRESSION_" + format.getFormatExpression();
        }
      } else {
        measureFmt = NumberFormatPattern.toPattern(measure.getNumberFormat());
      }
    } else {
      switch (measure.getMeasureTypeEnum()) {
        case VALUE:
          // Only a VALUE measure whose formula is not a measure reference is looked up in the
          // cube's schema help; when no help is found, the default pattern stays.
          if (!MDXParseUtil.isMeasureRef(measure.getFormula())) {
            MeasureHelp mh = areaManager.getMeasureHelp(reportContent, reportDefinition.getCube(), measure.getFormula());
            if (mh != null) {
              measureFmt = mh.getPresentationFieldHelp().getFormatString();
            }
          }
          break;
        case PCTOF:
        case PCTRSUM:
          // Percentage-of and percentage running-sum measures always get a percentage pattern with
          // two decimals.
          measureFmt = NumberFormatPattern.PERCENTAGE.formatWithDecimals(2);
          break;
        default:
          break;
      }
    }

    return measureFmt;
  }

  /**
   * RANK, RSUM and PCTRSUM count as running summaries; the measure must not be null.
   */
  public static boolean isRunningSummary(Measure measure) {
    boolean result = false;

    MeasureTypeEnum measureTypeEnum = measure.getMeasureTypeEnum();

    if (measureTypeEnum == MeasureTypeEnum.RANK ||
        measureTypeEnum == MeasureTypeEnum.RSUM ||
        measureTypeEnum == MeasureTypeEnum.PCTRSUM) {
      result = true;
    }

    return result;
  }

  /**
   * Returns false only for a running-summary measure whose summary facet runs along an axis being
   * totalled. For example, an RSUM across ROWS checked with rows=true gives false, but with
   * rows=false and cols=true gives true; LABEL blocks when the break attribute sits on a requested
   * axis.
   */
  private static boolean isSummaryIncluded(ReportDefinition reportDefinition, Measure measure, boolean rows, boolean cols) {

    boolean result = true;

    if (measure.getSummaryFacet() != null) {
      SummaryAcrossEnum summaryAcrossEnum = measure.getSummaryFacet().getSummaryAcrossEnum();
      if (isRunningSummary(measure)) {
        if (summaryAcrossEnum == SummaryAcrossEnum.ROWS && rows) {
          result = false;
        } else if (summaryAcrossEnum == SummaryAcrossEnum.COLS && cols) {
          result = false;
        } else if (summaryAcrossEnum == SummaryAcrossEnum.LABEL) {
          String breakAttributeFormula = measure.getSummaryFacet().getBreakAttributeFormula();
          if (rows && reportDefinition.hasRowAttribute(breakAttributeFormula)) {
            result = false;
          } else if (cols && reportDefinition.hasColumnAttribute(breakAttributeFormula)) {
            result = false;
          }
        }
      }
    }

    return result;
  }

  public static boolean isTotalSupported(ReportDefinition reportDefinition, Measure measure, boolean rows, boolean cols) {
    boolean result = true;

    Measure foundMeasure = findUnsupportedMeasure(reportDefinition, measure, rows, cols);
    if (foundMeasure != null) {
      result = false;
    }

    return result;
  }

  public static Measure findUnsupportedMeasure(ReportDefinition reportDefinition, Measure startMeasure, boolean rows, boolean cols) {

    Measure result = null;

    // A null entry leaves isSummary at its previous value, which is always true at that point
    // because a false result breaks the loop, so null entries are passed over.
    boolean isSummary = true;
    MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(reportDefinition);
    // The result is the first listed measure that blocks the total, or null when none does.
    List<Measure> foundDependencies = resolver.findMeasuresToCheckTotalSupport(startMeasure);
    for (Measure measure : foundDependencies) {
      if (measure != null) {
        isSummary = ReportUtil.isSummaryIncluded(reportDefinition, measure, rows, cols);
      }
      if (!isSummary) {
        result = measure;
        break;
      }
    }

    return result;
  }

  public static void rejectRsumDependency(ReportDefinition reportDefinition, Measure measure, String errorKey) {
    MDXMeasureDependencyResolver resolver = new MDXMeasureDependencyResolver(reportDefinition);
    // The errorKey is passed as the ReportException message.
    if (resolver.measureDependsOnRSUM(measure)) {
      throw new ReportException(errorKey);
    }
  }

  public static String getMemberFormat(Member member) {
    String result = NumberFormatPattern.DEFAULT.getPattern();
    // With a null default, getFormattedProperty returns null for a missing, empty or "null" format
    // string, so this method returns null when the member has no usable format.
    result = getFormattedProperty(member, Property.StandardCellProperty.FORMAT_STRING);
    if (result != null && result.isEmpty()) {
      result = NumberFormatPattern.DEFAULT.getPattern();
    }
    return result;
  }

  public static FilterDefinition createReportFilter(AnalysisContext reportContent, ReportDefinition reportDefinition, AttributeHelp attributeHelp, Predicate predicate) {

    // The predicate's parameter name serves as both the filter name and its display name, and the
    // attribute formula becomes the default value.
    FilterDefinition fd = new FilterDefinition(predicate.getParameterName());
    fd.setDefaultValue(attributeHelp.getFormula());
    fd.setDisplayName(predicate.getParameterName());
    fd.setOperator(predicate.getOperatorEnum());

    // Value lists are set in order and each later step replaces the earlier list, so numeric
    // operands override member values, which override contains expressions.
    if (predicate.getContainsExpression().size() > 0) {
      List<String> expressions = new ArrayList<String>();
      for (String expr : predicate.getContainsExpression()) {
        expressions.add(expr);
      }
      fd.setValues(expressions);
    }

    if (predicate.getMember().size() > 0) {
      List<String> fValues = new ArrayList<String>();
      for (com.calrodor.analyzer.schema.report.Member member : predicate.getMember()) {
        // A member with a formula contributes the base token of that formula.
        if (!StringUtils.isEmpty(member.getFormula())) {
          fValues.add(MDXParseUtil.getBaseToken(member.getFormula()));
        } else {
          if (predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AGO ||
              predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_AHEAD ||
              predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_NEXT ||
              predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_RANGE_PREV ||
              predicate.getOperatorEnum() == PredicateOperatorEnum.TIME_YAGO) {
            // Relative time operators store the member's position as text, so these members must
            // carry a position.
            fValues.add(member.getPos().toString());
          } else if (predicate.getOperatorEnum() == PredicateOperatorEnum.EQUAL) {
            // For EQUAL without a formula, the position is resolved to a time member name through
            // the attribute's hierarchy level; members under other operators add nothing.
            if (member.getPos() != null) {
              Level hl = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager().getHierarchyLevel(reportContent, reportDefinition.getCube(), attributeHelp.getFormula());
              String fullyQualifiedName = MDXParseUtil.getTimeMemberByFormat(hl, attributeHelp, attributeHelp.getType(), member.getPos().intValue());
              fValues.addAll(Arrays.asList(fullyQualifiedName));
            }
          }
        }
      }
      fd.setValues(fValues);
    }

    if (predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_BETWEEN) {
      List<String> values = new ArrayList<String>();
      // NUMERIC_BETWEEN stores two operands, lower then upper as held in op1 and op2; the
      // single-sided comparisons below store op1 only.
      values.add(MDXParseUtil.convertDoubleToString(predicate.getOp1()));
      values.add(MDXParseUtil.convertDoubleToString(predicate.getOp2()));
      fd.setValues(values);
    } else if (predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_GREATER_THAN ||
        predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_GREATER_THAN_EQUAL ||
        predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_LESS_THAN ||
        predicate.getOperatorEnum() == PredicateOperatorEnum.NUMERIC_LESS_THAN_EQUAL) {
      List<String> values = new ArrayList<String>();
      values.add(MDXParseUtil.convertDoubleToString(predicate.getOp1()));
      fd.setValues(values);
    }

    return fd;
  }

  public static boolean isColorScale(FormatShortcutEnum fsEnum) {
    // Switching on a null enum throws NullPointerException, as in the two methods below.
    switch (fsEnum) {
      case COLOR_SCALE_B_Y_R:
      case COLOR_SCALE_R_Y_B:
      case COLOR_SCALE_G_Y_R:
      case COLOR_SCALE_R_Y_G:
        return true;
    }
    return false;
  }

  public static boolean isTrendArrow(FormatShortcutEnum fsEnum) {
    switch (fsEnum) {
      case TREND_ARROW_GR:
      case TREND_ARROW_RG:
        return true;
    }
    return false;
  }

  public static boolean isDataBar(FormatShortcutEnum fsEnum) {
    switch (fsEnum) {
      case DATA_BAR_RED:
      case DATA_BAR_GREEN:
      case DATA_BAR_BLUE:
        return true;
    }
    return false;
  }

  public static boolean isSingleMemberOrTime(Predicate predicate) {
    PredicateOperatorEnum op = predicate.getOperatorEnum();
    // Relative time operators always count; EQUAL counts only when its first member has no
    // formula, matching the position-based branch of createReportFilter, and an empty member list
    // gives false.
    if (op == PredicateOperatorEnum.TIME_AGO ||
        op == PredicateOperatorEnum.TIME_AHEAD ||
        op == PredicateOperatorEnum.TIME_RANGE_NEXT ||
        op == PredicateOperatorEnum.TIME_RANGE_PREV ||
        op == PredicateOperatorEnum.TIME_YAGO) {
      return true;
    } else if (op == PredicateOperatorEnum.EQUAL && predicate.getMember().size() > 0 && predicate.getMember().get(0).getFormula() == null) {
      return true;
    }
    return false;
  }

  public static String getFormattedProperty(Member member, Property prop) {
    return getFormattedProperty(member, prop, null);
  }

  public static String getFormattedProperty(Member member, Property prop, String defaultValue) {
    String result = defaultValue;
    try {
      // An OlapException is rethrown unchecked; a null, empty or literal "null" value is replaced
      // by defaultValue.
      result = member.getPropertyFormattedValue(prop);
    } catch (OlapException e) {
      throw new RuntimeException(e);
    }

    if (result == null || result.isEmpty() || result.equals("null")) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Translates the given {@link Throwable}, or one of its causes, to the corresponding report exception and throws it.
   *
   * @param reportRequest the request the exception belongs to
   * @param throwable     {@link Throwable} cause for throwing a report exception
   * @return the innermost cause when no matching report exception was found
   */
  public static Throwable translateException(final ReportRequest reportRequest, Throwable throwable) {
    LocalizationService localizationService = AnalyzerLifecycleListener.getInstance().getLocalizationService();

    // An interrupted thread turns any throwable into a RequestException before the cause chain is
    // examined; isInterrupted does not clear the flag.
    if (Thread.currentThread().isInterrupted()) {
      throw new RequestException(reportRequest);
    }

    while (true) {
      // OlapException is matched by its SQL state, other throwables by a substring of their class
      // name: resource limits give RequestWrapperException, timeouts ReportSettingsException,
      // evaluation errors a localized ReportException.
      if (throwable instanceof OlapException) {
        final String sqlState = ((OlapException) throwable).getSQLState();
        if ("ResourceLimitExceeded".equals(sqlState)) {
          throw new RequestWrapperException(reportRequest, throwable);
        } else if ("QueryTimeout".equals(sqlState)) {
          throw new ReportSettingsException(reportRequest, throwable);
        } else if ("EvaluationException".equals(sqlState)) {
          throw new ReportException(localizationService.getString("ReportErrorMissingAggregator"), throwable);
        }
      } else if (throwable.getClass().getName().contains("MondrianEvaluationException")) {
        throw new ReportException(localizationService.getString("ReportErrorMissingAggregator"), throwable);
      } else if (throwable.getClass().getName().contains("ResourceLimitExceededException")) {
        throw new RequestWrapperException(reportRequest, throwable);
      } else if (throwable.getClass().getName().contains("QueryTimeoutException")) {
        throw new ReportSettingsException(reportRequest, throwable);
      }

      // The walk stops at the innermost cause or at a throwable that names itself as its cause,
      // and that throwable is returned when nothing matched.
      if (throwable.getCause() != null && !throwable.equals(throwable.getCause())) {
        throwable = throwable.getCause();
      } else {
        break;
      }
    }
    return throwable;
  }
}
