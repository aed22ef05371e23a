/*
 * Binds report Message beans; wrap lets the report ObjectFactory build the element, and
 * XmlBinder.writeMessage drives this binder.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.ObjectFactory;

import javax.xml.bind.JAXBException;

final class MessageBinder extends XmlBinder<Message>
{

	MessageBinder( Class clazz ) throws JAXBException
	{
		super( clazz );
	}

	@Override
	public void wrap( Message message )
	{
		element = new ObjectFactory().createMessage( message );
	}
}
