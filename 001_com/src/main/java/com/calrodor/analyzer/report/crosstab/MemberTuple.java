/*
 * Holds an ordered member combination that identifies a crosstab row, column or cell, with a
 * display name and a unique key built once in the constructor. equals and hashCode use only the
 * unique key, so tuples serve as hash keys, while compareTo gives the order used by sorted sets,
 * comparing members position by position. A sort index set from outside breaks ties through
 * compareSortIndex.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.SortOrderEnum;

import org.olap4j.metadata.Member;

/**
 * MemberTuple wraps multiple members into one object suitable for representing a row,
 * column or cell coordinate.
 */
public class MemberTuple implements Comparable {
  private static final long serialVersionUID = -5684840781458879937L;
  private String displayName, uniqueKey;
  private Member[] members;
  private Attribute[] attributes;
  private ReportJsonGenerator context;
  private int sortIndex;
  
  /**
   * EMPTY has no members, so the constructor loop never runs and its null context is never used.
   */
  static final MemberTuple EMPTY = new MemberTuple(new Member[0],null, new Attribute[0]);
  
  public MemberTuple(Member[] members, ReportJsonGenerator context, Attribute[] attributes) {
    // gather information
    this.members = members;
    this.attributes = attributes;
    this.context = context;
    StringBuilder dispList = new StringBuilder();
    StringBuilder keyList = new StringBuilder();
    boolean first = true;
    for (Member m : members) {
      // Each unique name is followed by ~, so members [A] and [B] give the key [A]~[B]~, while the
      // display name only separates, as CaptionA~CaptionB.
      keyList.append(m.getUniqueName()).append("~");
      if (!first) {
        dispList.append("~");
      }
      if (MDXParseUtil.isMeasure(m)) {
        // Measures use the label from the context, so a tuple holding a measure needs a non-null
        // context.
        dispList.append(context.getMeasureLabel(m));
      } else {
        dispList.append(m.getCaption());
      }  
      first = false;
    }
    this.displayName = dispList.toString();
    this.uniqueKey = keyList.toString();
  }
  
  @Override
  public int compareTo(Object obj) {
    MemberTuple other = (MemberTuple) obj;
    // The other tuple is read at the same positions, so it must have at least as many members.
    for (int i=0;i<members.length;i++) {
      int means = 0;
      Member member = members[i];
      Member otherMember = other.getMembers()[i];
      // two measures are ordered by their gembar id and ordinal
      if (MDXParseUtil.isMeasure(member) && MDXParseUtil.isMeasure(otherMember)) {
        // With an empty report two measures compare as 0 and later members are not looked at.
        if (context.getReport().isEmpty()) {
          return means;
        } else {
          Measure m1 = context.getMeasure(member);
          Measure m2 = context.getMeasure(otherMember);
          
          int comp = m1.getGembarId().compareTo(m2.getGembarId());
          if (comp == 0) {
            int i1 = m1.getGembarOrdinal().intValue();
            int i2 = m2.getGembarOrdinal().intValue();
            
            if (i1 == i2) {
              return 0;
            } else if (i1 < i2) {
              return -1;
            } else { 
              return 1;
            }
          }
          else {
            return comp;
          }
        }
      }
      // Other members use the context's member comparator, and a tie moves on to the next
      // position.
      means = context.getMemberComparator().compare(member, otherMember);
      if (means == 0) {
        continue;
      }
      if (i < attributes.length && attributes[i].getSortOrderEnum() == SortOrderEnum.DESC) {
        means = -means;
      }
      return means;
    }
    return 0;
  }
  
  public int compareSortIndex(Object obj) {
    MemberTuple other = (MemberTuple) obj;
    // Never returns 0: equal sort indexes give -1.
    if( getSortIndex() > other.getSortIndex()) return 1;
    else return -1;
  }
  
  public String toString() {
    return displayName;
  }
  
  public boolean equals(Object obj) {
    if (! (obj instanceof MemberTuple)) {
      return false;
    }
    MemberTuple other = (MemberTuple) obj;
    // Equality ignores the display name, attributes and sort index.
    return uniqueKey.equals(other.uniqueKey);
  }
  
  public int hashCode() {
    return uniqueKey.hashCode();
  } 

  public Member[] getMembers() {
    return members;
  }

  // returns the measure if the tuple contains it. Returns null otherwise.
  public Member getMeasure() {
    if (members.length == 0) {
      return null;
    }
    // Only the last position is checked for a measure.
    Member member = members[members.length - 1];
    if (!MDXParseUtil.isMeasure(member)) {
      return null;
    }
    return member;
  }

  public Attribute[] getAttributes() {
    return attributes;
  }

  public String getUniqueKey() {
    return uniqueKey;
  }

  public int getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(int index) {
    sortIndex = index;
  }
  
}
