/*
 * Mutable holder that pairs a description with a highlight flag and is tied to the
 * AbstractChartRenderer given at construction. The owner is final, so only the description and the
 * flag can change after creation.
 */
package com.calrodor.analyzer.report.render;

class CellCaption {
	final AbstractChartRenderer owner;
	String description;
	boolean highlighted;
	
	public CellCaption(AbstractChartRenderer owner, String description,
			boolean highlighted) {
		super();
		this.owner = owner;
		this.description = description;
		this.highlighted = highlighted;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isHighlighted() {
		return highlighted;
	}
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
