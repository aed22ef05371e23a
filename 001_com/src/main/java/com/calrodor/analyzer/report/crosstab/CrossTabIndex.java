/*
 * Collects crosstab cells keyed by their row and column MemberTuples, then builds ordered row and
 * column lists for rendering. Each cell goes through addCell, which stores it under both tuples'
 * unique keys, gathers row tuples in a sorted set and keeps a running total per column tuple.
 * prepare must run once after all cells are added and before getRows, getColumns, getRow or
 * getColumn, whose lists stay null until then. Rows follow MemberTuple.compareTo; columns do too
 * unless some cell carried a sort order, in which case TupleComparator orders them by their
 * totals.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.report.mdx.MemberComparator;
import com.calrodor.analyzer.schema.report.SortOrderEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.olap4j.Cell;
import org.olap4j.metadata.Member;

/**
 * CrossTabIndex is the index of all distinct ordered MemberTuples on both axes of a crosstab
 * and the values of their cells. When a sort order is given, the column MemberTuples
 * are ordered according to their aggregate values.
 */
class CrossTabIndex {
  private List<MemberTuple> rows, columns;
  /**
   * The TreeSet compares with MemberTuple.compareTo, so two row tuples that compare as 0 are kept
   * once even when their unique keys differ.
   */
  private TreeSet<MemberTuple> rowSet = new TreeSet<MemberTuple>();
  private SortOrderEnum sortOrder = SortOrderEnum.NONE;
  /**
   * Every column tuple seen gets a key here even without a sort order, so the key set is also the
   * set of distinct columns; values stay null unless sorting is requested.
   */
  private Map<MemberTuple, Double> totals = new HashMap<MemberTuple, Double>();
  private AnalysisContext context;
  private Map<String, CellEntry> cellMap = new HashMap<String, CellEntry>();

  CrossTabIndex(AnalysisContext context) {
    this.context = context;
  }

  MemberTuple getRow(int index) {
    return rows.get(index);
  }

  List<MemberTuple> getRows() {
    return rows;
  }

  MemberTuple getColumn(int index) {
    return columns.get(index);
  }

  List<MemberTuple> getColumns() {
    return columns;
  }

  CellEntry getCell(MemberTuple rowTuple, MemberTuple columnTuple) {
    // The key concatenates both unique keys, each ending in ~, e.g. [A]~ plus [M]~ gives [A]~[M]~.
    return cellMap.get(rowTuple.getUniqueKey() + columnTuple.getUniqueKey());
  }

  void addCell(Number value, MemberTuple rowTuple, MemberTuple columnTuple, SortOrderEnum sortOrder, Cell cell) {
    if (rowTuple == null) {
      throw new IllegalArgumentException();
    }
    // wrap up the cell entry
    CellEntry entry = new CellEntry(new MemberTuple[] {rowTuple, columnTuple}, cell, value);
    cellMap.put(rowTuple.getUniqueKey() + columnTuple.getUniqueKey(), entry);

    rowSet.add(rowTuple);

    // calculate the column totals
    if (sortOrder != SortOrderEnum.NONE) {
      // The first value seen becomes the total and later non-null values are added; a null value
      // leaves the total unchanged, and a total that starts null stays null. For example 2, then
      // null, then 3 gives 5.
      Double entryValue = value==null? null : value.doubleValue();
      Double columnTotal = (Double) totals.get(columnTuple);
      if (columnTotal == null) {
        columnTotal = entryValue;
      } else {
        if (columnTotal != null && entryValue != null)
          columnTotal += entryValue;
      }
      totals.put(columnTuple, columnTotal);
    }
    else if (!totals.containsKey(columnTuple)) {
      totals.put(columnTuple, null);
    }

    // save the sort order
    if (sortOrder != SortOrderEnum.NONE) {
      // The last non-NONE sort order passed in applies to all columns in prepare.
      this.sortOrder = sortOrder;
    }
  }

  void prepare() {
    rows = new ArrayList<MemberTuple>();
    rows.addAll(rowSet);
    rows = Collections.unmodifiableList(rows);
    columns = new ArrayList<MemberTuple>();
    if (sortOrder == SortOrderEnum.NONE) {
      TreeSet tmp = new TreeSet();
      tmp.addAll(totals.keySet());
      columns.addAll(tmp);
    } else {
      columns.addAll(totals.keySet());
      Collections.sort(columns, new TupleComparator());
    }
    columns = Collections.unmodifiableList(columns);
  }

  class TupleComparator implements Comparator {
    MemberComparator memberComparator = MemberComparator.newInstance(context);

    public int compareTuples(MemberTuple o1, MemberTuple o2) {
      MemberTuple tuple1 = o1;
      MemberTuple tuple2 = o2;
      int comparison = 0;
      // The last member is skipped, and a measure at any earlier position throws
      // IllegalStateException.
      for (int i=0; i<tuple1.getMembers().length-1; i++) {
        comparison = 0;
        Member member1 = tuple1.getMembers()[i];
        Member member2 = tuple2.getMembers()[i];
        if (MDXParseUtil.isMeasure(member1) || MDXParseUtil.isMeasure(member2)) {
          throw new IllegalStateException();
        }

        // all but the last member are compared by member order
        comparison = memberComparator.compare(member1, member2);
        if (comparison == 0) {
          continue;
        }
        if (i < tuple1.getAttributes().length && tuple1.getAttributes()[i].getSortOrderEnum() == SortOrderEnum.DESC) {
          comparison = -comparison;
        }
        return comparison;
      }
      Double value1 = (Double)totals.get(tuple1);
      Double value2 = (Double)totals.get(tuple2);

      // A missing or null total becomes NaN, which Double.compare ranks above every number, so
      // such columns sort last under ASC and first otherwise.
      double d1 = value1==null?Double.NaN : value1.doubleValue();
      double d2 = value2==null?Double.NaN : value2.doubleValue();

      comparison = Double.compare(d1, d2);
      // The tie breaker is returned before the ASC/DESC flip, so tied columns keep sort index
      // order in both directions.
      if (comparison == 0) {
        // Tie breaker
        return tuple1.compareSortIndex(tuple2);
      }
      if (sortOrder == SortOrderEnum.ASC)
        return comparison;
      else
        return -comparison;
    }

    public int compare(Object o1, Object o2) {
      return compareTuples((MemberTuple) o1, (MemberTuple) o2);
    }
  }
}
