/*
 * Wraps an intercepted method call and measures its wall-clock duration in milliseconds. It logs
 * that duration at info level with the target's class name and the method name, then returns the
 * call's result unchanged.
 */
package com.calrodor.analyzer.util;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AOP Alliance interceptor to time method invocations
 * 
 */
public class TimingInterceptor implements Serializable, MethodInterceptor {
	
	private static final long serialVersionUID = -5166220363114648250L;

	protected final Log log = LogFactory.getLog(getClass());
	
	/* (non-Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {		
			
		final Method method = invocation.getMethod();
	    
	    final String className = invocation.getThis().getClass().getName();
	    final String methodName = method.getName();	
	    
	    final long start = Calendar.getInstance().getTimeInMillis();	    
	    
	    // If proceed throws, the exception propagates and no timing line is logged, because the
	    // log call comes after it.
	    final Object response = invocation.proceed();	    
	    
	    final long duration = Calendar.getInstance().getTimeInMillis() - start;
	    
	    log.info("Completed " + className + ":" + methodName + " in " + duration + " ms");
		
		return response;
	}
}
