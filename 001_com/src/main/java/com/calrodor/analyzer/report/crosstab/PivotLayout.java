package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportAxisLayout.AxisType;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.DurationEnum;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.olap4j.metadata.Member;

/**
 * This class wraps state associated with figuring out the layout information
 * associated with a query result and the report's layout fields.
 */
class PivotLayout {

  private ReportDefinition report;
  private ReportJsonGenerator helper;

  /**
   * A map of attributes to attribute type & index.
   */
  private Map<String, int[]> memberIndexes = new HashMap<String, int[]>();

  private AxisType[] rowKinds;
  private int[] rowIndexes;
  private Attribute[] rowAttributes;

  private AxisType[] colKinds;
  private int[] colIndexes;
  private Attribute[] colAttributes;
  private ReportGrid context;
  private Set<String> measureIds;
  private int rowAttributeCount;
  private int colAttributeCount;
  private int measureCount;

  /**
   * Fields used to generate the layout information.
   */
  String[] rowFields = null;
  String[] colFields = null;

  private HashMap<String, Boolean> instantFlags = new HashMap<String, Boolean>();

  /**
   * The number of member attributes that should be merged to form the 'row'
   * axis of a query result. This value is modified by the actual attributes
   * assigned to the pivot's 'multi' field, and the 'multiRow' field. The
   * attributes belonging to fields other than the 'multi' and 'multiRow' field
   * will be included after that 'multi' count, and merged to form the column
   * key for each tuple.
   */
  private int multiRowCount = 0;

  /**
   * Construct a set of layout information for the given query context.
   * 
   * @param context
   *          analysis context with associated pivot data
   * @param helper 
   */
  PivotLayout(ReportGrid context, ReportJsonGenerator helper) {
    report = context.getRequest();
    this.helper = helper;
    this.context = context;

    // rowFields and colFields stay null until this runs, and only PIVOT and JSON report types set
    // them; the loops below iterate them.
    initFields();

    List<String> rowAttributes = new ArrayList<String>();
    for (String field : rowFields) {
      List<String> attrs = lookupMembers(field, true);
      resolveSelection(attrs);
      rowAttributes.addAll(attrs);
      // Row fields list "multi" and "multiRow" first, so the attributes counted here are the
      // leading entries of rowAttributes, which getRowKey and getColumnKey depend on.
      if (field.equals("multi") || field.equals("multiRow")) {
        multiRowCount += attrs.size();
      }
    }

    List<String> colAttributes = new ArrayList<String>();
    for (String field : colFields) {
      List<String> attrs = lookupMembers(field, true);
      resolveSelection(attrs);
      colAttributes.addAll(attrs);
    }

    this.rowAttributeCount = rowAttributes.size();
    this.rowKinds = new AxisType[this.rowAttributeCount];
    this.rowIndexes = new int[this.rowAttributeCount];
    this.rowAttributes = new Attribute[this.rowAttributeCount];
    for (int i = 0; i < this.rowAttributeCount; i++) {
      // A formula found on neither report axis leaves this slot with a null kind, index 0 and a
      // null attribute.
      resolveAttribute(rowAttributes.get(i), i, rowKinds, rowIndexes, this.rowAttributes);
      // A formula present on both sides ends with the column entry, since that is put later.
      memberIndexes.put(rowAttributes.get(i), new int[] { 1, i });
    }

    this.colAttributeCount = colAttributes.size();
    // Column arrays get one more slot than colAttributes; the last slot is filled below and is not
    // backed by an attribute.
    this.colKinds = new AxisType[colAttributeCount + 1];
    this.colIndexes = new int[colAttributeCount + 1];
    this.colAttributes = new Attribute[colAttributeCount];
    for (int i = 0; i < this.colAttributeCount; i++) {
      resolveAttribute(colAttributes.get(i), i, colKinds, colIndexes, this.colAttributes);
      memberIndexes.put(colAttributes.get(i), new int[] { 0, i });
    }

    this.colKinds[colKinds.length - 1] = AxisType.COLUMN;
    // The extra slot reads the column info member just past the report's column attributes. With 2
    // column attributes it reads colInfo.getMembers()[2], giving a column tuple of
    // colAttributeCount + 1 members.
    this.colIndexes[colIndexes.length - 1] = this.report.getColumnAttributeList().size();

    measureIds = new HashSet<String>();
    List<Measure> measList = this.report.getMeasures();
    measureCount = measList.size();
    for (Measure mea : measList) {
      measureIds.add(mea.getId());
    }
  }

  /**
   * Simple check to make sure the given query result info matches a valid
   * measure.
   * 
   * @param info
   *          query result info to verify
   * @return true if the info belongs to a valid measure
   */
  boolean isMeasure(QueryResultInfo info) {
    // A measure unknown to the grid context is rejected before the id check; otherwise it must be
    // one of the report's own measures.
    String uid = info.getMeasure().getUniqueName();
    Measure measure = context.getMeasure(uid);
    if (measure == null) {
      return false;
    }
    return measureIds.contains(measure.getId());
  }

