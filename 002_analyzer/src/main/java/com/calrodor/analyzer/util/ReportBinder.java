/*
 * Binds Report beans to XML; wrap asks the report ObjectFactory for the root element used by later
 * marshal calls.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.report.ObjectFactory;
import com.calrodor.analyzer.schema.report.Report;

import javax.xml.bind.JAXBException;

final class ReportBinder extends XmlBinder<Report>
{

	ReportBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	@Override
	public void wrap( Report report )
	{
		element = new ObjectFactory().createReport( report );
	}
}
