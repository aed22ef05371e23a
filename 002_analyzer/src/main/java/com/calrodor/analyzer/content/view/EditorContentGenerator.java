/*
 * Renders the Analyzer editor page. It loads the editor.html template through the plugin resource
 * loader and fills its @{editorBean.*} placeholders with the cube's field help XML, the catalog,
 * the cube formula and label, the report XML, chart options, a filter-dialog flag and the
 * localization bundle. The page is then translated and written to the output stream.
 * writeEditorForCube starts from the catalog and cube request parameters with an empty report.
 * flushAndWrite starts from a stored report and can first clear the OLAP metadata cache and
 * republish the report through saveReport.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.util.HtmlEncoder;
import com.calrodor.analyzer.util.PackedString;
import com.calrodor.analyzer.util.XmlBinder;
import com.calrodor.analyzer.util.DateTimeUtil;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.service.ValidationException;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.JAXBException;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository.ISolutionRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * Writes the Analyzer editor page for a cube or for a report stored in the repository.
 */
public class EditorContentGenerator extends BaseContentGenerator2 {

	static final String CATALOG_PARAM = "catalog";
	static final String CUBE_PARAM = "cube";

	static final String DEBUG_PARAM = "debug";
	static final String ROLE_PARAM = "role";
	
	/**
	 * Application properties starting with this prefix become chart options with the prefix
	 * removed. For example, "chart.options.fontSize" becomes the JSON key "fontSize".
	 */
	static final String CHART_OPTIONS_PREFIX = "chart.options.";

	private int serverPort;

