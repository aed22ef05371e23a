/*
 * Holds the state for one report cell while it is being processed: its members, its row, column
 * and sort indexes on each axis, an optional level and aggregate predicate, and whether it is a
 * subtotal. The fields are package-private, so code in the same package may set them directly as
 * well as through the setters.
 */
package com.calrodor.analyzer.report;

import java.util.Arrays;
import java.util.List;

import mondrian.olap.Member;
import mondrian.olap.Position;
import com.calrodor.analyzer.report.mdx.AggregateType;

public class CellContext {

  LevelSortInfo level;
  int cellIndex;
  int[] rowIndexes;
  int[] colIndexes;
  int[] sortIndexes;
  List<Member> memberList;
  Member[] cellMembers;
  Position position;
  AggregateType predicate;
  boolean subtotal;

  /**
   * Throws ArrayIndexOutOfBoundsException when index is outside cellMembers, and
   * NullPointerException when no members have been set; a null slot gives false.
   */
  public boolean isMeasureAt(int index) {
    Member member = cellMembers[index];
    if (member != null && member.isMeasure()) {
      return true;
    }
    return false;
  }

  public boolean hasPredicate() {
    return predicate != null;
  }

  /**
   * True only when an aggregate predicate is set and no level is set.
   */
  public boolean isPredicateOnly() {
   if ( predicate != null && level == null ) {
    return true;
   }
   return false;
  }

  /**
   * The measure is looked for only in the last slot of cellMembers; an empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  public Member getMeasure() {
    Member member = cellMembers[cellMembers.length-1];
    if (member != null && member.isMeasure()) {
      return member;
    }
    return null;
  }

  public int getCellIndex() {
    return cellIndex;
  }

  public void setCellIndex(int cellIndex) {
    this.cellIndex = cellIndex;
  }

  public Member[] getMembers() {
    return cellMembers;
  }


  public void setMembers(Member[] members) {
    this.cellMembers = members;
  }

  public Position getPosition() {
    return position;
  }

  public void setPosition(Position position) {
    this.position = position;
  }

  public LevelSortInfo getLevel() {
    return level;
  }

  public void setLevel(LevelSortInfo levelName) {
    this.level = levelName;
  }


  /**
   * Reads straight from colIndexes, so it fails if setColIndexes has not been called or axisIndex
   * is out of range.
   */
  public int getColIndex(int axisIndex) {
    return colIndexes[axisIndex];
  }

  public int getRowIndex(int axisIndex) {
    return rowIndexes[axisIndex];
  }
  
  public AggregateType getPredicate() {
    return predicate;
  }

  public void setPredicate(AggregateType predicate) {
    this.predicate = predicate;
  }

  public boolean isSubtotal() {
    return subtotal;
  }

  public void setSubtotal(boolean subtotal) {
    this.subtotal = subtotal;
  }

  public int[] getRowIndexes() {
    return rowIndexes;
  }

  public void setRowIndexes(int[] rowIndexes) {
    this.rowIndexes = rowIndexes;
  }

  public int[] getColIndexes() {
    return colIndexes;
  }

  public void setColIndexes(int[] colIndexes) {
    this.colIndexes = colIndexes;
  }

  public int[] getSortIndexes() {
    return sortIndexes;
  }

  public void setSortIndexes(int[] sortIndexes) {
    this.sortIndexes = sortIndexes;
  }

  public String toString() {
    return Arrays.toString(cellMembers);
  }

  public List<Member> getMemberList() {
    return memberList;
  }

  public void setMemberList(List<Member> memberList) {
    this.memberList = memberList;
  }

}
