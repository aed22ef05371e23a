package com.calrodor.analyzer.report.render;

/**
 * An OrderedLabel holds a display label (potentially the same as another
 * OrderedLabel) paired with an integer that implies a strict ordering.  Labels
 * with low indices should be shown before labels with larger indices; however,
 * two objects with the same label, but different indices are not considered
 * equal.
 *
 */
public class OrderedLabel implements Comparable {

	private String label;
	private int index;

	public OrderedLabel(String label, int index) {
		this.label = label;
		this.index = index;
	}

	/**
	 * Ordering, equals and hashCode all use index alone, so they agree with each other; label
	 * never takes part.
	 */
	public int compareTo(Object o) {
		OrderedLabel ol = (OrderedLabel) o;
		if (index < ol.index) {
			return -1;
		} else if (index > ol.index) {
			return 1;
		} else {
			return 0;
		}
	}

	public String toString() {
		return label;
	}

	public boolean equals(Object o) {
		if (!(o instanceof OrderedLabel)) {
			return false;
		}
		OrderedLabel ol = (OrderedLabel) o;
		return index == ol.index;
	}

	public int hashCode() {
		return index;
	}

	/**
	 * Index -1 sorts before any label with a non-negative index and equals any other label with
	 * index -1.
	 */
	final static OrderedLabel EMPTY = new OrderedLabel("", -1);

}
