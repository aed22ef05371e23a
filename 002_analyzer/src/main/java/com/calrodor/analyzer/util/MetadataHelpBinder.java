/*
 * Binds MetadataHelp beans to XML; wrap takes the element, with its name, from the schema
 * ObjectFactory before the inherited marshalling runs.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.MetadataHelp;
import com.calrodor.analyzer.schema.ObjectFactory;

import javax.xml.bind.JAXBException;

final class MetadataHelpBinder extends XmlBinder<MetadataHelp>
{

	MetadataHelpBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	@Override
	public void wrap( MetadataHelp metadataHelp )
	{
		element = new ObjectFactory().createMetadataHelp( metadataHelp );
	}
}
