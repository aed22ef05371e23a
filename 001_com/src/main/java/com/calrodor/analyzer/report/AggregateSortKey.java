/*
 * Sort key that pairs a result position and index with an aggregate type and a total flag.
 * Ordering compares the aggregate type first and then puts non-total keys before total ones.
 * Position and index are stored but take no part in the ordering.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXConstants;

import java.io.Serializable;

import org.olap4j.Position;

class AggregateSortKey implements Serializable, Comparable {
    private static final long serialVersionUID = -6128058699558485044L;
    private Position position;
    private int index;
    private MDXConstants.AggTypeEnum aggType;
    private boolean total;

    public AggregateSortKey(Position position, int index, MDXConstants.AggTypeEnum aggType,
            boolean total) {
        this.position = position;
        this.index = index;
        this.aggType = aggType;
        this.total = total;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Position getPosition() {
        return this.position;
    }

    public MDXConstants.AggTypeEnum getAggType() {
        return this.aggType;
    }

    public void setAggType(MDXConstants.AggTypeEnum aggType) {
        this.aggType = aggType;
    }

    public boolean isTotal() {
        return this.total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    /**
     * Casting throws ClassCastException for any other type, and both keys need a non-null aggType.
     */
    public int compareTo(Object obj) {
        AggregateSortKey other = (AggregateSortKey) obj;

        int result = this.aggType.compareTo(other.aggType);

        if (result != 0) {
            return result;
        }

        // With equal aggregate types, a non-total key sorts first. For example, two SUM keys with
        // total false and total true give -1. Equal types and flags give 0 whatever the position
        // or index.
        if ((!this.total) && (other.total)) {
            return -1;
        }
        if ((this.total) && (!other.total)) {
            return 1;
        }

        return 0;
    }
}
