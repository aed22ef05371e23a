/*
 * Maps the report's number-format categories to DecimalFormat-style pattern strings and back.
 * toPattern chooses a constant by category, adds the decimal places, and then inserts the report's
 * own currency symbol. ofPattern goes the other way and infers a category from the symbols found
 * in a pattern string.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.schema.report.FormatCategoryEnum;
import com.calrodor.analyzer.schema.report.NumberFormat;

public enum NumberFormatPattern {
    /**
     * DEFAULT has no pattern, so formatWithDecimals returns null for it. PERCENTAGE overrides
     * formatWithDecimals so that the decimals come before the "%": 1 decimal gives "###0.0%".
     */
    DEFAULT(null, "Default"), GENERAL_NUMBER("#,##0", "General Number"), CURRENCY("$#,##0", "Currency ($)"), PERCENTAGE("###0%", "Percentage (%)") {
        /* (non-Javadoc)
         * @see com.calrodor.analyzer.service.impl.NumberFormatPattern#formatWithDecimals(int)
         */
        @Override
        public String formatWithDecimals(int decimals) {
            return "###0" + zeroPadding(decimals) + "%";
        }
    };
    
    private final String label;
    private final String pattern;
    
    private NumberFormatPattern(String pattern, String label) {
        this.label = label;
        this.pattern = pattern;
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getPattern() {
        return pattern;
    }
    
    public String formatWithDecimals(int decimals) {
        // With 2 decimals, GENERAL_NUMBER gives "#,##0.00" and CURRENCY gives "$#,##0.00".
        if (this.getPattern() == null) return null;
        return this.getPattern() + zeroPadding(decimals);
    }
    
    private static String zeroPadding(int decimals) {
        // Only 0 decimals gives an empty suffix; 3 decimals gives ".000".
        if (decimals == 0) return "";
        String pad = ".";

        for (int i = 0; i < decimals; i++) {
            pad += "0";
        }
        return pad;
    }
    
    public static String toPattern(NumberFormat format) {
        String pattern = null;
        NumberFormatPattern patternType = null;
        switch (format.getFormatCategory()) {
            case CURRENCY_$:
                patternType = CURRENCY;
                break;
            case PERCENTAGE:
                patternType = PERCENTAGE;
                break;
            case GENERAL_NUMBER:
                patternType = GENERAL_NUMBER;
                break;
            default:
                patternType = DEFAULT;
                break;
        }
        // For DEFAULT this is null, and null is returned because only CURRENCY_$ reaches the
        // replace below.
        pattern = patternType.formatWithDecimals(format.getFormatScale());
        if (format.getFormatCategory() == FormatCategoryEnum.CURRENCY_$) {
            /*
             * Need to escape the quote (") and make them (')s else the pattern
             * will be messed up with the quotes
             */
            String quotedSymbol = format.getCurrencySymbol().replace("\"",
                    "''");
            // The "$" placeholder becomes the symbol in double quotes, so that it is read
            // literally: a symbol "€" with 2 decimals gives "\"€\"#,##0.00".
            pattern = pattern.replace("$", "\"" + quotedSymbol + "\"");
        }
        return pattern;
    }
    
    public static NumberFormatPattern ofPattern(String pattern) {
        if (pattern == null)
            return NumberFormatPattern.GENERAL_NUMBER;

        // "%" is checked before "$", so a pattern that contains both maps to PERCENTAGE; DEFAULT
        // is never returned.
        if (pattern.indexOf('%') > -1) {
            return PERCENTAGE;
        } else if (pattern.indexOf('$') > -1) {
            return CURRENCY;
        } else {
            return GENERAL_NUMBER;
        }
    }
}
