package de.ixbenia;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAXParserFactory as Android has it. Android's (libcore's, on Expat) processes
 * namespaces unless told not to, so a handler gets each element's local name and a prefixed
 * qName ("content:encoded"); the JDK's, which runs under Robolectric, is not namespace-aware by
 * default and hands an empty local name. This is the JDK's parser with Android's default;
 * TestIxbeNia sets it as the JAXP SAXParserFactory.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance bypasses the JAXP lookup; newInstance would return this class again,
     * since it is set as the JAXP factory, and recurse.
     */
    private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        // Namespace awareness is on by default, as on Android; callers can still turn it off
        // before newSAXParser.
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // The settings are copied on every call, so changes made after construction reach each new
        // parser.
        mJdk.setNamespaceAware(isNamespaceAware());
        mJdk.setValidating(isValidating());
        return mJdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features are stored on the wrapped factory and apply to every parser it makes
        // afterwards.
        mJdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mJdk.getFeature(name);
    }
}
