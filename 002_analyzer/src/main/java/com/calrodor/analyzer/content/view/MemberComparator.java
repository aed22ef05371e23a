package com.calrodor.analyzer.content.view;

import java.util.Comparator;

import mondrian.olap.Member;

import com.calrodor.analyzer.cells.SiblingMemberComparator;

/**
 * Orders sibling {@code Member}s for the filter member list.
 */
final class MemberComparator implements Comparator<Member> {

  public int compare(Member member1, Member member2) {
    return SiblingMemberComparator.compareSiblingMembers(member1, member2);
  }
}
