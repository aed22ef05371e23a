/*
 * Renders an Analyzer chart to a PNG on the server, and reports whether a visualization has a
 * server-side generator. writeChartPrint fills a JavaScript template from the classpath with the
 * request's chart data, options and sizes. It writes the result to a one-off file under
 * system/analyzer/.temp, runs the platform's "cgg" content generator on that script, and buffers
 * the image before copying it to the inherited output stream. writeHasGenerator checks the
 * analyzer settings, then CommonUtil, for a visualization id. Request values come from the
 * inherited provider; the second provider is read only to reach the HTTP response.
 */
package com.calrodor.analyzer.content.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.IOutputHandler;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSystem;

import com.calrodor.analyzer.util.CommonUtil;

public class ChartPrintGenerator extends AnalyzerContentController {
	private static final String ANALYZER_FOLDER = "analyzer";
	private static final String SETTINGS_PATH = "analyzer/settings.xml";
	private IPentahoSession session;

	/**
	 * Read only for its "httpresponse" entry, so the PNG content type can be set on the response.
	 */
	IParameterProvider parameterProvider2;

	public ChartPrintGenerator(final IParameterProvider parameterProvider2, final IParameterProvider parameterProvider,
			final IContentItem contentItem, final OutputStream out, final IPentahoSession session) {
		super(null, parameterProvider, contentItem, out);
		this.session = session;
		this.parameterProvider2 = parameterProvider2;
	}

