// Stand-in for the metadata library: how a measure is aggregated.
package org.pentaho.metadata.model.concept.types;

public enum AggregationType {
  NONE, SUM, AVERAGE, COUNT, COUNT_DISTINCT, MINIMUM, MAXIMUM
}
