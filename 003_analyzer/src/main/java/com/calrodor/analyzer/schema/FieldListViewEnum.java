/*
 * Defines the JAXB-bound field list view modes; CubeHelp.getFieldListView falls back to
 * CMDVIEWCATEGORY, and value() and fromValue() use exact constant names.
 */
package com.calrodor.analyzer.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FieldListViewEnum")
@XmlEnum
public enum FieldListViewEnum {

    CMDVIEWCATEGORY, CMDVIEWNAME, CMDVIEWTYPE, CMDVIEWSCHEMA;

    public String value() {
        return name();
    }

    public static FieldListViewEnum fromValue( String v ) {
        return valueOf( v );
    }

}
