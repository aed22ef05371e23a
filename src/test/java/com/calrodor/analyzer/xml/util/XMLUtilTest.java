/*
 * Round-trip tests for XMLUtil. A report and a field-help tree are each printed, read back by a
 * fresh instance and printed again, and the two printed forms must be equal. The report test also
 * checks that attribute text reaches the right typed fields, the enum mappings included. The print
 * helper always calls setElement before print.
 */
package com.calrodor.analyzer.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;

import org.junit.Test;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.ModelInfo;
import com.calrodor.analyzer.schema.PresentationFieldHelp;
import com.calrodor.analyzer.schema.Property;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.FormatCategoryEnum;
import com.calrodor.analyzer.schema.report.PDFPageSizeEnum;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Report;

public class XMLUtilTest {

    /**
     * The root declares a default namespace, and each child resets it with xmlns="", so the child
     * elements are read without a namespace. The attribute texts "Currency ($)", "LINE" and "A4"
     * exercise the enum mappings.
     */
    private static final String REPORT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<report xmlns=\"http://www.calrodor.com\" catalog=\"Sales\" cube=\"Orders\">"
            + "<measures xmlns=\"\"><measure formula=\"[Measures].[Amount]\">"
            + "<numberFormat formatCategory=\"Currency ($)\" formatScale=\"2\" currencySymbol=\"EUR\"/></measure></measures>"
            + "<columnAttributes xmlns=\"\"><attribute formula=\"[Time].[Year]\"/></columnAttributes>"
            + "<rowAttributes xmlns=\"\"><attribute formula=\"[Region].[Country]\"/></rowAttributes>"
            + "<filters xmlns=\"\"><filter formula=\"[Region].[Country]\"><predicates>"
            + "<predicate ordinal=\"1\" operatorEnum=\"EQUAL\"><member formula=\"[Region].[France]\"/></predicate>"
            + "</predicates></filter></filters>"
            + "<chartOptions xmlns=\"\" chartType=\"LINE\" labelSize=\"12\"/>"
            + "<pageSetup xmlns=\"\" pdfPageSize=\"A4\"/>"
            + "</report>";

    @Test
    public void reportIsReadAndWrittenBack() throws Exception {
        // The first read parses the literal text. Its output, not REPORT_XML, serves as the
        // reference, because printing need not reproduce the input's spelling.
        XMLUtil<Report> util = XMLUtil.getXMLUtilReportInstance();
        Report read = util.read(REPORT_XML);
        String written = print(util, read);

        // A new instance rereads the printed text, so no state left in the first util can hide a
        // loss. Equal second output shows the printing is stable.
        Report again = XMLUtil.getXMLUtilReportInstance().read(written);
        assertEquals(written, print(XMLUtil.getXMLUtilReportInstance(), again));
        assertEquals("Orders", again.getCube());
        assertEquals("[Measures].[Amount]", again.getMeasures().getMeasure().get(0).getFormula());
        // The XML text "Currency ($)" has to arrive as the constant CURRENCY_$.
        assertEquals(FormatCategoryEnum.CURRENCY_$, again.getMeasures().getMeasure().get(0).getNumberFormat().getFormatCategory());
        // getFormatScale returns an int, so the value is compared with 2 and not with a
        // BigInteger.
        assertEquals(2, again.getMeasures().getMeasure().get(0).getNumberFormat().getFormatScale());
        assertEquals("[Time].[Year]", again.getColumnAttributes().getAttribute().get(0).getFormula());
        assertEquals("[Region].[Country]", again.getRowAttributes().getAttribute().get(0).getFormula());
        Predicate predicate = again.getFilters().getFilter().get(0).getPredicates().getPredicate().get(0);
        assertEquals(PredicateOperatorEnum.EQUAL, predicate.getOperatorEnum());
        assertEquals("[Region].[France]", predicate.getMember().get(0).getFormula());
        assertEquals(ChartTypeEnum.LINE, again.getChartOptions().getChartType());
        // labelSize stays a BigInteger through the round trip, so the comparison uses
        // BigInteger.valueOf(12).
        assertEquals(BigInteger.valueOf(12), again.getChartOptions().getLabelSize());
        // The text "A4" has to arrive as A_4 through its XmlEnumValue.
        assertEquals(PDFPageSizeEnum.A_4, again.getPageSetup().getPdfPageSize());
    }

    @Test
    public void fieldHelpIsWrittenAndReadBack() throws Exception {
        // The field-help tree is built in code, so this test starts from printing instead of
        // parsing.
        PresentationFieldHelp presentation = new PresentationFieldHelp();
        presentation.setDisplayLabel("Country");
        Property property = new Property();
        property.setName("Population");
        property.setDescription("People living there");
        presentation.getProperty().add(property);
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.setName("geo");
        modelInfo.setValue("COUNTRY");
        presentation.getModelInfo().add(modelInfo);
        AttributeHelp attributeHelp = new AttributeHelp();
        attributeHelp.setFormula("[Region].[Country]");
        attributeHelp.setPresentationFieldHelp(presentation);
        FieldHelp fieldHelp = new FieldHelp();
        fieldHelp.getAttributeHelp().add(attributeHelp);

        XMLUtil<FieldHelp> util = XMLUtil.getXMLUtilFieldHelpInstance();
        String written = print(util, fieldHelp);
        // schema Property and ModelInfo have no getters, so their values are checked in the
        // printed text. The text is also the failure message.
        assertTrue(written, written.contains("name=\"Population\"") && written.contains("description=\"People living there\""));
        assertTrue(written, written.contains("value=\"COUNTRY\""));

        FieldHelp read = XMLUtil.getXMLUtilFieldHelpInstance().read(written);
        AttributeHelp readHelp = read.getAttributeHelp().get(0);
        assertEquals("[Region].[Country]", readHelp.getFormula());
        assertEquals("Country", readHelp.getPresentationFieldHelp().getDisplayLabel());
        // Only the list size can be checked after reading, since the Property read back exposes no
        // getters.
        assertEquals(1, readHelp.getPresentationFieldHelp().getProperty().size());
        // Reprinting what was read must give the same text as the first print.
        assertEquals(written, print(XMLUtil.getXMLUtilFieldHelpInstance(), read));
    }

    /**
     * Sets the element, then prints it into a StringWriter and returns the text. It works for any
     * XMLUtil type.
     */
    private static <T> String print(XMLUtil<T> util, T value) throws Exception {
        StringWriter writer = new StringWriter();
        util.setElement(value);
        util.print(writer);
        return writer.toString();
    }
}
