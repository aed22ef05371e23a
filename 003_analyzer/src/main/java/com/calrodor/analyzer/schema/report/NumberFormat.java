/*
 * The number format of a measure, bound as XML attributes. Category, scale and currency symbol
 * have getters and setters. Expression and shortcut have getters only. In the round-trip test,
 * formatCategory "Currency ($)" with formatScale "2" reads back as CURRENCY_$ and 2.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * All values are attributes. formatScale reads as 0 and formatShortcut as NONE when absent; the
 * other getters may return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NumberFormat")
public class NumberFormat implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute(name = "formatCategory")
    protected FormatCategoryEnum formatCategory;
    /**
     * The scale is held as a BigInteger, as bound, but getFormatScale narrows it to an int.
     */
    @XmlAttribute(name = "formatScale")
    protected BigInteger formatScale;
    @XmlAttribute(name = "currencySymbol")
    protected String currencySymbol;
    @XmlAttribute(name = "formatExpression")
    protected String formatExpression;
    @XmlAttribute(name = "formatShortcut")
    protected FormatShortcutEnum formatShortcut;

    public FormatCategoryEnum getFormatCategory() {
        return formatCategory;
    }

    public void setFormatCategory(FormatCategoryEnum value) {
        this.formatCategory = value;
    }

    public int getFormatScale() {
        if (formatScale == null) {
            return 0;
        }
        // intValue keeps only the low 32 bits, so a scale outside int range wraps to another
        // number instead of failing.
        return formatScale.intValue();
    }

    /**
     * Takes a BigInteger even though the getter returns an int, so callers write
     * BigInteger.valueOf(2) and read back 2.
     */
    public void setFormatScale(BigInteger value) {
        this.formatScale = value;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String value) {
        this.currencySymbol = value;
    }

    public String getFormatExpression() {
        return formatExpression;
    }

    public FormatShortcutEnum getFormatShortcut() {
        if (formatShortcut == null) {
            return FormatShortcutEnum.NONE;
        }
        return formatShortcut;
    }

}
