package com.calrodor.analyzer.cells;

import mondrian.olap.Member;

/**
 * Class which provides static methods for comparing two sibling members. 
 * 
 */
public class SiblingMemberComparator {

  /**
   * Compares two Member objects for order within the same parent-level.  
   * Uses the members' order keys when both have one, otherwise the members' natural ordering.
   * If the members compare equal and both have a parent, the parents are compared the same way.
   * @param a  Member to compare
   * @param b  Member to compare
   * @return  An integer less than, equal to, or greater than zero if a is found, respectively, to be 
   * less than, to match, or to be greater than b.
   */
  public static int compareSiblingMembers(final Member a, final Member b) {
    int compareResult = 0;
    compareResult = compareByOrderKey(a,b); 
    if(compareResult == 0) {
      // on a tie, compare the parents of each member
      final Member parentMemberA = a.getParentMember();
      final Member parentMemberB = b.getParentMember();
      if(parentMemberA != null && parentMemberB != null) {
        compareResult = compareByOrderKey(parentMemberA, parentMemberB);
      }
    }
    return compareResult;
  }
  
  /**
   * @param a  Member to compare in this sorting operation
   * @param b  Member to compare in this sorting operation
   * @return  An integer less than, equal to, or greater than zero if a is found, respectively, to be 
   * less than, to match, or to be greater than b.
   */
  @SuppressWarnings("unchecked")
  private static int compareByOrderKey(final Member a, final Member b) {
    int compareResult = 0;
    final Comparable oKeyA = a.getOrderKey();
    final Comparable oKeyB = b.getOrderKey();
    // if both have orderkeys use those, otherwise use the members "natural" compare method.
    if(oKeyA != null && oKeyB != null) {
      compareResult = oKeyA.compareTo(oKeyB);
    } else {
      compareResult = a.compareTo(b);
    }
    return compareResult;
  }

}
