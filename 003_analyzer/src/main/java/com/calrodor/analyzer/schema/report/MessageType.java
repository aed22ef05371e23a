/*
 * Message severities, whose XML text is the constant's own name.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageType")
@XmlEnum
public enum MessageType {

    SUCCESS,
    WARN,
    ERROR,
    EXCEPTION;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for unknown text.
     */
    public static MessageType fromValue(String v) {
        return valueOf(v);
    }

}
