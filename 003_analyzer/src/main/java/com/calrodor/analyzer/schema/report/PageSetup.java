/*
 * Holds the page and export settings for Excel, PDF and CSV output, each read from and written to
 * an XML attribute. A field stays null when its attribute is absent. Its getter then returns a
 * fixed default, so callers always get a value. Because the default is never written back into the
 * field, marshalling an untouched object leaves every attribute out. Setters accept null, which
 * puts a setting back on its default.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PageSetup")
public class PageSetup implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * The enum-typed fields bind by constant name. An attribute value matching no constant cannot
     * become an enum value, so the field is left unset and its getter falls back to the default.
     */
    @XmlAttribute(name = "excelPageSize")
    protected ExcelPageSizeEnum excelPageSize;
    @XmlAttribute(name = "pdfPageSize")
    protected PDFPageSizeEnum pdfPageSize;
    @XmlAttribute(name = "excelOrientation")
    protected OrientationEnum excelOrientation;
    @XmlAttribute(name = "pdfOrientation")
    protected OrientationEnum pdfOrientation;
    @XmlAttribute(name = "excelScalingType")
    protected ScalingEnum excelScalingType;
    @XmlAttribute(name = "excelScalingPercent")
    protected BigInteger excelScalingPercent;
    @XmlAttribute(name = "excelScalingPageWide")
    protected BigInteger excelScalingPageWide;
    @XmlAttribute(name = "excelScalingPageTall")
    protected BigInteger excelScalingPageTall;
    @XmlAttribute(name = "excelMergePivotCells")
    protected Boolean excelMergePivotCells;
    @XmlAttribute(name = "csvIncludeSubtotals")
    protected Boolean csvIncludeSubtotals;
    @XmlAttribute(name = "csvFormatNumbers")
    protected Boolean csvFormatNumbers;
    @XmlAttribute(name = "csvSeparator")
    protected String csvSeparator;

    /**
     * This getter returns LETTER when the attribute is unset and the stored value otherwise. The
     * other getters follow the same null-means-default pattern.
     */
    public ExcelPageSizeEnum getExcelPageSize() {
        if (excelPageSize == null) {
            return ExcelPageSizeEnum.LETTER;
        } else {
            return excelPageSize;
        }
    }

    public void setExcelPageSize(ExcelPageSizeEnum value) {
        this.excelPageSize = value;
    }

    public PDFPageSizeEnum getPdfPageSize() {
        if (pdfPageSize == null) {
            return PDFPageSizeEnum.LETTER;
        } else {
            return pdfPageSize;
        }
    }

    public void setPdfPageSize(PDFPageSizeEnum value) {
        this.pdfPageSize = value;
    }

    /**
     * Both orientations default to LANDSCAPE, not PORTRAIT.
     */
    public OrientationEnum getExcelOrientation() {
        if (excelOrientation == null) {
            return OrientationEnum.LANDSCAPE;
        } else {
            return excelOrientation;
        }
    }

    public void setExcelOrientation(OrientationEnum value) {
        this.excelOrientation = value;
    }

    public OrientationEnum getPdfOrientation() {
        if (pdfOrientation == null) {
            return OrientationEnum.LANDSCAPE;
        } else {
            return pdfOrientation;
        }
    }

    public void setPdfOrientation(OrientationEnum value) {
        this.pdfOrientation = value;
    }

    public ScalingEnum getExcelScalingType() {
        if (excelScalingType == null) {
            return ScalingEnum.PERCENT;
        } else {
            return excelScalingType;
        }
    }

    public void setExcelScalingType(ScalingEnum value) {
        this.excelScalingType = value;
    }

    /**
     * A new BigInteger is made on each call when the field is unset, so callers must compare with
     * equals rather than ==. For example, two calls on an empty object return equal but distinct
     * objects holding 100.
     */
    public BigInteger getExcelScalingPercent() {
        if (excelScalingPercent == null) {
            return new BigInteger("100");
        } else {
            return excelScalingPercent;
        }
    }

    public void setExcelScalingPercent(BigInteger value) {
        this.excelScalingPercent = value;
    }

    /**
     * The page-wide and page-tall counts both default to 1 when unset.
     */
    public BigInteger getExcelScalingPageWide() {
        if (excelScalingPageWide == null) {
            return new BigInteger("1");
        } else {
            return excelScalingPageWide;
        }
    }

    public void setExcelScalingPageWide(BigInteger value) {
        this.excelScalingPageWide = value;
    }

    public BigInteger getExcelScalingPageTall() {
        if (excelScalingPageTall == null) {
            return new BigInteger("1");
        } else {
            return excelScalingPageTall;
        }
    }

    public void setExcelScalingPageTall(BigInteger value) {
        this.excelScalingPageTall = value;
    }

    /**
     * The getter unboxes to a primitive. Null becomes true here, whereas a stored Boolean.FALSE is
     * returned as false.
     */
    public boolean isExcelMergePivotCells() {
        if (excelMergePivotCells == null) {
            return true;
        } else {
            return excelMergePivotCells;
        }
    }

    public void setExcelMergePivotCells(Boolean value) {
        this.excelMergePivotCells = value;
    }

    /**
     * The CSV flags both default to true, so subtotals are included and numbers formatted unless
     * the attribute says otherwise.
     */
    public boolean isCsvIncludeSubtotals() {
        if (csvIncludeSubtotals == null) {
            return true;
        } else {
            return csvIncludeSubtotals;
        }
    }

    public void setCsvIncludeSubtotals(Boolean value) {
        this.csvIncludeSubtotals = value;
    }

    public boolean isCsvFormatNumbers() {
        if (csvFormatNumbers == null) {
            return true;
        } else {
            return csvFormatNumbers;
        }
    }

    public void setCsvFormatNumbers(Boolean value) {
        this.csvFormatNumbers = value;
    }

    /**
     * Only null falls back to the comma; an empty string or any other stored text is returned as
     * it is.
     */
    public String getCsvSeparator() {
        if (csvSeparator == null) {
            return ",";
        } else {
            return csvSeparator;
        }
    }

    public void setCsvSeparator(String value) {
        this.csvSeparator = value;
    }

}
