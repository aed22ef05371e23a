/*
 * Marshals schema beans to XML and back through JAXB, with one small subclass per bean type
 * supplying wrap. The constructor takes a JAXB context per package from a static synchronized
 * cache, the only state binders share, and gives each instance its own marshaller and
 * unmarshaller. Callers either wrap a bean and then call print or a marshal method, or call a read
 * method, which replaces the held element and returns its value. Static factories build each
 * concrete binder, and writeMessage chains messageBinder, wrap and marshalToWriter.
 */
package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.MetadataHelp;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.ReportRecord;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * 
 * Wraps an object so it can be marshalled to and
 * unmarshalled from XML through JAXB.
 * 
 *
 * @param <T> type of wrappee.
 */
public abstract class XmlBinder<T>
{

	private static final Logger logger = Logger.getLogger( XmlBinder.class );
	/**
	 * Keyed by package name, so binders for one package reuse a context: Report, ReportRecord,
	 * Message and CommonStorageAttributes share one, FieldHelp and MetadataHelp another.
	 */
	private static Map<String, JAXBContext> contextCache = Collections.synchronizedMap( new HashMap<String, JAXBContext>() );
	/**
	 * Package-private so subclasses set it in wrap; each successful read replaces it, and it stays
	 * null until one of these runs.
	 */
	JAXBElement<T> element;
	private Marshaller marshaller;
	private Unmarshaller unmarshaller;

	public abstract void wrap( T bean );

	public T getElement()
	{
		// Before any wrap or read, element is null and this throws NullPointerException.
		return element.getValue();
	}

	/**
	 * Marshal the wrapped element as formatted
	 * XML into the supplied document.
	 * @param doc target document
	 */
	public void print( Document doc )
	{
		try
		{
			// The assertion is checked only when the JVM runs with -ea.
			assert element != null;
			marshaller.marshal( element, doc );
		}
		catch ( JAXBException e )
		{
			// Wrapped unchecked so callers need no throws clause; the JAXBException stays the
			// cause.
			throw new RuntimeException( e );

		}
	}

	public void marshalToWriter( Writer writer )
	{
		try
		{
			assert element != null;
			marshaller.marshal( element, writer );
		}
		catch ( JAXBException e )
		{
			throw new RuntimeException( e );

		}
	}

	public void marshalToStream( OutputStream stream )
	{
		try
		{
			assert element != null;
			marshaller.marshal( element, stream );
		}
		catch ( JAXBException e )
		{
			throw new RuntimeException( e );

		}
	}

	/**
	 * @return object
	 */
	public T readFile( File file )
	{
		try
		{
			element = (javax.xml.bind.JAXBElement<T>) unmarshaller.unmarshal( file );
		}
		catch ( JAXBException e )
		{
			if ( null == file )
			{
				logger.error( "unable to unmarshall file because it was -NULL-" );
			}
			else
			{
				logger.error( "unable to unmarshall file " + file.getAbsolutePath() );
				logger.error( "file info: exists=" + file.exists() );
				logger.error( "file info: readable=" + file.canRead() );
				logger.error( "file info: length=" + file.length() );
				logger.error( "file info: isDirectory=" + file.isDirectory() );
				logger.error( "file info: isFile=" + file.isFile() );
				logger.error( "file info: isHidden=" + file.isHidden() );
			}
			// The file details are logged before rethrowing; a failed unmarshal never reaches the
			// assignment, so element keeps its previous value.
			throw new RuntimeException( e );
		}
		return element.getValue();

	}

	/**
	 * @return object
	 */
	public T read( InputStream in )
	{
		try
		{
			// The stream is not closed here; the caller owns it.
			element = (javax.xml.bind.JAXBElement<T>) unmarshaller.unmarshal( new StreamSource( in ) );
		}
		catch ( JAXBException e )
		{
			throw new RuntimeException( "Unable to unmarshall report XML from stream.", e );
		}
		return element.getValue();

	}

	public T readString( String xml )
	{
		try
		{
			element = (javax.xml.bind.JAXBElement<T>) unmarshaller.unmarshal( new StreamSource( new StringReader( xml ) ) );
		}
		catch ( JAXBException e )
		{
			// The message embeds the whole input string.
			throw new RuntimeException( "unable to unmarshall this string:" + xml, e );
		}
		return element.getValue();
	}

	/**
	 * Instantiate a binder using the JAXB context
	 * of the supplied class's package
	 * @param clazz to be wrapped
	 * @throws JAXBException 
	 */
	public XmlBinder( Class clazz ) throws JAXBException
	{
		Package pkg = clazz.getPackage();
		// On a miss, newInstance builds a context from the package's ObjectFactory or jaxb.index,
		// loaded through this binder's class loader, and stores it for later binders.
		JAXBContext context = contextCache.get( pkg.getName() );
		if ( null == context )
		{
			context = JAXBContext.newInstance( pkg.getName(), this.getClass().getClassLoader() );
			contextCache.put( pkg.getName(), context );
		}
		marshaller = context.createMarshaller();
		// Standard marshaller properties: UTF-8 output with line breaks and indentation.
		marshaller.setProperty( "jaxb.encoding", "UTF-8" );
		marshaller.setProperty( "jaxb.formatted.output", Boolean.TRUE );
		unmarshaller = context.createUnmarshaller();
	}

	/**
	 * Create a new DOM document
	 * @return empty DOM document
	 * @throws ParserConfigurationException
	 */
	public static Document newDocument2() throws ParserConfigurationException
	{
		// A new factory on each call; the empty document serves as a target for print.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * Write document to writer
	 * @param doc this
	 * @param writer to that
	 * @throws TransformerException when things go wrong
	 */
	public static void writeDocument( Document doc, Writer writer ) throws TransformerException
	{
		DOMSource src = new DOMSource( doc );
		StreamResult result = new StreamResult( writer );
		// An identity transformer copies the DOM to the writer unchanged; a fresh factory is made
		// on each call.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.transform( src, result );
	}

	public static XmlBinder<Report> reportBinder() throws JAXBException
	{
		// Each factory call returns a new binder with its own marshaller, while the context comes
		// from the cache after the first call per package.
		return new ReportBinder( Report.class );
	}

	public static XmlBinder<ReportRecord> reportRecordBinder() throws JAXBException
	{
		return new ReportRecordBinder( ReportRecord.class );
	}

	public static XmlBinder<CommonStorageAttributes> commonStorageAttributesBinder() throws JAXBException
	{
		return new CommonStorageAttributesBinder( CommonStorageAttributes.class );
	}

	public static XmlBinder<FieldHelp> fieldHelpBinder() throws JAXBException
	{
		return new FieldHelpBinder( FieldHelp.class );
	}

	public static XmlBinder<MetadataHelp> metadataHelpBinder() throws JAXBException
	{
		return new MetadataHelpBinder( MetadataHelp.class );
	}
	public static XmlBinder<Message> messageBinder() throws JAXBException
	{
		return new MessageBinder( Message.class );
	}

	public static void writeMessage( Writer writer, Message message, Log logger )
	{
		try
		{
			XmlBinder binder = messageBinder();
			binder.wrap( message );
			binder.marshalToWriter( writer );
		}
		catch ( Exception e )
		{
			// Any failure, from context creation to marshalling, is logged to the supplied log and
			// swallowed, so the caller gets no signal and the writer may hold partial output.
			logger.error( "Error in marshalling AJAX message.", e );
		}
	}

}
