/*
 * Text-match filter on a level. It keeps the strings to match, whether matching rows are included
 * or excluded, and whether matching is exact or partial, and it hands itself to the visitor's
 * contain handler.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;

import java.io.Serializable;
import java.util.List;

public class ContainsFilter extends AbstractFilter implements Serializable {
	private static final long serialVersionUID = -659745557996724997L;

	List<String> values;
	/**
	 * The constructor does not set this, so it stays null until setTarget is called.
	 */
	FilterDefinition target;
	boolean exact;
	boolean include;

	ContainsFilter(LevelFilter context, boolean include, List<String> values, boolean exact) {
		super(context);
		this.include = include;
		this.values = values;
		this.exact = exact;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpContain(this);
	}

	public boolean isInclude() {
		return include;
	}

	public List<String> getValues() {
		return values;
	}

	public FilterDefinition getTarget() {
		return target;
	}

	public void setTarget(FilterDefinition target) {
		this.target = target;
	}

	/**
	 * Return true for exact values filtering false for partial search.
	 * @return exact flag for partial search filtering.
	 */
	public boolean isExact() {
		return exact;
	}	
}
