/*
 * Reads and writes JAXB-bound objects as XML, with one anonymous subclass per root type, each
 * built by a static factory that defines how to wrap a value as its root element. The constructor
 * takes a JAXB context from a static cache keyed by package name and shared by all instances, then
 * builds one marshaller and one unmarshaller per instance. A value reaches the element field
 * either through setElement before a print call or through a read call, which replaces it;
 * getElement reads that same field. Reads go through a SAX reader with external DTD and entity
 * loading turned off, and parse or bind failures surface as RuntimeException.
 */
package com.calrodor.analyzer.xml.util;

import com.calrodor.analyzer.schema.FieldHelp;
import com.calrodor.analyzer.schema.MetadataHelp;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.ObjectFactory;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.ReportRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Marshals and unmarshals schema elements using the JAXB library.
 */
@SuppressWarnings("unchecked")
public abstract class XMLUtil<T> {

    private static final Logger logger = Logger.getLogger(XMLUtil.class);

    private Marshaller marshaller;
    private Unmarshaller unmarshaller;
    /**
     * Report, ReportRecord, Message and CommonStorageAttributes share one package and so one
     * context; FieldHelp and MetadataHelp share another.
     */
    private static Map<String, JAXBContext> mapContext = Collections
            .synchronizedMap(new HashMap<String, JAXBContext>());

    /**
     * Root element last set or read, visible to the anonymous subclasses below, which assign it in
     * setElement; null until setElement or a read runs.
     */
    JAXBElement<T> element;

    /**
     * JAXBContext.newInstance with a package name looks for that package's ObjectFactory or
     * jaxb.index through this class's loader. Each instance owns its own marshaller and
     * unmarshaller, which JAXB does not make safe for concurrent use, so one instance should serve
     * one thread at a time.
     */
    public XMLUtil(Class clazz) throws JAXBException {

        Package pkg = clazz.getPackage();
        JAXBContext jaxbContext = mapContext.get(pkg.getName());
        if (jaxbContext == null) {
            JAXBContext context = jaxbContext;
            jaxbContext = JAXBContext.newInstance(pkg.getName(), getClass()
                    .getClassLoader());
            mapContext.put(pkg.getName(), jaxbContext);
        }
        marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        // Output is UTF-8 and indented.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        unmarshaller = jaxbContext.createUnmarshaller();

    }

    /**
     * Each factory below implements this by wrapping the value in the root element for its type;
     * the print methods marshal the element field, so this must run first.
     */
    public abstract void setElement(T element);

    /**
     * Unwraps the current element; throws NullPointerException if neither setElement nor a read
     * has run.
     */
    public T getElement() {
        return element.getValue();
    }

    /**
     * Returns a factory with secure processing enabled and DOCTYPE
     * declarations disallowed.
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory()
            throws ParserConfigurationException {

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        docBuilderFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Parsers from this factory fail on any document containing a DOCTYPE; setFeature throws
        // ParserConfigurationException if the platform parser lacks this feature.
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        return docBuilderFactory;
    }

    /**
     * Creates an empty DOM document, for example as a target for print(Document).
     */
    public static Document newDOMDocument() throws ParserConfigurationException {

        DocumentBuilderFactory builderFact = getDocumentBuilderFactory();

        DocumentBuilder builder = builderFact.newDocumentBuilder();
        Document document = builder.newDocument();

        return document;
    }

    public static void writeDocument(Document document, Writer writer)
            throws Throwable {

        Source source = new DOMSource(document);
        Result result = new StreamResult(writer);
        // The default identity transformer copies the DOM to the writer unchanged; no indentation
        // is requested here.
        Transformer xformer = TransformerFactory.newInstance().newTransformer();
        xformer.transform(source, result);

    }

