package com.garsavex;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Part of the Robolectric host: Android's SAXParserFactory is namespace aware unless told
 * otherwise (its parsers report local names), the JVM's is not. The surefire configuration makes
 * this the JVM's SAXParserFactory, so the app's SAX handlers see local names as on a device.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    /**
     * Takes the JDK's built-in factory directly. Because this class is the JVM's configured
     * factory, SAXParserFactory.newInstance() would return this class again.
     */
    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // The base class setters only store flags. They are copied to the delegate on every call,
        // so each parser gets the settings current at that moment.
        mDelegate.setNamespaceAware(isNamespaceAware());
        mDelegate.setValidating(isValidating());
        return mDelegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features are set on the delegate itself and apply to every later parser.
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
