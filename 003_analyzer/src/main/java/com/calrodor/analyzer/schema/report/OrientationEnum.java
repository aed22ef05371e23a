/*
 * Lists the two page orientations, whose XML text is exactly the constant name. fromValue hands
 * any other string to valueOf, which throws.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrientationEnum")
@XmlEnum
public enum OrientationEnum {
    LANDSCAPE,
    PORTRAIT;

    public String value() {
        return name();
    }

    public static OrientationEnum fromValue(String v) {
        return valueOf(v);
    }

}
