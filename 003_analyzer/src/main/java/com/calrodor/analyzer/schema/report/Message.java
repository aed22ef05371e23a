/*
 * Holds one message record for JAXB binding. commonStorageAttributes is the only child element.
 * id, ticket, details, type, rows, cols and truncate are attributes. Every getter returns the
 * stored value as is, so absent attributes come back as null, with no defaults.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {"commonStorageAttributes"})
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;
    // The only element in propOrder. It is null when the element is missing.
    protected CommonStorageAttributes commonStorageAttributes;
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "ticket")
    protected String ticket;
    @XmlAttribute(name = "details")
    protected String details;
    // The MessageType and TruncateType attributes have no default in their getters, unlike the
    // enum getters in Filter and Measure.
    @XmlAttribute(name = "type")
    protected MessageType type;
    // Boxed Integer, not int, so rows and cols stay null when absent. Callers that unbox them must
    // check for null first.
    @XmlAttribute(name = "rows")
    protected Integer rows;
    @XmlAttribute(name = "cols")
    protected Integer cols;
    @XmlAttribute(name = "truncate")
    protected TruncateType truncate;

    public CommonStorageAttributes getCommonStorageAttributes() {
        return commonStorageAttributes;
    }

    public void setCommonStorageAttributes(CommonStorageAttributes value) {
        this.commonStorageAttributes = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String value) {
        this.ticket = value;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String value) {
        this.details = value;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType value) {
        this.type = value;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer value) {
        this.rows = value;
    }

    public Integer getCols() {
        return cols;
    }

    public void setCols(Integer value) {
        this.cols = value;
    }

    public TruncateType getTruncate() {
        return truncate;
    }

    public void setTruncate(TruncateType value) {
        this.truncate = value;
    }

}
