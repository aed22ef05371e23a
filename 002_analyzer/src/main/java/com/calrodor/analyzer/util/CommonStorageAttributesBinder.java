package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.report.CommonStorageAttributes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

final class CommonStorageAttributesBinder extends XmlBinder<CommonStorageAttributes>
{

	CommonStorageAttributesBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	/**
	 * The namespace and local name must match the schema's element, since no factory supplies
	 * them. A null scope makes it a global element.
	 */
	@Override
	public void wrap( CommonStorageAttributes commonStorageAttributes )
	{
		// The element is built directly with an explicit QName rather than through an ObjectFactory.
		element = new JAXBElement( new QName( "http://www.calrodor.com", "commonStorageAttributes" ), CommonStorageAttributes.class, null, commonStorageAttributes );
	}
}
