/*
 * Produces the Analyzer viewer page for a new report on a catalog and cube, or for a saved report
 * file; it can also return a saved report's XML or MDX. Both page paths build a ReportDefinition,
 * open an OLAP connection for it, pass both to buildViewerHtml, and close the connection in a
 * finally block. buildViewerHtml loads viewer.html through the plugin resource loader and fills
 * its tokens with the report XML, the cube's field help and labels, the settings and the localized
 * messages. For saved reports, the ::cl parameter can mark named attributes with dashboard links
 * before rendering.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Link;
import com.calrodor.analyzer.schema.report.LinkEnum;
import com.calrodor.analyzer.xml.util.XMLUtil;
import com.calrodor.commons.dsc.DscContentFactory;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.AParam;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBException;

import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;

/**
 * Content generator for viewer.html.
 */
public class ViewerContentGenerator extends AnalyzerContentController implements ContentFileHandler {

	public ViewerContentGenerator(	IParameterProvider parameterProvider, 
																				IContentItem contentItem,
																				OutputStream outputStream) {
		super(null, parameterProvider, contentItem, outputStream);
	}
	/**
	 * Its consumer count decides whether missing catalog or cube parameters are an error in
	 * generate, and its holder picks the branch in buildViewerHtml.
	 */
	private PentahoDscContent dscContent = DscContentFactory.create(new AParam(ViewerContentGenerator.class));

	@Override
	public void generate() throws IOException {

		// parse the parameters

    // sanity check the parameters, if this is not the dsc content generator scheme
    String catalog = parameterProvider.getStringParameter("catalog", null);
    String cube = parameterProvider.getStringParameter("cube", null);
    parameterProvider.getStringParameter("cellLimit", null);

    // If they haven't selected anything and we're in a dsc scheme, fail
		if ( ( (catalog == null) || (cube == null) ) && ( dscContent.getConsumerAmount() > 0 ) ){
      throw new RuntimeException("Missing catalog and/or cube parameters");
		}

		
		
		ReportDefinition report = new ReportDefinition(); 
		
		report.setCatalog(catalog);		
		report.setCube(cube);		
		
		
		// create the initial mondrian olapConnections
		AnalysisContext connection = analysisAreaManager.createOlapConnection(catalog);
		try {
			String result = buildViewerHtml(connection, report);

			writeString(outputStream, result);
		} finally{
			// Closed even when building or writing the page fails.
			connection.close();
		}

	}
	
	@Override
	public void generateForFile(RepositoryFile reportFile) throws IOException{
		ReportConnectionHolder connectionHolder = loadReportContext(reportFile);
		try{
			ReportDefinition report = connectionHolder.getReportDefinition();
			// Links are applied before serialization, so both the raw XML and the viewer page
			// carry them.
			applyDashboardLinks(report);
			String reportXML = report.toString();
			// check for the presence of a get parameter that is used to retrieve the report XML
			String getReportParam = parameterProvider.getStringParameter("::getReportXml", "false");
			// Any casing of "true", for example "TRUE", returns the raw report XML instead of the
			// page; the default "false" renders HTML.
			if(getReportParam.equalsIgnoreCase("true")){
				writeString(outputStream, reportXML);
			} else {
				String result = buildViewerHtml(connectionHolder.getConnection(), report);

				writeString(outputStream, result);
			}
		} finally {
			connectionHolder.close();
		}
	}

	/**
	 * Returns the viewer html 
	 * @param report
	 */
	private String buildViewerHtml(AnalysisContext connection, ReportDefinition report){
		// The report XML and field help XML are encoded for HTML attributes, while the catalog,
		// cube formula and display label are inserted as they are.
		String reportXML = Encode.forHtmlAttribute(report.toString());
		final String catalog = report.getCatalog();
		// The cube help supplies the field help as well as the formula and label tokens below.
		CubeHelp cubeHelp = getRequiredCubeHelp(connection, catalog, report.getCube());

		final StringWriter sw = new StringWriter();
		final XMLUtil xmlUtil;
		try {
			xmlUtil = XMLUtil.getXMLUtilFieldHelpInstance();
			xmlUtil.setElement(cubeHelp.getFieldHelp());
			xmlUtil.print(sw);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}

		// get the xml for the fields
		String fieldHelpXML = null;
		// StringWriter.toString and getBuffer().toString return the same text, so both branches
		// yield the marshalled field help.
		if(dscContent.getHolder() != null) {
			fieldHelpXML = sw.getBuffer().toString();
		} else {
			fieldHelpXML = sw.toString();
		}

		// get the file from resources
		IPluginResourceLoader prl = analyzerSettings.getResLoader();
		String vrString;
		try {
			vrString = prl.getResourceAsString(AnalyzerContentGenerator.class, "views/viewer.html");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString(), e);
		}

		//replace the tokens by their values
		vrString = vrString.replace("@{viewerBean.fieldHelpXML}", Encode.forHtmlAttribute(fieldHelpXML))
		.replace("@{viewerBean.catalog}", catalog)
		.replace("@{viewerBean.analysisArea}", cubeHelp.getFormula())
		.replace("@{viewerBean.analysisAreaDisplay}", cubeHelp.getDisplayLabel())
		.replace("@{viewerBean.reportXML}", reportXML);

		// Debug replacements run after the bean tokens, so they act on the template text including
		// substituted values.
		if ( this.isDebug() ) {
			vrString = vrString.replace("scripts/dojo/dojo/dojo-analyzer.js", "../common-ui/resources/web/dojo/dojo/dojo.js");
			vrString = vrString.replace("var debug = false;", "var debug = true;");
		}

		vrString = vrString.replace("@{viewerBean.vizApiVersion}", getVizApiVersion());
		vrString = vrString.replace("@{viewerBean.JSONResources}", localizedMessages.getJSONBundle());
		vrString = vrString.replace("@{viewerBean.analyzerProperties}", getViewerSettingsJson());

		// Localization is applied last, after every token has been filled.
		return localizedMessages.translateTemplate(vrString);
	}

	/*
	Applies a Dashboard link to each attribute of the report that is named in the ::cl parameter.
	 */
	private void applyDashboardLinks(ReportDefinition report) {
		// A null array means there is no ::cl parameter, and nothing changes.
		String[] columnNames = parameterProvider.getStringArrayParameter("::cl", null);
		if(columnNames != null) {
			for (String columnName : columnNames) {
				// Row attributes are searched before column attributes, and a name found in
				// neither is ignored. Each match gets a new DASHBOARD link set on it.
				Attribute attribute = report.findRowAttribute(columnName);
				if (attribute == null) {
					attribute = report.findColumnAttribute(columnName);
				}
				if (attribute != null) {
					Link link = new Link();
					link.setType(LinkEnum.DASHBOARD);
					attribute.setLink(link);
				}
			}
		}

	}


	public void writeReportMdx(RepositoryFile reportFile) throws IOException {
		ReportConnectionHolder connectionHolder = loadReportContext(reportFile);
		ReportDefinition report = connectionHolder.getReportDefinition();
		try {
			// Writes only the MDX generated for the saved report, not a page.
			String result = reportRequestService.getReportMDX(connectionHolder.getConnection(), report);

			writeString(outputStream, result);
		} finally {
			connectionHolder.close();
		}
	}
}
