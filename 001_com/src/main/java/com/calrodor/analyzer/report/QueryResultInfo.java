/*
 * Mutable record describing one position of a query result: its members, their dimension, level
 * and position ordinals, the olap4j position, axis index, report level, an optional aggregate type
 * and a detailed flag. Callers fill it through setters. The members array must be set before
 * isMeasureAt, getMeasure or toString is used.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.olap4j.Position;
import org.olap4j.metadata.Member;

/**
 * Auxiliary information for Report.
 *
 */
public class QueryResultInfo implements Serializable {
    private static final long serialVersionUID = -4806002280719800729L;
    /**
     * May hold null entries, and the measure checks treat those as non-measures.
     */
    Member[] members;
    List<Member> memberList;
    int[] dimensionOrdinals;
    int[] levelOrdinals;
    int[] positionOrdinals;
    Position position;
    int axisIndex;
    ReportLevel level;
    /**
     * Null means no aggregate. When the level is also null, the record counts as aggregate-only.
     */
    MDXConstants.AggTypeEnum aggType;
    boolean detailed;

    /**
     * An index outside the members array throws. A null slot returns false without reaching the
     * measure check.
     */
    public boolean isMeasureAt(int i) {
        Member m = this.members[i];
        if (m == null) {
            return false;
        }
        return MDXParseUtil.isMeasure(m);
    }

    public boolean hasAggType() {
        return this.aggType != null;
    }

    /**
     * For example, a set aggType with a null level gives true, and the same aggType with a level
     * gives false.
     */
    public boolean isAggregateOnly() {
        return (this.aggType != null) && (this.level == null);
    }

    /**
     * Only the last member is examined. An empty array throws, and a null or non-measure last
     * member yields null.
     */
    public Member getMeasure() {
        Member m = this.members[(this.members.length - 1)];
        if (m == null) {
            return null;
        }
        return MDXParseUtil.isMeasure(m) ? m : null;
    }

    public int getAxisIndex() {
        return this.axisIndex;
    }

    public void setAxisIndex(int axisIndex) {
        this.axisIndex = axisIndex;
    }

    public Member[] getMembers() {
        return this.members;
    }

    public void setMembers(Member[] members) {
        this.members = members;
    }

    public Position getPosition() {
        return this.position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public ReportLevel getLevel() {
        return this.level;
    }

    public void setLevel(ReportLevel level) {
        this.level = level;
    }

    /**
     * Reads the ordinal array directly, so it must have been set and i must be within its bounds.
     */
    public int getLevelOrdinal(int i) {
        return this.levelOrdinals[i];
    }

    public int getDimensionOrdinal(int i) {
        return this.dimensionOrdinals[i];
    }

    public MDXConstants.AggTypeEnum getAggType() {
        return this.aggType;
    }

    public void setAggType(MDXConstants.AggTypeEnum aggType) {
        this.aggType = aggType;
    }

    public boolean isDetailed() {
        return this.detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public int[] getDimensionOrdinals() {
        return this.dimensionOrdinals;
    }

    public void setDimensionOrdinals(int[] dimensionOrdinals) {
        this.dimensionOrdinals = dimensionOrdinals;
    }

    public int[] getLevelOrdinals() {
        return this.levelOrdinals;
    }

    public void setLevelOrdinals(int[] levelOrdinals) {
        this.levelOrdinals = levelOrdinals;
    }

    public int[] getPositionOrdinals() {
        return this.positionOrdinals;
    }

    public void setPositionOrdinals(int[] positionOrdinals) {
        this.positionOrdinals = positionOrdinals;
    }

    @Override
	public String toString() {
        return Arrays.toString(this.members);
    }

    public List<Member> getMemberList() {
        return this.memberList;
    }

    public void setMemberList(List<Member> memberList) {
        this.memberList = memberList;
    }
}