  /**
   * Constructs a tuple for the given query result info. The info is queried (in
   * order) for one member from each dimension. The members are determined by
   * the pivot layout.
   * 
   * @param columnInfo
   * @param rowInfo
   * @return member tuple corresponding to the column axis of a query result.
   */
  MemberTuple getColumnTuple(QueryResultInfo columnInfo, QueryResultInfo rowInfo) {
    // Both infos are needed because each layout slot may come from either query axis.
    return buildTuple(columnInfo, rowInfo, colKinds, colIndexes, colAttributes);
  }

  /**
   * Constructs a tuple for the given query result info. The info is queried (in
   * order) for one member from each dimension. The members are determined by
   * the pivot layout.
   * 
   * @param columnInfo
   * @param rowInfo
   * @return member tuple corresponding to the row axis of a query result.
   */
  MemberTuple getRowTuple(QueryResultInfo columnInfo, QueryResultInfo rowInfo) {
    return buildTuple(columnInfo, rowInfo, rowKinds, rowIndexes, rowAttributes);
  }

  Attribute[] getColumnAttributes() {
    return colAttributes;
  }

  Attribute[] getRowAttributes() {
    return rowAttributes;
  }

  public int getRowAttributeCount() {
    return rowAttributeCount;
  }

  public int getColumnAttributeCount() {
    return colAttributeCount;
  }

  public int getMeasureCount() {
    return measureCount;
  }

  private boolean isLayoutField(String fieldName) {
    return fieldName.equals("multi") || fieldName.equals("multiRow") || fieldName.equals("rows") || fieldName.equals("columns") || fieldName.equals("color");
  }

  public void initFields() {

    // Report types other than PIVOT and JSON leave both field arrays null.
    if (report.getReportTypeEnum() == ReportTypeEnum.PIVOT) {
      rowFields = new String[] { "multi", "rows" };
      colFields = new String[] { "columns" };

    } else if (report.getReportTypeEnum() == ReportTypeEnum.JSON) {
      // The set drops ids present on both axes and the layout names themselves, which are inserted
      // at fixed positions below.
      Set<String> attrSet = new HashSet<String>();
      for (Attribute attr : report.getColumnAttributeList()) {
        if (!isLayoutField(attr.getGembarId()))
            attrSet.add(attr.getGembarId());
      }
      for (Attribute attr : report.getRowAttributeList()) {
        if (!isLayoutField(attr.getGembarId()))
          attrSet.add(attr.getGembarId());
      }

      List<String> attrList = new ArrayList<String>();
      attrList.addAll(attrSet);
      // Sorting gives a stable order, since HashSet iteration order is unspecified. Example: ids
      // {"b","a"} yield rowFields ["multi","multiRow","rows","a","b"].
      Collections.sort(attrList);
      attrList.add(0, "multi");
      attrList.add(1, "multiRow");
      attrList.add(2, "rows");

      rowFields = attrList.toArray(new String[0]);
      colFields = new String[] { "columns", "color" };

    }
  }

