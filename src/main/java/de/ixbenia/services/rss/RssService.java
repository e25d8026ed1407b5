/*
 * Downloads and parses an RSS feed off the main thread and hands the items to one listener.
 * onPreExecute signals the start. doInBackground parses the first URL and, if that fails, fetches
 * and parses it again with ISO-8859-1 forced. onPostExecute delivers the list, which is null when
 * both attempts failed. parse wires a non-validating SAX reader to RssHandler, which builds the
 * item list.
 */
package de.ixbenia.services.rss;

import android.os.AsyncTask;
import android.util.Log;

import de.ixbenia.services.rss.domain.RssItem;
import de.ixbenia.services.rss.parser.RssHandler;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssService extends AsyncTask<String, Void, List<RssItem>> {

    /**
     * Optional. With none set, start and finish notifications are dropped.
     */
    private RssListener mRssListener = null;

    public interface RssListener {
        public void onBegin();
        public void onFinish(final List<RssItem> _result);
    }

    public void setListener(RssListener _listener) {
        this.mRssListener = _listener;
    }

    public void notifyOnBeginListener() {
        if (this.mRssListener != null) {
            this.mRssListener.onBegin();
        }
    }

    public void notifyOnFinishListener(final List<RssItem> _result) {
        if (this.mRssListener != null) {
            this.mRssListener.onFinish(_result);
        }
    }

    @Override
    protected void onPreExecute() {
        this.notifyOnBeginListener();
    }

    @Override
    protected List<RssItem> doInBackground(String... _rssUrls) {
        // Only the first argument is read, so execute needs at least one URL. The first try uses
        // the encoding the parser finds in the stream.
        List<RssItem> result = this.parse(_rssUrls[0], null);

        // parse returns null on any I/O, parser or setup error. A feed whose declared encoding
        // does not match its bytes therefore gets a second download with Latin-1 forced.
        if (result == null) {
            result = this.parse(_rssUrls[0], "ISO-8859-1");
        }

        return result;
    }

    @Override
    protected void onPostExecute(final List<RssItem> _result) {
        this.notifyOnFinishListener(_result);
    }

    protected List<RssItem> parse(final String _url, final String _encoding) {
        List<RssItem> result = null;

        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setValidating(false);

            SAXParser saxP = saxPF.newSAXParser();

            XMLReader xmlR = saxP.getXMLReader();
            // Never resolve external entities of the feed
            xmlR.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            URL url = new URL(_url);

            //Parsen und Handler nutzen
            RssHandler rssH = new RssHandler();
            xmlR.setContentHandler(rssH);

            //InputSource holen und ausfuehren
            InputSource is = new InputSource(url.openStream());

            // Setting the encoding on a byte-stream input source makes the parser decode with it
            // instead of the feed's declaration.
            if (_encoding != null) {
                is.setEncoding(_encoding);
            }
            xmlR.parse(is);

            result = rssH.getRssItemList();
        } catch (IOException e1) {
            Log.e("RssService", e1.getMessage());
        } catch (SAXException e2) {
            Log.e("RssService1", e2.getMessage());
        } catch (ParserConfigurationException e3) {
            Log.e("RssService2", e3.getMessage());
        }
        return result;
    }
}
