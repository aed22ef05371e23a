/*
 * Carries one engine request: the session, analysis context, main report definition and any extra
 * definitions, plus a random id and an administrator flag fixed at construction. A statement
 * attached with setStatement lets cancel stop the running query; cancel also cancels the context
 * and marks the definition's request timer as cancelled.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalysisContext;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;
import org.olap4j.PreparedOlapStatement;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.UUIDUtil;

/**
 * 
 * This class encapsulates a single request to the
 * engine.
 * <p/>
 * <p/>
 * Each request includes a readable label, an owning session,
 * a content, and a {@link ReportDefinition}
 * 
 *
 */
public class ReportRequest implements Serializable {

	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = 2197344316145593643L;

	private static Log log = LogFactory.getLog(ReportRequest.class);
	
	private ReportDefinition reportDefinition;
	
	private PreparedOlapStatement statement;
	
	private IPentahoSession session;
	
	private boolean administrator;
	
	private AnalysisContext content;
	
	private String requestId;

	private String label;
	
	private List<ReportDefinition> extraDefinitions = new ArrayList<ReportDefinition>();
	
	public ReportRequest(IPentahoSession session, AnalysisContext content, ReportDefinition reportDefinition) {
		this.reportDefinition = reportDefinition;
		this.session = session;
		// Computed once from the session at construction and never refreshed.
		this.administrator = SecurityHelper.getInstance().isPentahoAdministrator(session);
		// A fresh UUID string per instance; toString and the Request*Exception messages show only
		// this id.
		this.requestId = UUIDUtil.getUUIDAsString();
		this.content = content;
	}
	
	public void addDefinition(ReportDefinition definition) {
		extraDefinitions.add(definition);
	}
	
	public void cancel() {
		
		// With no statement attached, only the context and the timer are cancelled. A SQLException
		// from the statement is rethrown unchecked, which skips the context and timer steps.
		if (statement != null) {
			try {
				statement.cancel();
			} catch (SQLException err) {
				throw new RuntimeException(err);
			}
		}
		content.cancel();
		reportDefinition.getRequestTimer().markCancelled();
		
		String message = reportDefinition.getRequestTimer().toString();
		log.debug(message);
	}

	public ReportDefinition getReportDefinition() {
		return reportDefinition;
	}
	
	public void setStatement(PreparedOlapStatement statement) {
		this.statement = statement;
	}
	
	@Override
	public String toString() {
		
		StringBuilder message = new StringBuilder();
		message.append("Request ID: ");
		message.append(requestId);
		
		return message.toString();

		
	}
	
	public String getRequestId() {
		return requestId;
	}

	public IPentahoSession getSession() {
		return session;
	}

	public AnalysisContext getContent() {
		return content;
	}

	public int getDefinitionCount() {
		// Counts the main definition too, so it is at least 1: two addDefinition calls give 3.
		return 1 + extraDefinitions.size();
	}
	
	public OlapConnection getConnection() {
		// Read from the context on each call rather than stored here.
		return content.getOlapConnection();
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public boolean isAdministrator() {
		return administrator;
	}
}
