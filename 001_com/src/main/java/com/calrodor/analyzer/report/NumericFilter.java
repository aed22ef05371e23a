package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXFilterVisitor;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.io.Serializable;

public class NumericFilter extends AbstractFilter implements Serializable {
	private static final long serialVersionUID = -7835296773972897949L;

	/**
	 * Boxed, so either bound can be null. The visitor decides which bounds the operator uses.
	 */
	private Double lowValue;
	private Double highValue;
	private PredicateOperatorEnum operator;

	public NumericFilter(LevelFilter context, PredicateOperatorEnum operator, Double lowValue,
			Double highValue) {
		super(context);
		this.operator = operator;
		this.lowValue = lowValue;
		this.highValue = highValue;
	}

	@Override
	public void accept(MDXFilterVisitor v) {
		v.visitFilterExpNumeric(this);
	}

	public Double getLowValue() {
		return lowValue;
	}

	public Double getHighValue() {
		return highValue;
	}

	public PredicateOperatorEnum getOperator() {
		return operator;
	}
}
