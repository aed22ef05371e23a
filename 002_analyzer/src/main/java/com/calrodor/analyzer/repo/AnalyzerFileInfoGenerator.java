package com.calrodor.analyzer.repo;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.pentaho.platform.api.engine.IFileInfo;
import org.pentaho.platform.api.engine.ISolutionFile;
import org.pentaho.platform.api.engine.SolutionFileMetaAdapter;
import org.pentaho.platform.engine.core.solution.FileInfo;

/**
 * Class AnalyzerFileInfoGenerator supplies file information for a stored Analyzer report.
 */
public class AnalyzerFileInfoGenerator extends SolutionFileMetaAdapter {

  /**
   * Returns IFileInfo object containing information from the provided input stream of the report
   * @param file - the solution file
   * @param in - the input stream for the file
   * @return the IFileInfo object
   */
  @Override
  public IFileInfo getFileInfo(ISolutionFile file, InputStream in) {

    // A JAXB read failure is rethrown unchecked because this override cannot declare
    // JAXBException, so a malformed stream fails the call rather than yielding a partial or null
    // file info.
    ReportRecord reportRecord = null;
    try {
      reportRecord = (ReportRecord)XMLUtil.getXMLUtilReportRecordInstance().read(in);
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    }

    return createFileInfo(reportRecord);
  }

  /**
   * Returns a populated instance of IFileInfo
   * @param reportRecord - the report read from the file
   * @return the IFileInfo object
   */
  private IFileInfo createFileInfo(ReportRecord reportRecord) {
    ReportDefinition reportDef = new ReportDefinition(reportRecord);
    CommonStorageAttributes commonStorage = reportDef.getStorageAttributes();
    IFileInfo fileInfo = new FileInfo();
    fileInfo.setAuthor(commonStorage.getCreatedBy());
    fileInfo.setDescription(commonStorage.getDescription());
    // Every stored Analyzer report is given the same display type, whatever its content.
    fileInfo.setDisplayType("analysisview");
    // The title is the last name of the stored path, not a separate title field of the report.
    fileInfo.setTitle(commonStorage.getPath().getName());
    return fileInfo;
  }

}
