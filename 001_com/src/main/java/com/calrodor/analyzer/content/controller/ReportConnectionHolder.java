package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;

/*
 This class represents a convenience class to get the parsed
 report details, as well as a report / olap connection, which 
 needs to be closed.  This class does not attempt to manage this 
 statefully.  i.e. if the connection has already been closed,
 a call to getConnection() will return null.
 */
public class ReportConnectionHolder {

  private ReportDefinition reportDefinition;
  private AnalysisContext connection;

  public ReportConnectionHolder(ReportDefinition reportDefinition, AnalysisContext connection){
    this.reportDefinition = reportDefinition;
    this.connection = connection;
  }

  public ReportDefinition getReportDefinition(){

    return reportDefinition;
  }
  
  public AnalysisContext getConnection(){

    return connection;
  }
  
  /**
   * Calling close again is harmless. After it, getConnection returns null while the report
   * definition stays available.
   */
  public void close() {
    
    if ( this.connection != null ) {
      connection.close();
    }
    
    this.connection = null;
  }
}
