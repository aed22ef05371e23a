/*
 * Lists the preset conditional-format shortcuts, bound to XML by their constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FormatShortcutEnum")
@XmlEnum
public enum FormatShortcutEnum {

    NONE,
    COLOR_SCALE_G_Y_R,
    COLOR_SCALE_R_Y_G,
    COLOR_SCALE_B_Y_R,
    COLOR_SCALE_R_Y_B,
    TREND_ARROW_GR,
    TREND_ARROW_RG,
    DATA_BAR_RED,
    DATA_BAR_GREEN,
    DATA_BAR_BLUE;

    public String value() {
        return name();
    }

    /**
     * Strict Enum.valueOf lookup. "DATA_BAR_RED" matches, while unknown text throws
     * IllegalArgumentException.
     */
    public static FormatShortcutEnum fromValue(String v) {
        return valueOf(v);
    }

}
