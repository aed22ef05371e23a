/*
 * Describes a link attached to a report element for JAXB binding. linkParam entries are repeated
 * child elements, and every other field is an XML attribute: the link type, tooltip, target, url,
 * and four file* attributes. The parameter list is created lazily by its getter and has no setter.
 * The attribute getters return stored values with no defaults.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Link", propOrder = {
    "linkParam"
})
public class Link implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until getLinkParam is first called or JAXB reads entries. Read and change it only
    // through the getter.
    protected List<LinkParam> linkParam;
    // Marshalled by its constant name (URL, FILE or DASHBOARD). The getter returns null when the
    // attribute is absent.
    @XmlAttribute(name = "type")
    protected LinkEnum type;
    @XmlAttribute(name = "toolTip")
    protected String toolTip;
    @XmlAttribute(name = "target")
    protected String target;
    // The URL and file attributes are independent fields. Nothing in this class requires or clears
    // one set based on the type.
    @XmlAttribute(name = "url")
    protected String url;
    @XmlAttribute(name = "fileSolution")
    protected String fileSolution;
    @XmlAttribute(name = "filePath")
    protected String filePath;
    @XmlAttribute(name = "fileName")
    protected String fileName;
    @XmlAttribute(name = "fileLabel")
    protected String fileLabel;

    // Lazily creates and returns the live parameter list. Adding to the returned list is the only
    // way to add parameters.
    public List<LinkParam> getLinkParam() {
        if (linkParam == null) {
            linkParam = new ArrayList<LinkParam>();
        }
        return this.linkParam;
    }

    // No default is applied here, unlike the enum getters of Filter and Measure.
    public LinkEnum getType() {
        return type;
    }

    public void setType(LinkEnum value) {
        this.type = value;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String value) {
        this.toolTip = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getFileSolution() {
        return fileSolution;
    }

    public void setFileSolution(String value) {
        this.fileSolution = value;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String value) {
        this.filePath = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public String getFileLabel() {
        return fileLabel;
    }

    public void setFileLabel(String value) {
        this.fileLabel = value;
    }

}
