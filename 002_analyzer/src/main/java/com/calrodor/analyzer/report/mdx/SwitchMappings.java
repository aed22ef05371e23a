/*
 * Tables that map each enum constant's ordinal to a fixed case number: TOP to TOP_BOTTOM become 1
 * to 3, and EQUAL to NOT_EQUAL become 1 to 6. Switch code can then index by ordinal() and match on
 * these numbers whatever the enums' declaration order. Entries that are never set stay 0. Each
 * assignment catches NoSuchFieldError, so a constant missing from the enum at run time leaves only
 * its own entry empty while the others still fill.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.schema.report.FilterOperatorEnum;
import com.calrodor.analyzer.schema.report.TopBottomEnum;

/**
 * Ordinal lookup tables for switches over FilterOperatorEnum and
 * TopBottomEnum.
 */
class SwitchMappings {
    static final int[] $SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum;
    /**
     * Sized from values().length when the class initialises, so every ordinal of the enum loaded
     * at run time has a slot.
     */
    static final int[] $SwitchMap$com$pentaho$analyzer$schema$report$TopBottomEnum = new int[TopBottomEnum.values().length];
    static {
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$TopBottomEnum[TopBottomEnum.TOP.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$TopBottomEnum[TopBottomEnum.BOTTOM.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$TopBottomEnum[TopBottomEnum.TOP_BOTTOM.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    	// This array is created inside the static block, after the TopBottomEnum entries are
    	// filled.
    	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum = new int[FilterOperatorEnum.values().length];
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.EQUAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.GREATER_THAN.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.GREATER_THAN_EQUAL.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.LESS_THAN.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.LESS_THAN_EQUAL.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
        try {
        	$SwitchMap$com$pentaho$analyzer$schema$report$FilterOperatorEnum[FilterOperatorEnum.NOT_EQUAL.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
    }
}
