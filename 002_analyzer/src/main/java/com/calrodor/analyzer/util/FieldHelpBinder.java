/*
 * Binds FieldHelp beans to XML; wrap has the schema ObjectFactory create the named element that
 * the inherited marshal methods write.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.ObjectFactory;

import javax.xml.bind.JAXBException;

final class FieldHelpBinder extends XmlBinder<FieldHelp>
{

	FieldHelpBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	@Override
	public void wrap( FieldHelp fieldHelp )
	{
		element = new ObjectFactory().createFieldHelp( fieldHelp );
	}
}
