/*
 * Wraps an array of member names so that it can serve as a map or set key by value instead of by
 * array identity.
 */
package com.calrodor.analyzer.report;

class MemberKey {

  private String[] members;

  /**
   * The array is kept as given, so changing it later changes this key's equality and hash.
   */
  MemberKey(String[] members) {
    this.members = members;
  }

  public boolean equals(Object o) {
    if ( o == this ) {
      return true;
    }
    if ( !(o instanceof MemberKey) ) {
      return false;
    }
    String[] oMembers = ((MemberKey)o).getMembers();
    if ( oMembers.length != members.length ) {
      return false;
    }
    for ( int i = 0; i < members.length; i++ ) {
      // Null entries match only other nulls; a non-null entry compared with null fails through
      // String.equals.
      if ( members[i] == null && oMembers[i] == null ) {
        continue;
      }
      else if ( members[i] == null && oMembers[i] != null ) {
        return false;
      }
      else if ( !members[i].equals(oMembers[i])) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int result = 17;
    for ( String member : members ) {
      // Null entries hash as a fixed marker string, so keys with nulls in the same slots produce
      // the same hash.
      int code = ( member == null ) ? "*TOTAL_MEMBER".hashCode() : member.hashCode();
      result = 37*result + code;
    }
    return result;
  }

  public String[] getMembers() {
    return members;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    for ( String m : members ) {
      buf.append(m);
    }
    return buf.toString();
  }
  
}