  /**
   * Examine a member tuple to determine the row-axis key. The row key is a
   * concatenation of all row axis members, as determined by the pivot-layout.
   * 
   * @param tuple
   * @return a string key that uniquely identifies a row in the result grid,
   *         pertaining to the given member tuple.
   */
  String getRowKey(MemberTuple tuple) {
    // With no multi or multiRow attributes there is no row key and callers get null.
    if (multiRowCount == 0) {
      return null;

    } else {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < multiRowCount; i++) {
        // Unique names are joined with no separator; with multiRowCount 2 and members [A,B,C] the
        // key is A's name followed by B's.
        buf.append(tuple.getMembers()[i].getUniqueName());
      }
      return buf.toString();
    }
  }

  /**
   * Examine a member tuple to determine the column-axis key. The column key is a
   * concatenation of all column axis members, as determined by the pivot-layout.
   * 
   * @param tuple
   * @return a string key that uniquely identifies a column in the result grid,
   *         pertaining to the given member tuple.
   */
  String getColumnKey(MemberTuple tuple) {
    if (multiRowCount == 0) {
      return tuple.getUniqueKey();

    } else {
      StringBuilder buf = new StringBuilder();
      // Takes the members after the row-key prefix; for the same example the key is B's name
      // followed by C's.
      for (int i = multiRowCount; i < tuple.getMembers().length; i++) {
        buf.append(tuple.getMembers()[i].getUniqueName());
      }
      return buf.toString();
    }
  }

  /**
   * Finds the given formula among the column attributes, then among the row
   * attributes, and records its axis, position and attribute at the given
   * index of the supplied arrays.
   * 
   * @param formula
   *          attribute formula to look for
   * @param index
   *          position in the arrays to fill
   * @param kinds
   *          receives the axis the attribute was found on
   * @param indexes
   *          receives the attribute's position on its axis
   * @param attributes
   *          receives the attribute found
   */
  void resolveAttribute(
    String formula,
    int index,
    AxisType[] kinds,
    int[] indexes,
    Attribute[] attributes) {
    // Column attributes are searched first, so a formula on both axes resolves to the column one.
    // With no match the arrays are left as they were.
    List<Attribute> list = report.getColumnAttributeList();
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getFormula().equals(formula)) {
        kinds[index] = AxisType.COLUMN;
        indexes[index] = i;
        attributes[index] = list.get(i);
        return;
      }
    }
    list = report.getRowAttributeList();
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getFormula().equals(formula)) {
        kinds[index] = AxisType.ROW;
        indexes[index] = i;
        attributes[index] = list.get(i);
        return;
      }
    }
  }

  /**
   * Create a tuple for the given query result and axis data.
   * <p>
   * The list of types, indexes, and attributes will be used to create a member
   * tuple for the corresponding axis. The types, indexes, and attribute lists
   * must be of the same length.
   * 
   * @param rowInfo
   * @param colInfo
   * @param types
   * @param indexes
   * @param attributes
   * @return a member tuple corresponding to an entry on the given axis.
   */
  MemberTuple buildTuple(
    QueryResultInfo colInfo,
    QueryResultInfo rowInfo,
    AxisType[] types,
    int[] indexes,
    Attribute[] attributes) {
    // Special case. Empty axis
    if (types.length == 0) {
      // An empty axis yields the shared EMPTY tuple instead of a zero-length one.
      return MemberTuple.EMPTY;
    }

    Member[] members = new Member[types.length];
    for (int i = 0; i < indexes.length; i++) {
      // Any kind other than COLUMN, including an unset one, reads from the row info.
      if (types[i] == AxisType.COLUMN)
        members[i] = colInfo.getMembers()[indexes[i]];
      else
        members[i] = rowInfo.getMembers()[indexes[i]];
    }
    return new MemberTuple(members, helper, attributes);
  }

  /**
   * Looks up the members selected for the given layout field.
   * 
   * @param field
   *          field or attribute to look up members for
   * @param prune
   *          passed on as getOrderedIds' isFilter flag; true leaves out measure ids
   * @return a list of members associated with the given field
   */
  List<String> lookupMembers(String field, boolean prune) {
    return report.getOrderedIds(field, prune);
  }

  /**
   * Private method used to resolve the duration and 'instant' state for a given
   * list of members. After resolving the durations and instantaneous flags,
   * information is cached for later use.
   * 
   * @param members
   *          list of members to resolve duration and instant/useSelection flag
   */
  void resolveSelection(List<String> members) {

    // Check if we get a single member on the time-axis
    // If single selection return directly with instant = true
    if (members.size() == 1) {
      // The flag here is keyed by the help's formula rather than the member string, and no other
      // entry is recorded.
      AttributeHelp help = helper.getAttributeHelp(members.get(0));
      if (help.getType() == AttributeTypeEnum.ATTRIBUTE) {
        if (help.getDuration() == DurationEnum.instant || help.getDuration() == DurationEnum.ordinal) {
          instantFlags.put(help.getFormula(), true);
          return;
        }
      }
    }

    // Otherwise need to resolve optimal instant value
    String winner = null;
    String hierarchyId = null;
    AttributeTypeEnum currentType = null;
    // Every member must share the first member's hierarchy; a mismatch returns with no flags
    // recorded for this list.
    for (String i : members) {
      if (hierarchyId == null)
        hierarchyId = MDXParseUtil.extractHierarchy(i, report.isSelectionFlag());
      if (!hierarchyId.equals(MDXParseUtil.extractHierarchy(i, report.isSelectionFlag())))
        return;// Mixing hierarchies => no instants.

      AttributeHelp help = helper.getAttributeHelp(i);
      if (help.getType() == AttributeTypeEnum.ATTRIBUTE)
        return;// Selecting non-hierarchy attributes => no instants.
      if (help.getDuration() == null)
        continue;// Non-duration element => check next.

      AttributeTypeEnum type = help.getType();
      // The winner is the member whose type comes latest in enum order; on a tie the earliest
      // member keeps it. Members with a null duration never win.
      if (currentType == null || type.compareTo(currentType) > 0) {
        currentType = type;
        winner = i;
      }
    }
    // Every member gets a flag, true only for the winner; if all durations were null, all flags
    // are false. An empty list records nothing.
    for (String i : members) {
      instantFlags.put(i, i.equals(winner));
    }
  }

  /**
   * Returns null for keys never resolved, which differs from an explicit false.
   */
  Boolean getInstantFlag(String key) {
    return instantFlags.get(key);
  }
}