    /**
     * The null check runs only when assertions are enabled with -ea.
     */
    public void print(Document doc) {
        try {
            assert (element != null);
            marshaller.marshal(element, doc);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JAXBException is wrapped in RuntimeException, so callers see the unchecked exception despite
     * the throws clause.
     */
    public void print(Writer writer) throws JAXBException {
        try {
            assert (element != null);
            marshaller.marshal(element, writer);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes UTF-8 bytes as set in the constructor; the stream is left open for the caller.
     */
    public void print(OutputStream outputStream) throws JAXBException {
        try {
            assert (element != null);
            marshaller.marshal(element, outputStream);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On a bind or parse error, logs the path and the file's existence, readability, length and
     * type flags before rethrowing as RuntimeException. The stream is closed in finally, and a
     * close failure is only logged.
     */
    public T read(File file) throws JAXBException {

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            XMLReader xmlReader = getXMLReader();
            SAXSource saxSource = new SAXSource(xmlReader, new InputSource(
                    fis));
            // The cast is unchecked; a root that unmarshals to something other than a JAXBElement
            // fails here with ClassCastException, which the catch blocks below do not handle.
            element = (JAXBElement<T>) unmarshaller.unmarshal(saxSource);
        } catch (JAXBException | SAXException e) {
            if (file == null) {
                logger.error("unable to unmarshall file because it was -NULL-");
            } else {
                logger.error("unable to unmarshall file "
                        + file.getAbsolutePath());

                logger.error("file info: exists=" + file.exists());
                logger.error("file info: readable=" + file.canRead());
                logger.error("file info: length=" + file.length());
                logger.error("file info: isDirectory=" + file.isDirectory());
                logger.error("file info: isFile=" + file.isFile());
                logger.error("file info: isHidden=" + file.isHidden());
            }
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            logger.error("unable to unmarshall file " + file.getAbsolutePath());
            throw new RuntimeException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error("unable to close file "
                            + file.getAbsolutePath());
                }
            }
        }

        return element.getValue();
    }

    /**
     * Same flow as read(File), but the caller keeps ownership of the stream, which is not closed
     * here.
     */
    public T read(InputStream stream) throws JAXBException {
        try {
            XMLReader xmlReader = getXMLReader();
            SAXSource saxSource = new SAXSource(xmlReader, new InputSource(
                    stream));
            element = (JAXBElement<T>) unmarshaller.unmarshal(saxSource);
        } catch (JAXBException | SAXException e) {
            throw new RuntimeException(
                    "Unable to unmarshall report XML from stream.", e);
        }

        return element.getValue();
    }

    // SAX reader with external DTD and entity loading disabled
    private XMLReader getXMLReader() throws SAXException {
        XMLReader xmlreader;
        xmlreader = XMLReaderFactory.createXMLReader();
        try {
            // The features are set one after another inside one try, so a parser that does not
            // recognize one skips those after it. SAXNotSupportedException is not caught here and
            // reaches the read methods, which wrap it as RuntimeException.
            xmlreader
                    .setFeature(
                            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                            false);
            xmlreader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            xmlreader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
        } catch (SAXNotRecognizedException e) {
            logger.error("Some parser properties are not supported");
        }

        return xmlreader;
    }

	public T read(String xml) throws JAXBException {
		try {
			ClassLoader contextClassLoader = Thread.currentThread()
					.getContextClassLoader();
			// Only a thread without a context class loader gets this class's loader installed, and
			// it stays set after the call returns.
			if (contextClassLoader == null) {
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());
			}

			XMLReader xmlReader = getXMLReader();
			SAXSource saxSource = new SAXSource(xmlReader, new InputSource(
					new StringReader(xml)));
			element = (JAXBElement<T>) unmarshaller.unmarshal(saxSource);
		} catch (JAXBException | SAXException e) {
			// The exception message includes the entire input string.
			throw new RuntimeException("unable to unmarshall this string:" + xml, e);
		}

		return element.getValue();
	}

    /**
     * used for the report schema
     *
     * @return an instance of @link{XMLUtil}
     */
    public static XMLUtil<Report> getXMLUtilReportInstance()
            throws JAXBException {

        // Wraps the report through the report package's ObjectFactory, which supplies the root
        // element name and namespace.
        return new XMLUtil<Report>(Report.class) {
            @Override
            public void setElement(Report report) {
                element = new ObjectFactory().createReport(report);
            }
        };
    }

    /**
     * used for the report record schema
     *
     * @return an instance of @link{XMLUtil}
     */
    public static XMLUtil<ReportRecord> getXMLUtilReportRecordInstance()
            throws JAXBException {
        return new XMLUtil<ReportRecord>(ReportRecord.class) {
            @Override
            public void setElement(ReportRecord reportRecord) {
                element = new ObjectFactory().createReportRecord(reportRecord);
            }
        };
    }

    public static XMLUtil<CommonStorageAttributes> getXMLUtilCommonStorageAttributesInstance()
            throws JAXBException {
        return new XMLUtil<CommonStorageAttributes>(
                CommonStorageAttributes.class) {
            @Override
            public void setElement(
                    CommonStorageAttributes commonStorageAttributes) {
                // Unlike the other factories, this one builds the root element directly with a
                // fixed namespace and local name, and a null scope for a global element.
                element = new JAXBElement<>(new QName(
                        "http://www.calrodor.com", "commonStorageAttributes"),
                        CommonStorageAttributes.class, null,
                        commonStorageAttributes);
            }
        };
    }

    public static XMLUtil<FieldHelp> getXMLUtilFieldHelpInstance()
            throws JAXBException {
        return new XMLUtil<FieldHelp>(FieldHelp.class) {
            @Override
            public void setElement(FieldHelp fieldHelp) {
                // Uses the ObjectFactory of the schema package, matching the separate context that
                // FieldHelp's package name selects in the constructor.
                element = new com.calrodor.analyzer.schema.ObjectFactory()
                        .createFieldHelp(fieldHelp);
            }
        };
    }

    public static XMLUtil<MetadataHelp> getXMLUtilMetadataHelpInstance()
            throws JAXBException {
        return new XMLUtil<MetadataHelp>(MetadataHelp.class) {
            @Override
            public void setElement(MetadataHelp metadataHelp) {
				element = new com.calrodor.analyzer.schema.ObjectFactory()
						.createMetadataHelp(metadataHelp);
            }
        };
    }

    public static XMLUtil<Message> getXMLUtilMessageInstance()
            throws JAXBException {

        XMLUtil<Message> xmlMessage = new XMLUtil<Message>(Message.class) {
            @Override
            public void setElement(Message message) {
                element = new ObjectFactory().createMessage(message);
            }
        };

        return xmlMessage;
    }

    /**
     * Builds a new XMLUtil on each call, so the context comes from the cache but a new marshaller
     * is created every time. Any failure, including a JAXB error, becomes a RuntimeException
     * carrying the original exception's text.
     */
    public static void printReportMessage(Writer writer, Message message) {
        try {
            XMLUtil<Message> xmlMessage = getXMLUtilMessageInstance();
            xmlMessage.setElement(message);
            xmlMessage.print(writer);
        } catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Writes a SUCCESS message with the given id inside an XML comment, so XML parsers of the
     * surrounding output treat it as a comment. The marshaller is not in fragment mode, so the XML
     * declaration it writes also lands inside the comment, giving roughly <!-- <?xml ...?>
     * followed by the message element and then -->.
     */
    public static void printSuccessMsg(Writer writer, String msgId)
            throws IOException {
        writer.append("<!-- ");
        Message message = new Message();
        message.setType(MessageType.SUCCESS);
        message.setId(msgId);
        printReportMessage(writer, message);
        writer.append(" -->");
    }

}
