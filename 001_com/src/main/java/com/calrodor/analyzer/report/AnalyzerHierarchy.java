/*
 * Tracks one OLAP hierarchy's level filters for a report. addMember registers each filter with the
 * owning axis, keeps the list ordered by sort depth and indexes it by key. It also records
 * explicit selections and makes the deepest explicit filter the default. assignMember then spreads
 * a result member over the ordered filters: each shallower filter gets that member's parent for
 * its key, and the last filter gets the member itself. getPosition and OrderComparator rank
 * hierarchies by where they sit across a ReportContext's secondary, primary and slicer axes, while
 * compareTo orders them by name.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.metadata.Member;

/**
 * Represents an OLAP hierarchy in the context of an Analyzer report.
 * 
 */
public class AnalyzerHierarchy implements Serializable, Comparable {
    // ~ Constants =======================================================================================================

    private static final long serialVersionUID = 1957670353011353138L;

    // ~ Instance fields =================================================================================================

    private String name;
    /**
     * Kept in ascending sort-depth order; filters of equal depth stay in the order they were
     * added.
     */
    private List<LevelFilter> members = new ArrayList<LevelFilter>();
    private List<LevelFilter> explicitMembers = new ArrayList<LevelFilter>();
    private Map<String, LevelFilter> membersByName = new HashMap<String, LevelFilter>();
    private LevelFilter defaultMember;
    private QueryAxis owner;
    private boolean measures;
    private boolean visible = true;
    private boolean collapsed = false;
    private boolean filtered = false;
    private boolean pinned = false;
    private final String caption, defaultMemberName, currentMemberName;

    // ~ Constructors ====================================================================================================

    public AnalyzerHierarchy(QueryAxis owner, String name, String caption) {
        this.name = name;
        // Only the exact name "[Measures]" marks this as the measures hierarchy.
        if (name.equals("[Measures]")) {
            measures = true;
        }
        this.owner = owner;
        this.caption = caption;
        defaultMemberName = name + ".DEFAULTMEMBER";
        currentMemberName = name + ".CURRENTMEMBER";
    }

    // ~ Methods =========================================================================================================

    @Override
    public int compareTo(Object o) {
        // Any argument that is not an AnalyzerHierarchy fails here with ClassCastException.
        AnalyzerHierarchy h = (AnalyzerHierarchy) o;
        return name.compareTo(h.getName());
    }

    public void addMember(LevelFilter member, boolean explicitSelection) {

        // add to owner
        if (owner != null) {
            owner.addAttribute(member);
        }

        if (explicitSelection) {
            explicitMembers.add(member);
        }
        
        // insert based on sort order
        int index = 0;
        // Steps past every filter whose depth is less than or equal to the new one, so the new
        // filter lands after equal depths; e.g. depths [1,2,2,3] plus a new depth 2 inserts at
        // index 3.
        while ((index < members.size()) && (members.get(index).getSortDepth() <= member.getSortDepth())) {
            index++;
        }
        members.add(index, member);
        
        // A later filter with the same key replaces the map entry, but both stay in the ordered
        // list.
        membersByName.put(member.getKey(), member);

        // The default becomes the deepest explicit filter; because the comparison is strict, an
        // equal-depth explicit filter added later does not replace it.
        if (explicitSelection && ((defaultMember == null) || (defaultMember.getSortDepth() < member.getSortDepth()))) {
            this.defaultMember = member;
        }

    }
    
    public LevelFilter getDefaultMember() {
        return defaultMember;
    }
    
    public LevelFilter getLastMember() {
        // Throws IndexOutOfBoundsException when no filter has been added.
        return members.get(members.size() - 1);
    }
    
    public void assignMember(Member member) {
        for (LevelFilter levelMember : members) {
            // Identity check: the last filter receives the member itself and the loop ends, so
            // every earlier filter receives only the parent resolved for its own key.
            if (levelMember == getLastMember()) {
                levelMember.addMember(member);
                break;
            }
            levelMember.addMember(MDXParseUtil.getParentMember(member, levelMember.getKey()));
        }
    }

    public String getName() {
        return name;
    }

    public List<LevelFilter> getMembers() {
        // Read-only views, so additions must go through addMember to keep the list, the map and
        // the default in step.
        return Collections.unmodifiableList(members);
    }

    public List<LevelFilter> getExplicitMembers() {
        return Collections.unmodifiableList(explicitMembers);
    }
    
    public LevelFilter getMember(String name) {
        return membersByName.get(name);
    }
    
    public QueryAxis getOwner() {
        return owner;
    }

    public boolean isMeasures() {
        return measures;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public String getCaption() {
        return caption;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public String getCurrentMemberName() {
        return currentMemberName;
    }
    
    public void setDefaultMember(LevelFilter defaultMember) {
        this.defaultMember = defaultMember;
    }

    /**
     * A null index means "not on this axis". Axes are tried in the order secondary, primary,
     * slicer, and the result is offset by the hierarchy counts of the axes tried before. E.g. with
     * 2 secondary and 3 primary hierarchies, index 1 on the primary axis gives 3. If the hierarchy
     * is on no axis and the slicer holds 1, the result is 2+3+1 = 6, which places it after all of
     * them.
     */
    public int getPosition(ReportContext context) {

        Integer position = null;
        int baseIndex = 0;

        // check secondary axis for hierarchy index
        QueryAxis axis = context.getSecondaryAxis();
        if (axis != null) {
            position = axis.getHierarchyIndex(name);
            baseIndex = axis.getHierarchyCount();
        }

        if (position == null) {

            // search primary axis...
            axis = context.getPrimaryAxis();
            int primaryIndex = 0;
            if (axis != null) {
                position = axis.getHierarchyIndex(name);
                primaryIndex = axis.getHierarchyCount();
            }

            if (position == null) {
                // ... then finally slicer axis
                axis = context.getSlicerAxis();
                int slicerIndex = 0;
                if (axis != null) {
                    position = axis.getHierarchyIndex(name);
                    slicerIndex = axis.getHierarchyCount();
                }

                if (position == null) {
                    position = baseIndex + primaryIndex + slicerIndex;
                } else {
                    position += baseIndex + primaryIndex;
                }
            } else {
                position += baseIndex;
            }
        }

        return position;

    }

    public boolean isLastAfterDefault() {
        // True when filters were added deeper than the explicit default. Throws
        // NullPointerException if no explicit filter was ever added.
        if (getLastMember().getSortDepth() > getDefaultMember().getSortDepth())
            return true;
        return false;
    }
    
    public LevelFilter getPreviousExplicitMember(LevelFilter member) {
        LevelFilter sibling = null;
        // Scans explicit filters in insertion order up to the first one with the same key as
        // member. Among those, it keeps the deepest one that is still shallower than member, and
        // returns null if there is none.
        for (LevelFilter candidate : explicitMembers) {
            if (candidate.getKey().equals(member.getKey()))
                break;
            if (candidate.getSortDepth() < member.getSortDepth())
                if (sibling == null || candidate.getSortDepth() > sibling.getSortDepth())
                    sibling = candidate;
        }
        return sibling;
    }

    public static class OrderComparator implements Comparator {
        private ReportContext context;

        public OrderComparator(ReportContext context) {
            this.context = context;
        }

        /**
         * Ascending by axis position; each comparison recomputes both positions from the context.
         */
        public int compareByPosition(AnalyzerHierarchy offA, AnalyzerHierarchy offB) {
            // Calculate position of axis, return the difference in position.
            return offA.getPosition(this.context) - offB.getPosition(this.context);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareByPosition((AnalyzerHierarchy) o1, (AnalyzerHierarchy) o2);
        }
    }
    
    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
