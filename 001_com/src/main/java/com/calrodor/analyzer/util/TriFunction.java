/*
 * Declares a function that takes three arguments of independent types and returns one result.
 */
package com.calrodor.analyzer.util;

@FunctionalInterface
public interface TriFunction<A,B,C,R> {
    
	R apply(A a, B b, C c);
}
