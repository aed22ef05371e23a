/*
 * Binds ReportRecord beans to XML; wrap builds the element through the report ObjectFactory, so
 * its element name comes from that factory.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.report.ObjectFactory;
import com.calrodor.analyzer.schema.report.ReportRecord;

import javax.xml.bind.JAXBException;

final class ReportRecordBinder extends XmlBinder<ReportRecord>
{

	ReportRecordBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	@Override
	public void wrap( ReportRecord reportRecord )
	{
		element = new ObjectFactory().createReportRecord( reportRecord );
	}
}
