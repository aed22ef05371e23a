package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The relatedReports element of a report. It carries no content of its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedReports")
public class RelatedReports implements Serializable {

    private static final long serialVersionUID = 1L;

}
