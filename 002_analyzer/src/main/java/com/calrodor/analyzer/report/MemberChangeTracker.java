/*
 * Works out row and column spans for header cells by merging runs of consecutive cells that repeat
 * the same member at a position. The constructor seeds every position with the first cell. update
 * is then called for each cell in order, and end flushes the runs still open. A run's length is
 * written into rowIndexes of the cell that began it, and -1 marks a slot covered by an earlier
 * cell's span.
 */
package com.calrodor.analyzer.report;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Member;

class MemberChangeTracker {
  
  /**
   * Per position, the cell that began the current run, or null once a predicate cleared the slot;
   * counts[i] is that run's length.
   */
  CellContext lastResults[];
  List<LevelSortInfo> allFields;
  int counts[];
  /**
   * indexMap[i] is the position in allFields of the i-th selected field, matched by identity.
   */
  Integer indexMap[];
  List<LevelSortInfo> selectedFields;
  boolean hasFlagged = false;

  MemberChangeTracker(CellContext firstCellThisTime, List<LevelSortInfo> all, List<LevelSortInfo> selected) {

    int attrCount = firstCellThisTime.getMembers().length;
    
    lastResults = new CellContext[attrCount];
    for(int i = 0; i < attrCount; i++) {
      lastResults[i] = firstCellThisTime;
    }
    counts = new int[attrCount];
    allFields = all;
    
    selectedFields = selected;
    int selectedSize = selectedFields.size();
    int allSize = all.size();
    indexMap = new Integer[selectedSize];
    
    // map each selected field to its position among all fields
    for(int i = 0; i < selectedSize; i++) {
      LevelSortInfo selected4i = selectedFields.get(i);
      if (selected4i.isVisible()) {
        hasFlagged = true;
      }
      for(int j = 0; j < allSize; j++) {
        if (all.get(j) == selected4i) {
          indexMap[i] = j;
          break;
        }
      }
    }
  }

  /**
   * Returns visible selected fields whose member differs from the start of its run, and after the
   * first difference every later visible selected field as well. Call it before update(cc),
   * because update points a diverged slot at cc itself.
   */
  List<LevelSortInfo> getChangedFields(CellContext cc) {
    List<LevelSortInfo> results = new ArrayList<LevelSortInfo>();
    if (!hasFlagged) {
      return results;
    }
    boolean hasChanged = false;
    Member[] members = cc.getMembers();
    for(int i = 0; i < indexMap.length; i++) {
      int idx = indexMap[i];
      if (lastResults[idx] == null) {
        continue;
      }
      if (!members[idx].equals(lastResults[idx].getMembers()[idx])) {
        hasChanged = true;
      }
      LevelSortInfo selected = selectedFields.get(i);
      if (hasChanged && selected.isVisible()) {
        results.add(selected);
      }
    }
    return results;
  }

  /**
   * Closes the run at idx by writing its count into the starting cell's row span, then starts a
   * new run at cc or clears the slot when cc is null.
   */
  private void setSlot(int idx, CellContext cc) {
    CellContext last = lastResults[idx];
    if (last != null) {
      last.getRowIndexes()[idx] = counts[idx];
    }
    if (cc != null) {
      counts[idx] = 1;
      lastResults[idx] = cc;
    } else {
      counts[idx] = 0;
      lastResults[idx] = null;
    }
  }

  /**
   * Gives cc one row spanning from beginIdx to the end, one column fewer when the last member is a
   * measure, and marks the later slots -1 until the first measure.
   */
  private void markRange(int size, int beginIdx, CellContext cc) {
    
    int span = size - beginIdx;
    if (cc.getMembers()[size-1] != null && cc.getMembers()[size-1].isMeasure()) {
      // a measure can't span across a predicate boundary
      span--;
    }
    cc.getColIndexes()[beginIdx] = span;
    cc.getRowIndexes()[beginIdx] = 1;
    
    setSlot(beginIdx, null);

    // clear the following slots up to the next measure
    for(int i = beginIdx + 1; i < size; i++) {
      if (cc.getMembers()[i] != null && cc.getMembers()[i].isMeasure()) {
        counts[i] = 1;
        cc.getRowIndexes()[i] = 1;
        cc.getColIndexes()[i] = 1;
        break;
      }
      cc.getRowIndexes()[i] = -1;
      cc.getColIndexes()[i] = -1;
      setSlot(i, null);
    }
  }

  /**
   * Example with rows (A,x), (A,y), (B,y), built from row one: at position 0, row two raises the
   * count to 2, and B closes the run, writing span 2 into row one. Position 1 diverges on row two,
   * and row three restarts it even though y matches, because position 0 diverged first.
   */
  void update(CellContext cc) {

    boolean prevCellDiverged = false;
    Member m = null;
    CellContext last = null;
    Member lastm = null;
    int size = cc.getMembers().length;
    for(int i = 0; i < size; i++) {
      m = cc.getMembers()[i];
      last = lastResults[i];
      lastm = null;
      if (last != null) {
        lastm = last.getMembers()[i];
      }
      if (m != null && m.isMeasure()) {
        
        // Measures always span over all attributes
        counts[i] = 1;
        cc.getRowIndexes()[i] = 1;
        cc.getColIndexes()[i] = 1;
        
      } else   if (cc.hasPredicate() && cc.getLevel() == allFields.get(i)) {
        
        markRange(size, i, cc);
        break;
      } else if (cc.hasPredicate() && m == null) {
        
        // a NULL member together with a predicate: the rest of the cell belongs to the predicate
        markRange(size, i, cc);
        break;
      } else if (lastm != null && lastm.equals(m)) {
        
        if (prevCellDiverged) {
          setSlot(i, cc);
          cc.getColIndexes()[i] = 1;
        } else {
          // keep going until they diverge
          counts[i]++;
          
          cc.getColIndexes()[i] = 1;
          cc.getRowIndexes()[i] = -1;
        }
        
      } else {
        
        // they diverge.  start to aggregate into a new series of values.
        prevCellDiverged = true;
        
        setSlot(i, cc);
        
        cc.getColIndexes()[i] = 1;
        cc.getRowIndexes()[i] = 1;
      }
    }
    
    // Four slots ending in a measure give a column span of 3.
    if (cc.isPredicateOnly()) {
      int colIdx = size;
      cc.getRowIndexes()[0] = 1;
      if (cc.getMembers()[size-1] != null && cc.getMembers()[size-1].isMeasure()) {
        colIdx--;
      }
      cc.getColIndexes()[0] = colIdx;
    }
  }

  /**
   * Must follow the last update, or the spans of the final runs stay unwritten.
   */
  void end() {
    for(int i = 0; i < counts.length; i++) {
      if (lastResults[i] != null) {
        lastResults[i].getRowIndexes()[i] = counts[i];
      }
    }
  }  
}
