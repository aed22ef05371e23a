/*
 * Orders a report's measures so that each one is solved after the measures it references, and
 * answers whether a measure reaches given measure types through those references. The constructor
 * indexes every measure by ID, rejecting duplicates. It then records, for each measure, the
 * measures its expression or formula refers to. resolveOrder repeatedly takes a measure with no
 * remaining references and strips it from the others, giving a topological order. That consumes
 * the dependencies map, which the type-checking and lookup methods walk as the constructor built
 * it.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.util.ReportUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDXMeasureDependencyResolver implements Serializable {
  
  private static final long serialVersionUID = 5569910174167354278L;

  /**
   * Source of the measure list for both building the graph and ordering; the rank check iterates
   * getMeasures() instead.
   */
  private ReportDefinition report;
  
  /**
   * Filled in the constructor and never shrunk, so its size is the number of distinct measures
   * that resolveOrder must emit.
   */
  private Map<String, Measure> measuresById = new HashMap<String, Measure>();
  
  /**
   * Measure ID to the measures it references directly, keyed by their IDs. An empty inner map
   * means nothing is left unresolved for that measure.
   */
  private Map<String, Map<String, Measure>> dependencies = new HashMap<String, Map<String, Measure>>();
  
  public MDXMeasureDependencyResolver (ReportDefinition report) {
    this.report = report;
    buildDependencies();
  }
  
  /**
   * Creates the entry even when m is null; the constructor relies on this to register measures
   * that reference nothing.
   */
  private void addDependency(String measuresId, Measure m) {
    Map<String, Measure> dep = dependencies.get(measuresId);
    if (dep == null) {
      dep = new HashMap<String, Measure>();
      dependencies.put(measuresId, dep);
    }
    if (m != null) {
      dep.put(m.getId(), m);
    }
  }
  
  /**
   * Once a measure is ordered, measures that were only waiting on it end up with empty maps and
   * become eligible.
   */
  private void removeDependanciesOn(String measuresId) {
    for (Map<String, Measure> dep : dependencies.values()) {
      dep.remove(measuresId);
    }
  }
  
  /**
   * Returns the first ready key in HashMap iteration order, so ties among ready measures are not
   * broken by report order. Returns null when no remaining entry is ready.
   */
  private String getNextMeasure() {
    for (Map.Entry<String, Map<String, Measure>> depEntry: dependencies.entrySet()) {
      Map<String, Measure> dep = depEntry.getValue();
      if (dep.isEmpty()) {
        return depEntry.getKey();
      }
    }
    
    return null;
  }
  
  /**
   * The formula here is a measure ID. An ID not in the index throws instead of silently adding no
   * dependency.
   */
  private Measure getMeasureByFormula(String formula) {
    Measure m = measuresById.get(formula);
    if (m == null) {
      throw new IllegalStateException("Reference to non-existent measure with ID: " + formula);
    }
    return m;
  }
  
  /**
   * Indexing all IDs before reading references lets a measure refer to one listed after it.
   */
  private void buildDependencies() {
    List<Measure> measures = report.getMeasureList();
    
    for (Measure m: measures) {
      if (measuresById.containsKey(m.getId())) {
        throw new IllegalStateException("Invalid report definition.  Duplicate measure IDs: " + m.getId());
      }
      measuresById.put(m.getId(), m);
    }
  
    for (Measure m: measures) {
      // Ensures every measure has an entry, so measures without references are still emitted by
      // resolveOrder.
      addDependency(m.getId(), null);
      MeasureTypeEnum measureTypeEnum = m.getMeasureTypeEnum();
      switch (measureTypeEnum) {
        case EXPRESSION:
          // Each referenced ID becomes a dependency; repeated references to one measure collapse
          // because the inner map is keyed by ID.
          for (String r: MDXParseUtil.parseExpressionForMeasureReferences(m.getExpression())) {
            addDependency(m.getId(), getMeasureByFormula(r));
          }
          break;                  
        case VALUE:
        case TREND:
        case PCTOF:
        case RSUM:
        case PCTRSUM:
        case RANK:
          String formula = m.getFormula();
          // A formula that is not a measure reference adds no dependency.
          if (MDXParseUtil.isMeasureRef(formula)) {
            addDependency(m.getId(), getMeasureByFormula(formula));
          }
          break;
        default:
          throw new IllegalStateException("Unknown measure type: " + measureTypeEnum);
      }
    }
  }
  
  /**
   * Resolves measure dependencies in the report and provides the measures
   * in proper solve order.
   * 
   * @return List<Measure>
   */
  List<Measure> resolveOrder() {
    List<Measure> measures = report.getMeasureList();
    List<Measure> mOrder = new ArrayList<Measure>();
    
    // Returns the report's own list, not a new one, when there are no measures.
    if (measures.size() == 0) {
      return measures;  //Nothing to do if no measures.
    }
    
    // Example: A = B + C, B refers to C, C has no reference. The map starts as {A:{B,C}, B:{C},
    // C:{}}. The first pass takes C, leaving A:{B}, B:{}. Then B, then A, giving C, B, A.
    do {
      String measureId = getNextMeasure();
      // Entries remain but none is empty, as when A refers to B and B refers to A.
      if (measureId == null) {
        throw new IllegalStateException("Unable to resolve measure dependencies in report.  Circular dependency?");
      }
      dependencies.remove(measureId);
      removeDependanciesOn(measureId);
      mOrder.add(measuresById.get(measureId));
    } while (mOrder.size() != measuresById.size());

    return mOrder;
  }
    
  /**
   * Depth-first search: true as soon as the measure itself or any measure reachable through
   * references has a type in toFind.
   */
  private boolean checkForMeasureTypes(Measure measure,
      Set<MeasureTypeEnum> toFind) {

    if (toFind.contains(measure.getMeasureTypeEnum())) {
      return true;
    }
    
    //Recursively check dependancies.
    for (Measure m : dependencies.get(measure.getId()).values()) {
      if (checkForMeasureTypes(m, toFind)) {
        return true;
      }
    }
        
    return false;
  }
  
  /**
   * Recursively determines if any of the measures in the report depend on
   * a RANK based summary measure.
   */
  public boolean reportContainsRankBasedSummaryMeasure() {
    boolean found = false;
    
    Set<MeasureTypeEnum> toFind = new HashSet<MeasureTypeEnum>();
    toFind.add(MeasureTypeEnum.PCTRSUM);
    toFind.add(MeasureTypeEnum.RSUM);
    toFind.add(MeasureTypeEnum.RANK);
    
    // Stops at the first measure whose reference chain reaches PCTRSUM, RSUM or RANK.
    for (Measure m : report.getMeasures()) {
      if (checkForMeasureTypes(m, toFind)) {
        found = true;
        break;
      }
    }
    
    return found;
  }
  
  /**
   * Returns true if the given formula resolves to a measure that depends on a
   * "PCTOF", "RANK" or a "RSUM" or a "PCTRSUM" type measure.
   */
  public boolean formulaDependsOnSummaryMeasure(String formula) {
    // Formulas that are not measure references return false without consulting the index.
    if (!MDXParseUtil.isMeasureRef(formula)) {
      return false;
    }

    Set<MeasureTypeEnum> toFind = new HashSet<MeasureTypeEnum>();
    toFind.add(MeasureTypeEnum.PCTOF);
    toFind.add(MeasureTypeEnum.PCTRSUM);
    toFind.add(MeasureTypeEnum.RSUM);
    toFind.add(MeasureTypeEnum.RANK);
    
    // The formula string is used directly as the measure ID key.
    Measure m = measuresById.get(formula);
    if (checkForMeasureTypes(m, toFind)) {
      return true;
    }

    return false;
  }
  
  /**
   * Returns true if the given measure's dependencies lead it to resolve to a measure with formula
   * using a trend.
   */
  public boolean measureDependsOnTrend(Measure measure) {
    Set<MeasureTypeEnum> toFind = new HashSet<MeasureTypeEnum>();
    toFind.add(MeasureTypeEnum.TREND);
    if (checkForMeasureTypes(measure, toFind)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns true if a the given measure depends on a measure that is of type RSUM or PCTRSUM.
   */
  public boolean measureDependsOnRSUM(Measure measure) {
    Set<MeasureTypeEnum> toFind = new HashSet<MeasureTypeEnum>();
    toFind.add(MeasureTypeEnum.RSUM);
    toFind.add(MeasureTypeEnum.PCTRSUM);
    if (checkForMeasureTypes(measure, toFind)) {
      return true;
    }

    return false;
  }  
  
  /**
   * Running summary measures return themselves. Expression and trend measures recurse into their
   * direct references, and other types contribute nothing. A measure reached by two paths appears
   * twice.
   */
  public List<Measure> findMeasuresToCheckTotalSupport(Measure m) {
    List<Measure> toCheck = new ArrayList<Measure>();
    
    if (ReportUtil.isRunningSummary(m)) {
      toCheck.add(m);
    } else if (m.getMeasureTypeEnum() == MeasureTypeEnum.EXPRESSION ||
        m.getMeasureTypeEnum() == MeasureTypeEnum.TREND) {
      for (Measure subM : dependencies.get(m.getId()).values()) {
        toCheck.addAll(findMeasuresToCheckTotalSupport(subM));
      }
    }
    
    return toCheck;
  }
  
  /**
   * Returns the measures the given measure depends on, directly or, when recursive,
   * down to the leaf measures.
   * 
   *  If we finally get to a leaf node, we can return a list containing just the leaf. 
   */
  public List<Measure> findMeasureDependency(Measure m, boolean recursive) {
    // A measure with no entry or no references counts as its own leaf. Non-recursive mode returns
    // direct references. Recursive mode returns only leaves: for A→B→C it returns [C], and a
    // shared leaf reached twice is listed twice.
    Map<String, Measure> dep = dependencies.get(m.getId());
    List<Measure> measureList = new ArrayList<Measure>();
    
    if (dep == null || dep.size() == 0) {
      measureList.add(m);
      return measureList;
    }
    
    if (recursive == false) {
      for (Measure cur : dep.values()) {
        measureList.add(cur);
      }
    } else {
      for (Measure cur : dep.values()) {
        measureList.addAll(findMeasureDependency(cur, true));
      }
    }
    
    return measureList;
  }
  
}
