/*
 * Base class for API replies that arrive as XML, parsed in one streaming pass. parse() builds a
 * SAX reader on each call from one shared factory, wires in an empty entity resolver, an error
 * handler and the subclass's content handler, then reads the response stream. The handler's final
 * startElement checks for cancellation and copies the root element's standard status and error
 * attributes. It then hands every element to the subclass hook doStartElement. Parse failures are
 * logged and stored through setException rather than thrown out of parse(), and the number helpers
 * fall back to defaults instead of throwing.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.TwLog;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class XMLResponse extends APIResponse {
	/**
	 * Shared by all subclasses; each parse asks it for a new parser rather than reusing one.
	 */
	private static SAXParserFactory sSaxParserFactory = SAXParserFactory.newInstance();

	protected XMLResponse(APIRequest<? extends APIResponse> request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	/**
	 * Returns the default for null or empty text and for anything Integer.parseInt rejects,
	 * logging a warning in that second case; "42" gives 42, while "4x" or "3000000000" gives the
	 * default.
	 */
	protected static int parseInt(String value, int defaultValue) {
		try {
			if (!TextUtils.isEmpty(value)) {
				return Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
			TwLog.w(XMLResponse.class, "Invalid integer string representation passed: " + value, e);
		}

		return defaultValue;
	}

	/**
	 * Same rule as parseInt applied to longs, so a value beyond the long range also gets the
	 * default.
	 */
	protected static long parseLong(String value, long defaultValue) {
		try {
			if (!TextUtils.isEmpty(value)) {
				return Long.parseLong(value);
			}
		} catch (NumberFormatException e) {
			TwLog.w(XMLResponse.class, "Invalid long string representation passed: " + value, e);
		}

		return defaultValue;
	}

	/**
	 * The float and double versions follow the same rule: the default on empty input, and the
	 * default plus a warning on unparsable text.
	 */
	protected static float parseFloat(String value, float defaultValue) {
		try {
			if (!TextUtils.isEmpty(value)) {
				return Float.parseFloat(value);
			}
		} catch (NumberFormatException e) {
			TwLog.w(XMLResponse.class, "Invalid float string representation passed: " + value, e);
		}

		return defaultValue;
	}

	protected static double parseDouble(String value, double defaultValue) {
		try {
			if (!TextUtils.isEmpty(value)) {
				return Double.parseDouble(value);
			}
		} catch (NumberFormatException e) {
			TwLog.w(XMLResponse.class, "Invalid double string representation passed: " + value, e);
		}

		return defaultValue;
	}

	/**
	 * Accepts only "true" or "false" in any letter case, so "TRUE" gives true; other text such as
	 * "1" logs a warning and, like empty input, gives the default.
	 */
	protected static boolean parseBoolean(String value, boolean defaultValue) {
		if (!TextUtils.isEmpty(value)) {
			final String lowerCaseValue = value.toLowerCase(Locale.US);
			if ("true".equals(lowerCaseValue)) {
				return true;
			}
			if ("false".equals(lowerCaseValue)) {
				return false;
			}

			TwLog.w(XMLResponse.class, "Invalid boolean representation passed: " + value);
		}

		return defaultValue;
	}

	@Override
	public void parse() {
		// Without an HTTP response nothing is read, and no exception is set here.
		if (getHttpResponse() != null) {
			try {
				final XMLReader xmlReader = sSaxParserFactory.newSAXParser().getXMLReader();
				// Never load external entities referenced by the response
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Every external entity resolves to empty input, so DTD or entity
						// references in the reply cannot make the parser fetch anything.
						return new InputSource(new StringReader(""));
					}
				});
				xmlReader.setErrorHandler(new ParseErrorHandler());
				// Each call gets a fresh handler, so per-element state in subclass handlers starts
				// clean.
				xmlReader.setContentHandler(newContentHandler());
				xmlReader.parse(new InputSource(getStream()));
			} catch (Exception e) {
				TwLog.e(getClass(), "XML Request failed:", e);
				setException(e);
			}
		}
	}

	protected abstract SAXContentHandler newContentHandler();

	/**
	 * Inner rather than static, so handlers can call the enclosing response's setters and reach
	 * its request; each callback other than startElement does nothing unless a subclass overrides
	 * it.
	 */
	public abstract class SAXContentHandler implements ContentHandler {
		protected SAXContentHandler() {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Checked at every start tag, so a cancelled request stops the parse at the next
			// element, and the SAXException ends up stored by parse().
			if (getRequest().isCancelled()) {
				throw new SAXException("The parsing was aborted");
			}

			if ("response".equals(localName)) {
				// Parse the standard response attributes
				setMessage(atts.getValue("message"));
				setUserMessage(atts.getValue("user_message"));
				setErrorString(atts.getValue("err_string"));
				// err_code defaults to -1 when absent or malformed, and expired is true only for a
				// positive number: "2" gives true, while "0" or "abc" gives false.
				setResponseCode(parseInt(atts.getValue("err_code"), -1));
				setStatus(atts.getValue("status"));
				setExpired(parseInt(atts.getValue("expired"), 0) > 0);
			}

			// Called for every element, the root included, after the standard attributes have been
			// stored.
			doStartElement(uri, localName, qName, atts);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
		}

		protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Do nothing here
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}
	}

	/**
	 * error and fatalError record the exception without rethrowing it, while warnings are only
	 * logged.
	 */
	private class ParseErrorHandler implements ErrorHandler {
		@Override
		public void error(SAXParseException exception) throws SAXException {
			TwLog.e(getClass(), "", exception);
			setException(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			TwLog.e(getClass(), "", exception);
			setException(exception);
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException {
			TwLog.w(getClass(), "", exception);
		}
	}
}
