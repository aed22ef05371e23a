/*
 * Represents a cube member by nothing more than its unique name and its level, so it satisfies the
 * olap4j Member interface without a member from a cube behind it. Equality, hashing and toString
 * all use the unique name, the caption is parsed from it, and hierarchy, dimension and depth are
 * read through the level. Every other query returns a fixed null, zero, false or true, so there
 * are no children, parent, ancestors, properties or expression to follow.
 */
package com.calrodor.analyzer.report.mdx;

import java.io.Serializable;
import java.util.List;

import org.olap4j.OlapException;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Property;

/**
 * A dummy member to be used for the "element" in a cube's level.
 */
@SuppressWarnings("PMD")
public class AnalyzerMember implements Serializable, Member {

  private static final long serialVersionUID = -5608597929285660500L;

  private String uniqueName;
  private Level level;

  /**
   * Hashes only the unique name, which keeps it consistent with equals; a null unique name throws
   * here.
   */
  public int hashCode() {
    return uniqueName.hashCode();
  }

  /**
   * Accepts any Member implementation, not just this class, and matches on unique name, so an
   * instance equals a cube member that has the same unique name.
   */
  public boolean equals(Object o) {
    if (!(o instanceof Member)) {
      return false;
    }
    return this.getUniqueName().equals(((Member) o).getUniqueName());
  }

  public String toString() {
    return uniqueName;
  }

  /**
   * The level must not be null, because getHierarchy, getDimension and getDepth dereference it.
   */
  public AnalyzerMember(String uniqueName, Level level) {
    this.uniqueName = uniqueName;
    this.level = level;
  }

  @Override
  public String getUniqueName() {
    return uniqueName;
  }

  @Override
  public String getCaption() {
    return MDXParseUtil.getBaseToken(uniqueName);
  }

  @Override
  public Level getLevel() {
    return level;
  }

  @Override
  public Hierarchy getHierarchy() {
    return level.getHierarchy();
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  /**
   * Returns null rather than an empty list, so callers must check before iterating.
   */
  public NamedList<? extends Member> getChildMembers() throws OlapException {
    return null;
  }

  public int getChildMemberCount() throws OlapException {
    return 0;
  }

  @Override
  public Member getParentMember() {
    return null;
  }

  public Dimension getDimension() {
    return level.getDimension();
  }

  @Override
  public Type getMemberType() {
    return null;
  }

  @Override
  public boolean isAll() {
    return false;
  }

  public boolean isChildOrEqualTo(Member member) {
    return false;
  }

  @Override
  public boolean isCalculated() {
    return false;
  }

  public int getSolveOrder() {
    return 0;
  }

  public ParseTreeNode getExpression() {
    return null;
  }

  public List<Member> getAncestorMembers() {
    return null;
  }

  public boolean isCalculatedInQuery() {
    return false;
  }

  @Override
  public Object getPropertyValue(Property property) throws OlapException {
    return null;
  }

  @Override
  public String getPropertyFormattedValue(Property property) throws OlapException {
    return null;
  }

  /**
   * The value is discarded, and getPropertyValue still returns null afterward.
   */
  public void setProperty(Property property, Object o) throws OlapException {
  }

  public NamedList<Property> getProperties() {
    return null;
  }

  @Override
  public int getOrdinal() {
    return 0;
  }

  public boolean isHidden() {
    return false;
  }

  public int getDepth() {
    return level.getDepth();
  }

  public Member getDataMember() {
    return null;
  }
}