	public void writeChartPrint() throws Exception{
		String json = ( String ) this.parameterProvider.getParameter("json");
		String jsonConfig = ( String ) this.parameterProvider.getParameter("jsonConfig");
		String vizId = (String) this.parameterProvider.getParameter("vizId");
		String chartWidth = (String) this.parameterProvider.getParameter("chartWidth");
		String chartHeight = (String) this.parameterProvider.getParameter("chartHeight");
		String json_chartOptions = (String) this.parameterProvider.getParameter("chartOptionsJSON");
		String json_visualMap = (String) this.parameterProvider.getParameter("visualMapJSON");
		String multiChartOverflow = (String) this.parameterProvider.getParameter("multiChartOverflow");

	    // Only json is required; each other parameter may be absent and becomes null, an empty
	    // string or an omitted cgg parameter further down.
	    if (StringUtils.isEmpty(json)) {
	      throw new IllegalArgumentException("Missing required parameters");
	    }

		String scriptPlaceholder = null;

		String vizApiVersion = "2.0";
		// Any JSONException keeps the default "2.0": a null or empty chartOptionsJSON becomes ""
		// and fails to parse, and a missing vizApiVersion key makes getString throw. Any other
		// value, for example "3.0", selects the viz-api-3 template.
		try {
			JSONObject chartOptions = new JSONObject(StringUtils.defaultString(json_chartOptions));
			vizApiVersion = chartOptions.getString("vizApiVersion");
		} catch (JSONException e) {
			// use the default value when not present
		}

		// load the template for the content generator
		String resourceName = vizApiVersion.equals("2.0") ? "/cgg-template.js" : "/cgg-template-viz-api-3.js";

		try (InputStream env = this.getClass().getResourceAsStream(resourceName)) {
			scriptPlaceholder = IOUtils.toString(env);
		}

		if (StringUtils.isEmpty(scriptPlaceholder)) {
			throw new IllegalStateException("CGG Template file is null");
		}

		// process the parameters and create a script file
		String bundle = localizedMessages.getJSONBundle();

		// Data values pass through toJsonLiteral and sizes through toNumberLiteral, so each token
		// receives one re-serialized JSON value or a plain number; vizId is JavaScript-escaped. A
		// parse failure here aborts the print before any file is written.
		String rendered = scriptPlaceholder
		.replace("@{CHART_OPTIONS}", toJsonLiteral(json_chartOptions))
		.replace("@{VISUAL_MAP}", toJsonLiteral(json_visualMap))
		.replace("@{CV_CATALOG}", bundle)
		.replace("@{CONTEXT_PATH}", new URL(PentahoSystem.getApplicationContext().getFullyQualifiedServerURL()).getPath())
		.replace("@{ANALYZER_PROPERTIES}", getViewerSettingsJson())
		.replace("@{DATA}", toJsonLiteral(json))
		.replace("@{CONFIG}", toJsonLiteral(jsonConfig))
		.replace("@{VIZ_ID}", vizId == null ? "" : Encode.forJavaScript(vizId))
		.replace("@{WIDTH}", toNumberLiteral(chartWidth))
		.replace("@{HEIGHT}", toNumberLiteral(chartHeight));

		// create a onetime use file
		File tempDir = new File(PentahoSystem.getApplicationContext().getSolutionPath("system/analyzer/.temp"));
		// File.mkdir creates only this last folder, so system/analyzer must already exist.
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		File file = PentahoSystem.getApplicationContext().createTempFile(this.session, "cggPrint", ".js", tempDir, true);
		try (OutputStream fos = new FileOutputStream(file)) {
		IOUtils.write(rendered, fos, "UTF-8");
		}

		// call the cgg using JAVA code
		IPluginManager pluginManager = (IPluginManager) PentahoSystem.get(IPluginManager.class, session);
		IContentGenerator contentGenerator = pluginManager.getContentGenerator("cgg", null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IOutputHandler outputHandler = new SimpleOutputHandler(baos, false);

		// set up parameters needed for the cgg
		Map<String, String> contentParams = new HashMap<String, String>();
		// The cgg request size is fixed at 400 by 325; chartWidth and chartHeight reach the chart
		// only through the WIDTH and HEIGHT tokens in the script.
		contentParams.put("width", "400");
		contentParams.put("height", "325");
		// cgg gets the script as a solution-relative path, so this prefix must stay in step with
		// the tempDir path above.
		contentParams.put("script", "system/analyzer/.temp/" + file.getName());

		// An empty setting means no cccVersion parameter is sent at all.
		String cccVersion = PentahoSystem.getSystemSetting(SETTINGS_PATH, "cgg-print-ccc-version", "");
		if (StringUtils.isNotEmpty(cccVersion)) {
			contentParams.put("cccVersion", cccVersion);
		}

		if (StringUtils.isNotEmpty(multiChartOverflow)) {
			contentParams.put("multiChartOverflow", multiChartOverflow);
		}

		Map<String, String> pathParam = new HashMap<String, String>();
		pathParam.put("path", "/draw"); //$NON-NLS-1$

		Map<String, IParameterProvider> paramProviders = new HashMap<String, IParameterProvider>();
		paramProviders.put("request", new SimpleParameterProvider(contentParams));
		paramProviders.put("path", new SimpleParameterProvider(pathParam));

		contentGenerator.setSession(this.session);
		contentGenerator.setOutputHandler(outputHandler);
		contentGenerator.setParameterProviders(paramProviders);
		// Runs synchronously and leaves the image in baos, so the header below is set before any
		// bytes reach the caller.
		contentGenerator.createContent();

		HttpServletResponse response = (HttpServletResponse) this.parameterProvider2.getParameter("httpresponse");
		if (response != null) {
			response.setHeader("content-type", "image/png");
		}

		this.outputStream.write(baos.toByteArray());
		this.outputStream.flush();
	}


	/**
	 * Parses the first JSON value in the text and serializes it again, so " [1, 2] " becomes
	 * "[1,2]". Empty or null input yields the literal null, and malformed input throws
	 * JSONException.
	 */
	private static String toJsonLiteral(String value) throws JSONException {
		if (StringUtils.isEmpty(value)) {
			return "null";
		}
		return JSONObject.valueToString(new JSONTokener(value).nextValue());
	}

	/**
	 * Prints the BigDecimal without an exponent, so " 1e3 " gives "1000" and "400" stays "400";
	 * empty gives null, and non-numeric text throws NumberFormatException.
	 */
	private static String toNumberLiteral(String value) {
		if (StringUtils.isEmpty(value)) {
			return "null";
		}
		return new BigDecimal(value.trim()).toPlainString();
	}

	public void writeHasGenerator()throws IOException{
		String vizId = (String) this.parameterProvider.getParameter("vizId");
		String vizidF = vizId;
		// An id such as "ccc/bar" becomes the key "json-chart-content-generators/ccc-bar"; a null
		// id is concatenated as "null".
		if(vizidF != null){
			vizidF = vizidF.replace('/', '-');
		}
		Boolean isCustom = StringUtils.isNotEmpty(PentahoSystem.getSystemSetting(SETTINGS_PATH,"json-chart-content-generators/"+vizidF,""));
		// The fallback receives the original id with its slashes intact.
		if(!isCustom){
			isCustom = CommonUtil.isVisualModel(vizId);
		}
		// Writes the text true or false in the platform default charset.
		this.outputStream.write((""+isCustom).getBytes());
		this.outputStream.flush();
	}
}
