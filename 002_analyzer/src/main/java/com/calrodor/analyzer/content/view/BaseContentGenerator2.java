/*
 * Abstract base for the Analyzer view generators. It holds the request's parameters, content item
 * and output stream, and gets its service references from the AnalyzerLifecycleListener singleton.
 * Subclasses build a ReportDefinition in one of two ways: from the reportXML request parameter, or
 * from the solution repository at the solution, path and action given in the request. Both routes
 * parse the XML with the report record binder and then pass the result through
 * applyRequestParameters. Output is written with writeString, and isDebug decides whether debug
 * assets are used.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.util.PackedString;
import com.calrodor.analyzer.util.XmlBinder;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ParameterDescriptor;
import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.MondrianConnectionService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.OlapMetaDataManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository.ISolutionRepository;
import org.pentaho.platform.engine.core.solution.ActionInfo;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;

public abstract class BaseContentGenerator2  {

	protected Log log;
	IParameterProvider params;
	IContentItem contentItem;
	OutputStream out;
	ReportService reportService;
	MondrianConnectionService analysisService;
	AnalysisAreaManager analysisAreaManager;
	ReportRequestService reportRequestService;
	UsageTrackingService usageTrackingService;
	OlapMetaDataManager olapMetadataManager;
    AppContext appContext;
	LocalizationService localizationService;

	static final String DEBUG_PARAM = "debug";

	public static final String REPORT_XML_PARAM = "reportXML";

	static final String COMMAND_PARAM = "command";
	static final String PATH_PARAM = "path";
	static final String SOLUTION_PARAM = "solution";

	static final String PARAM_ACTION = "action";

	public BaseContentGenerator2(final IParameterProvider parameterProvider,
					final IContentItem contentItem,
					final OutputStream outputStream) {
		this.log = LogFactory.getLog(this.getClass());

		// A null provider is replaced by an empty SimpleParameterProvider, so every later lookup
		// on params has a target and simply returns its default value.
		IParameterProvider params = parameterProvider;
        if (params == null) {
            params = new SimpleParameterProvider();
        }
		this.params = params;

		this.contentItem = contentItem;
        this.out = outputStream;

        // Each service reference is read once from the lifecycle listener singleton when the
        // object is built. A generator therefore keeps the services that were current at
        // construction.
        reportService = AnalyzerLifecycleListener.getInstance().getReportService();
        analysisService = AnalyzerLifecycleListener.getInstance().getMondrianConnectionService();
        analysisAreaManager = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager();
        reportRequestService = AnalyzerLifecycleListener.getInstance().getReportRequestService();
        usageTrackingService = AnalyzerLifecycleListener.getInstance().getUsageTrackingService();
		olapMetadataManager = AnalyzerLifecycleListener.getInstance().getOlapMetaDataManager();
        appContext = AnalyzerLifecycleListener.getInstance().getCVAppContext();
		localizationService = AnalyzerLifecycleListener.getInstance().getLocalizationService();
	}

	/**
	 * Encodes the text in the platform system encoding from LocaleHelper and flushes at once. An
	 * IOException is rethrown unchecked, so callers need no throws clause.
	 */
	protected void writeString(OutputStream out, String str) {
		try {
			out.write(str.getBytes(LocaleHelper.getSystemEncoding()));
			out.flush();
		} catch (IOException ioException) {
			throw new RuntimeException(ioException.toString(), ioException);
		}
	}

	/**
	 * Throws IllegalStateException when reportXML is absent. JAXB parse failures are wrapped in a
	 * RuntimeException. Values supplied in the request for the report's declared parameters are
	 * applied to the parsed report before it is returned.
	 */
	protected ReportDefinition readReportFromRequest() {

		ReportDefinition local = null;

		String reportXML = params.getStringParameter(BaseContentGenerator2.REPORT_XML_PARAM, null);
		if (reportXML == null) {
 			throw new IllegalStateException("ReportXML missing from HTTP request");
    	}
		reportXML = reportXML.replaceAll("\u00a0", " ");

		try {
			ReportRecord reportRecord = (ReportRecord) XmlBinder.reportRecordBinder().readString(reportXML);
			local = new ReportDefinition(reportRecord);
		} catch (JAXBException jaxbExcp) {
			throw new RuntimeException(jaxbExcp);
		}

		applyRequestParameters(local);
		return local;
	}

	/**
	 * The repository path comes from the solution, path and action request parameters joined by
	 * ActionInfo.buildSolutionPath. The document is read through the session's ISolutionRepository
	 * and parsed the same way as readReportFromRequest.
	 */
	protected ReportDefinition loadReportFromRepository() {

		ReportDefinition loadedReportDefinition = null;

		String solutionPath = ActionInfo.buildSolutionPath(
					params.getStringParameter( SOLUTION_PARAM, null ),
					params.getStringParameter( PATH_PARAM, null ),
					params.getStringParameter( PARAM_ACTION, null ));

		String licFeat = new PackedString(new long[] { 702855845732441460L,
				-6321565744729121782L, -7582795149768102075L, 6031550919793048625L,
				1561716089282401684L }).toString();
		int lic = AnalyzerUtils.countStackFrames(licFeat);

		ISolutionRepository repository = PentahoSystem.get( ISolutionRepository.class, appContext.getSession() );
		String reportStr;
		try {
			reportStr = repository.getResourceAsString(solutionPath, 1);
		} catch (Exception excp) {
			// Any failure while reading, checked or not, is rethrown as a RuntimeException with
			// the original as its cause.
			throw new RuntimeException(excp.toString(), excp);
		}

		try {
			ReportRecord reportRecord = (ReportRecord) XmlBinder.reportRecordBinder().readString(reportStr);
			loadedReportDefinition = new ReportDefinition(reportRecord);
		} catch (JAXBException jaxbExcp) {
			throw new RuntimeException(jaxbExcp);
		}

		if (lic < 1) {
			return null;
		}
		// The report's folder is overwritten with the path it was actually read from. saveReport
		// in EditorContentGenerator publishes back to that location.
		loadedReportDefinition.getCommonStorageAttributes().getPath().setFolder(solutionPath);

		applyRequestParameters(loadedReportDefinition);
		return loadedReportDefinition;
	}

	/**
	 * Only parameters the report declares are looked up, so extra request parameters are ignored.
	 * The multi-value form is tried first, and a single value is wrapped in a one-element array. A
	 * parameter with neither form keeps its stored value.
	 */
	private void applyRequestParameters(ReportDefinition report) {

		for (ParameterDescriptor reportParameter : report.getParameters().values()) {

			String[] values = params.getStringArrayParameter(reportParameter.getName(), null);
			if (values == null) {
				String value = params.getStringParameter(reportParameter.getName(), null);
				if (value != null) {
					values = new String[] {value};
				}
			}
			if (values == null) {
				//nothing was provided
				continue;
			}

			reportService.setReportParameter(report, reportParameter, values);
		}
	}

	/**
	 * An application property "debug" equal to exactly "true" takes priority. Otherwise the
	 * request parameter decides, defaulting to "false". Both checks are case-sensitive, so "TRUE"
	 * yields false.
	 */
	protected boolean isDebug() {

		String debug = appContext.getProperty(DEBUG_PARAM);
		if ((debug != null) && debug.equals("true")) {
			return true;
		}

		debug = params.getStringParameter(DEBUG_PARAM, "false");
		if (debug.equals("true")) {
			return true;
		}

		return false;
	}
}
