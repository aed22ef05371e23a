/*
 * Supplies custom member properties as enum constants that olap4j code can pass wherever a
 * Property is expected. Every name-like accessor returns the constant's name(), and each constant
 * carries its own datatype.
 */
package com.calrodor.analyzer.report.mdx;

import java.util.Set;

import org.olap4j.metadata.Datatype;
import org.olap4j.metadata.Property;

/**
 * An enumeration of all the supported properties for use in requesting properties from
 * Member objects.
 */
@SuppressWarnings("PMD")
public enum CustomMemberProperty implements Property {
  /**
   * A string-valued property, reported as a regular, visible, non-internal member property.
   */
  CHART_SERIES_COLOR(Datatype.STRING);

  private final Datatype datatype;

  CustomMemberProperty(Datatype datatype) {
    this.datatype = datatype;
  }

  @Override
  public String getName() {
    return name();
  }

  public String getUniqueName() {
    return name();
  }

  @Override
  public String getCaption() {
    return name();
  }

  @Override
  public String getDescription() {
    return name();
  }

  public Datatype getDatatype() {
    return datatype;
  }

  public Set<TypeFlag> getType() {
    return TypeFlag.MEMBER_TYPE_FLAG;
  }

  public ContentType getContentType() {
    return ContentType.REGULAR;
  }

  public boolean isInternal() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return true;
  }
}
