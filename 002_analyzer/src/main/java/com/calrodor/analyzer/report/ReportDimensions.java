package com.calrodor.analyzer.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Member;

/**
 * Holds a report's dimensions and attributes by unique name. The order in which dimensions are
 * added sets their display order.
 */
public class ReportDimensions {

    private Map<String, OlapHierarchy> dimensionMap = new HashMap<String, OlapHierarchy>();
    private Map<String, LevelInfo2> attributeMap = new HashMap<String, LevelInfo2>();
    private Map<String, Integer> dimensionIndexes = new HashMap<String, Integer>();
    private AxisType2 context;

    public ReportDimensions(AxisType2 context) {
        this.context = context;
    }

    /**
     * The index is the number of dimensions already held, so the first dimension added gets 0.
     * This index drives getDimensions() sorting.
     */
    public void addDimension(OlapHierarchy dim) {
        dimensionIndexes.put(dim.getName(), dimensionMap.size());
        dimensionMap.put(dim.getName(), dim);
    }

    public void addAttribute(LevelInfo2 attribute) {
        // Attribute names must be unique within a report; a repeat name fails instead of replacing
        // the earlier entry.
        if (attributeMap.containsKey(attribute.getName())) {
            throw new RuntimeException("A report may not contain duplicate attributes: " + attribute.getName());
        }
        attributeMap.put(attribute.getName(), attribute);
    }

    /**
     * The member's hierarchy unique name must already be registered through addDimension, or the
     * lookup yields null and this throws.
     */
    public void addMember(Member member) {
        dimensionMap.get(member.getHierarchy().getUniqueName()).bindMember(member);
    }

  /**
   * Returns a new list in the order dimensions were added, not in HashMap order.
   */
  public List<OlapHierarchy> getDimensions() {
        List<OlapHierarchy> dims = new ArrayList<OlapHierarchy>();
        dims.addAll(dimensionMap.values());
        Collections.sort(dims, new DimensionOrderComparator(this));
        return dims;
    }

    /**
     * Finds and returns the dimension with the specified uniqueName
     * @param uniqueName the dimension's unique name
     * @return {@link OlapHierarchy} the dimension
     */
    public OlapHierarchy getDimension(String uniqueName) {
        return dimensionMap.get(uniqueName);
    }

    /**
     * @return attributes that will be displayed in the report.
     */
    public List<LevelInfo2> getDisplayedAttributes() {
      // Follows dimension order, then each dimension's level order, and leaves out the measures
      // dimension.
      List<LevelInfo2> attributes = new ArrayList<LevelInfo2>();
      for (OlapHierarchy dimension : getDimensions()) {
        if (!dimension.isMeasures()) {
          for (LevelInfo2 attribute : dimension.getLevels()) {
            if (attribute.isDisplayed()) {
              attributes.add(attribute);
            }
          }
        }
      }
      return attributes;  
    }
  
    /**
     * Get the order of the dimension in the report
     * @param uniqueName the dimension's unique name
     * @return {@link Integer}
     */
    public Integer getDimensionIndex(String uniqueName) {
        return dimensionIndexes.get(uniqueName);
    }

    /**
     * @param uniqueName Mondrian unique name for the attribute
     * @return width span of the attribute, taken from its level depth.
     */
    public int getAttributeWidth(String uniqueName) {
      // Throws if no attribute with this name was added.
      return getAttribute(uniqueName).getLevelDepth();
    }

    public LevelInfo2 getAttribute(String uniqueName) {
      return attributeMap.get(uniqueName);
    }

    public int getDimensionCount() {
        return dimensionMap.size();
    }

    public int getNonMeasureDimensionCount() {
        int count = 0;
        for (OlapHierarchy member : dimensionMap.values()) {
            if (!member.isMeasures()) {
                count++;
            }
        }
        return count;
    }

    public String toString() {
        return dimensionMap.values().toString();
    }

    public AxisType2 getContext() {
        return context;
    }
}
