/*
 * Holds one namespace-aware parser and one indenting serializer, built once in the static
 * initializer and shared by all callers; the public methods that use them are synchronized so only
 * one thread touches either at a time. newDocument creates or parses documents, dump writes one as
 * UTF-8, and validate accepts anything.
 */
package cz.selteza.netconf.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM utilities class.
 */
public class DOMUtils {

	private DOMUtils() {
	}

	/**
	 * Shared by both newDocument overloads and reached only through synchronized methods.
	 */
	private static DocumentBuilder db;

	private static Transformer transformer;

	private static ParserConfigurationException e=null;

	
	static {
		try {
			DocumentBuilderFactory fac=DocumentBuilderFactory.newInstance();
			fac.setIgnoringElementContentWhitespace(true);
			fac.setIgnoringComments(true);
			// Namespace awareness makes getNamespaceURI and getLocalName return values on parsed
			// nodes.
			fac.setNamespaceAware(true);
			db = fac.newDocumentBuilder();
			// external entities and DTDs are read as empty, so a document reaches no file or host
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			transformer = SAXTransformerFactory.newInstance().newTransformer();
			// Output is indented and marked with the text/xml media type.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates new empty DOM document.
	 * 
	 * @return DOM document.
	 */
	public static synchronized Document newDocument() {
		if (e!=null) {
			RuntimeException ex=new RuntimeException("Could not instantiate a new document."); 
			ex.initCause(e);
			throw ex;
		}
		return db.newDocument();
	}

	/**
	 * Parses XML document into DOM.
	 * 
	 * @param in
	 * @return DOM document
	 * @throws SAXException
	 * @throws IOException
	 */
	public static synchronized Document newDocument(InputStream in)
			throws SAXException, IOException {
		if (e!=null) {
			RuntimeException ex=new RuntimeException("Could not instantiate a new document."); 
			ex.initCause(e);
			throw ex;
		}
		return db.parse(in);
	}

	/**
	 * Serializes XML.
	 * 
	 * @param doc
	 * @param os
	 * @throws IOException
	 */
	public static synchronized void dump(Document doc, OutputStream os)
			throws IOException {
		try {
			// Only the document element is serialized, so top-level nodes outside it, such as
			// comments, are not written.
			DOMSource source = new DOMSource(doc.getDocumentElement());
			StreamResult result = new StreamResult(new OutputStreamWriter(os,
					"utf-8"));
			transformer.transform(source, result);

		} catch (Exception e) {
			// Any failure is printed and rethrown as an IOException carrying only the message,
			// without the original cause attached.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Validates DOM document; no validation is performed yet.
	 * 
	 * @param doc
	 * @param schema
	 * @return always <code>true</code>.
	 */
	public static boolean validate(Document doc, URL schema) {
		// Both arguments are ignored, so even a null document passes.
		return true;
	}
}
