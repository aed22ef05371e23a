/*
 * Holds the display settings of a report view as a JAXB-bound object. Two sets of label widths and
 * a plugin data string become child elements in the listed order, and four optional settings
 * become XML attributes. The boolean and view getters supply a default when their attribute is
 * absent, while the field itself stays null.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the fields directly, so a null attribute field is left
 * out of the XML even though its getter reports a default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UIAttributes", propOrder = { "rowFieldWidths",
		"columnDataFieldWidths", "pluginData" })
public class UIAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	protected LabelWidths rowFieldWidths;
	protected LabelWidths columnDataFieldWidths;
	// Starts as the text [] so a new object already carries the value the schema declares as this
	// element's default.
	@XmlElement(required = true, defaultValue = "[]")
	protected String pluginData = "[]";
	@XmlAttribute(name = "showFieldList")
	protected Boolean showFieldList;
	@XmlAttribute(name = "showFieldLayout")
	protected Boolean showFieldLayout;
	@XmlAttribute(name = "showFilterPanel")
	protected Boolean showFilterPanel;
	@XmlAttribute(name = "fieldListView")
	protected String fieldListView;

	public LabelWidths getRowFieldWidths() {
		return rowFieldWidths;
	}

	public void setRowFieldWidths(LabelWidths value) {
		this.rowFieldWidths = value;
	}

	public LabelWidths getColumnDataFieldWidths() {
		return columnDataFieldWidths;
	}

	public void setColumnDataFieldWidths(LabelWidths value) {
		this.columnDataFieldWidths = value;
	}

	public String getPluginData() {
		return pluginData;
	}

	public void setPluginData(String value) {
		this.pluginData = value;
	}

	// An unset attribute counts as shown, and only an explicit false hides the field list; the
	// field layout getter below follows the same rule.
	public boolean isShowFieldList() {
		if (showFieldList == null) {
			return true;
		} else {
			return showFieldList;
		}
	}

	public void setShowFieldList(Boolean value) {
		this.showFieldList = value;
	}

	public boolean isShowFieldLayout() {
		if (showFieldLayout == null) {
			return true;
		} else {
			return showFieldLayout;
		}
	}

	public void setShowFieldLayout(Boolean value) {
		this.showFieldLayout = value;
	}

	// Unlike the two settings above, an unset filter panel counts as hidden.
	public boolean isShowFilterPanel() {
		if (showFilterPanel == null) {
			return false;
		} else {
			return showFilterPanel;
		}
	}

	public void setShowFilterPanel(Boolean value) {
		this.showFilterPanel = value;
	}

	public String getFieldListView() {
		if (fieldListView == null) {
			return "CMDVIEWCATEGORY";
		} else {
			return fieldListView;
		}
	}

	public void setFieldListView(String value) {
		this.fieldListView = value;
	}

}
