/*
 * Maps solve-order categories to numeric MDX solve orders, with one category read from application
 * configuration.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.CVBaseAppContext;

import java.io.Serializable;

public class MDXSolveOrderType implements Serializable{

	private static final long serialVersionUID = -4351583933598033597L;
	
	
	public final static String SOLVE_ORDER_PROPERTY = "report.mdx.trendContext.solveOrder";
	
	public static enum MDXSolveOrderTypeEnum{
		FORMATTED_MEASURE, //0
		METRIC_CONDITION_MEASURE, //1
		MINMAXCNTAVG_CALC_MEMBER, //2
		SMART_MEASURE, //3
		SUM_CALC_MEMBER, //4	
		/** This order is for schema measures */
		SCHEMA_MEASURE, //5
		AGG_CALC_MEMBER, //6
		TREND_HANGER_MEMBER, //7
		SLICER_FILTER_CALC_MEMBER, //8
		DEFAULT_CALC_MEMBER; //9
	};
	
	/**
	 * This is public and mutable, and every non-trend solve order scales with it.
	 */
	public static int solveOrderStep = 100;
	
	/**
	 * TREND_HANGER_MEMBER reads the configured property and defaults to 50. Any other type gets
	 * (SCHEMA_MEASURE ordinal minus its own ordinal) times the step. For example,
	 * FORMATTED_MEASURE gives 500 and DEFAULT_CALC_MEMBER gives -400, so earlier constants are
	 * solved later and reordering the enum changes every value.
	 */
	public static int getSolveOrder(MDXSolveOrderTypeEnum solveOrderType){
		if(MDXSolveOrderTypeEnum.TREND_HANGER_MEMBER.equals(solveOrderType)){
			AppContext appContext = CVBaseAppContext.getInstance();
			return appContext.getIntProperty(MDXSolveOrderType.SOLVE_ORDER_PROPERTY,50);
		}else{
			return MDXSolveOrderTypeEnum.SCHEMA_MEASURE.compareTo(solveOrderType) * solveOrderStep;
		}
	}
}