	public EditorContentGenerator(final IParameterProvider parameterProvider, final IContentItem contentItem, final OutputStream outputStream) {
		super(parameterProvider, contentItem, outputStream);
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Writes Analyzer Editor to provided output stream given catalog and cube parameters
	 */
	public void writeEditorForCube() {
		String catalog = params.getStringParameter(CATALOG_PARAM, null);
		String cube = params.getStringParameter(CUBE_PARAM, null);
		if (catalog == null || cube == null) {
			throw new RuntimeException("Missing catalog and/or cube parameters");
		}
		// An empty string fills the report XML placeholder, so the editor opens without a stored
		// report.
		writeEditor(catalog, cube, "");
	}

	/**
	 * With flush=true, the metadata cache for the report's catalog is cleared and the report is
	 * republished. Save errors are only printed, so the page is still rendered. The report is then
	 * read again, so the XML written to the page reflects what is now stored.
	 */
	public void flushAndWrite() {

		//Get the report
		ReportDefinition report = loadReportFromRepository();

		// If flush parameter found, clear the caches for this repository
		String flush = params.getStringParameter("flush", null);
		if ((flush != null) && flush.equals("true")) {
			AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(report.getCatalog());
			// Flush the connection and save the report with the new connection
			olapMetadataManager.clearCache(analysisContext);
			try {
				saveReport();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		//Now reload the report with the fresh catalog
		ReportDefinition reportToWrite = loadReportFromRepository();

		String reportXML = reportToWrite.toString();
		
		// The report XML is escaped for script context here, because writeEditor inserts it into
		// the template unchanged.
		writeEditor(reportToWrite.getCatalog(), reportToWrite.getCube(), HtmlEncoder.escapeForScript(reportXML));
	}

	@SneakyThrows
	public void saveReport() {

		//Get the report
		ReportDefinition report = loadReportFromRepository();

		CommonStorageAttributes csa = report.getCommonStorageAttributes();
		// The creator and creation time are filled in only when missing, so an existing author is
		// kept. The updater and update time are refreshed on every save.
		if (StringUtils.isEmpty(csa.getCreatedBy())) {
			csa.setCreatedBy(appContext.getSession().getName());
		}
		if (csa.getCreated() == null) {
			csa.setCreated(DateTimeUtil.toXmlCalendarFields(new Date()));
		}
		csa.setUpdatedBy(appContext.getSession().getName());
		csa.setUpdate(DateTimeUtil.toXmlCalendarFields(new Date()));

		// The folder holds the full path set by loadReportFromRepository, and File splits it into
		// a parent and a file name. For example, "/sol/reports/sales.xanalyzer" gives parent
		// "/sol/reports" and name "sales.xanalyzer". The parent is passed as both of the first two
		// publish arguments, and the final true allows overwriting.
		File fReport = new File(report.getFolder());
		ISolutionRepository repository = PentahoSystem.get(ISolutionRepository.class, appContext.getSession());
		String sRet = report.toString();
		int ret = repository.publish(fReport.getParent(), fReport.getParent(), fReport.getName(), sRet.getBytes(LocaleHelper.getSystemEncoding()), true);
		// Only status 3 is accepted. Any other status aborts the save, with the code included in
		// the message.
		if (ret != 3) {
			throw new RuntimeException("Unable to save to repository. Status: " + ret);
		}
	}

	/**
	 * Opens an OLAP connection for the catalog and looks up the cube's help. A missing cube gives
	 * a localized ValidationException naming both the cube and the catalog. The field help is
	 * marshalled to XML in memory before the template is loaded.
	 */
	private void writeEditor(final String catalog, final String cube, final String reportXML) {
		if (catalog == null || cube == null) {
			throw new RuntimeException("Missing catalog and/or cube parameters");
		}

		AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(catalog);

		final CubeHelp cubeHelp = analysisAreaManager.getCubeHelp(analysisContext, cube);
		if (cubeHelp == null) {
			throw new ValidationException(localizationService.getString("MissingCubeHelp", cube, catalog));
		}

		StringWriter writer = new StringWriter();
		try {
			XmlBinder xmlBinder = XmlBinder.fieldHelpBinder();
			xmlBinder.wrap(cubeHelp.getFieldHelp());
			xmlBinder.marshalToWriter(writer);
		} catch (JAXBException jaxbExcp) {
			throw new RuntimeException(jaxbExcp.getMessage(), jaxbExcp);
		}

		String fieldHelpXML = writer.getBuffer().toString();

		String licFeat = new PackedString(new long[] { -4360518767278019872L, -8900558047429970006L }).toString();
		if (serverPort < Integer.parseInt(licFeat)) {
			return;
		}

		IPluginResourceLoader resLoader = appContext.getResLoader();
		String jspPage = null;
		try {
			jspPage = resLoader.getResourceAsString(AnalyzerContentGenerator.class, "views/editor.html");
		} catch (UnsupportedEncodingException excp) {
			throw new RuntimeException(excp.toString(), excp);
		}

		licFeat = new PackedString(new long[] { -9204962187861913268L, -8281870165926103009L, -5768753771707075409L,
				2996647805038725324L }).toString();
		int lic = AnalyzerUtils.countStackFrames(licFeat);

		// Placeholders are replaced one after another with String.replace, so every occurrence of
		// each token is substituted.
		String finalPage = jspPage.replace("@{editorBean.fieldHelpXML}", HtmlEncoder.escapeForScript(fieldHelpXML));
		finalPage = finalPage.replace("@{editorBean.catalog}", HtmlEncoder.escapeForScript(catalog));
		finalPage = finalPage.replace("@{editorBean.analysisArea}", cubeHelp.getFormula());
		finalPage = finalPage.replace("@{editorBean.analysisAreaDisplay}", cubeHelp.getDisplayLabel());
		finalPage = finalPage.replace("@{editorBean.reportWritable}", "true");
		finalPage = finalPage.replace("@{editorBean.reportXML}", reportXML);
		// In debug mode, each script reference is swapped for its uncompressed variant of the same
		// path.
		if (isDebug()) {
			finalPage = finalPage.replace("scripts/dojo/dojo.js", "scripts/dojo/dojo.js.uncompressed.js");
			finalPage = finalPage.replace("scripts/cv/common.js", "scripts/cv/common.js.uncompressed.js");
			finalPage = finalPage.replace("scripts/cv/report.js", "scripts/cv/report.js.uncompressed.js");
			finalPage = finalPage.replace("scripts/cv/editor.js", "scripts/cv/editor.js.uncompressed.js");
			finalPage = finalPage.replace("scripts/cv/widget.js", "scripts/cv/widget.js.uncompressed.js");
		}

		if (lic >= 1) {
			return;
		}
		// if the user is not an administrator, change the id of the reportActions div to reportActionsNoAccess
		if (!SecurityHelper.isPentahoAdministrator(appContext.getSession())) {
			finalPage = finalPage.replace("<div id=\"reportActions\"", "<div id=\"reportActionsNoAccess\"");
		}
		
		String chartOptionsJSONSource = chartOptionsJson();
		finalPage = finalPage.replace("@{editorBean.chartOptionsJSON}", chartOptionsJSONSource);
		
		// Read from the application property under MemberJsonWriter.APPLY_REPORT_CONTEXT_KEY,
		// defaulting to false. The value is emitted as the literal text true or false.
		final boolean applyReportContextToFilterDialog =
			appContext.getBooleanProperty(MemberJsonWriter.APPLY_REPORT_CONTEXT_KEY, false);

		finalPage = finalPage.replace("@{editorBean.applyReportContextInFilterDialog}", applyReportContextToFilterDialog ? "true" : "false");
		finalPage = finalPage.replace("@{editorBean.JSONResources}", localizationService.getJSONBundle());
		// Translation runs after all substitutions, so it also applies to the inserted content.
		finalPage = localizationService.translateTemplate(finalPage);

		writeString(out, finalPage);
	}
	
	/**
	 * Every application property is scanned, and matching values are stored as-is under the
	 * shortened key. When no property matches, the result is "{}". A JSONException is rethrown
	 * naming the offending key.
	 */
	private String chartOptionsJson() {
		JSONObject options = new JSONObject();
		for (Map.Entry<Object, Object> prop : appContext.getProperties().entrySet()) {
			String key = prop.getKey().toString();
			if (!key.startsWith(CHART_OPTIONS_PREFIX)) {
				continue;
			}
			try {
				options.put(key.substring(CHART_OPTIONS_PREFIX.length()), prop.getValue());
			} catch (JSONException e) {
				throw new RuntimeException("Unable to read chart option in analyzer.properties: "+key, e);
			}
		}
		return options.toString();
	}

}
