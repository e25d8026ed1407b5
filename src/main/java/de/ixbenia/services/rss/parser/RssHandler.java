/*
 * Collects RSS items from SAX events. characters adds element text to mCharBuffer, startElement
 * empties it, and endElement copies the text into the matching field of the current RssItem by
 * element name. When an item element closes and the current item has a title, that item is added
 * to rssItemList and a new RssItem takes its place. getRssItemList returns the list after parsing.
 */
package de.ixbenia.services.rss.parser;

import android.util.Log;

import de.ixbenia.services.rss.domain.RssItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    /**
     * Fields from elements outside any item, such as a channel title, also land here and stay
     * until an item element overwrites them.
     */
    private RssItem currentRssItem = new RssItem();
	private List<RssItem> rssItemList = new ArrayList<>();
	private StringBuffer mCharBuffer = new StringBuffer();
     
    public List<RssItem> getRssItemList() {
        return rssItemList;
    }
     
    public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Only the text since the latest opening tag is kept, so a parent element's buffer holds
		// just what follows its last child.
		mCharBuffer = new StringBuffer();
    }
     
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	Log.d("RSS","Key: "+localName+" - Value: "+mCharBuffer.toString());
    	// title
    	if (localName.equalsIgnoreCase("title")) {
			currentRssItem.setTitle(mCharBuffer.toString());
		// description
    	} else if (localName.equalsIgnoreCase("description")) {
    	     currentRssItem.setDescription(mCharBuffer.toString());
    	} else if (qName.equalsIgnoreCase("content:encoded")) {
   	     	// This element is matched on qName, with its prefix, rather than on localName.
   	     	currentRssItem.setContent(mCharBuffer.toString());
    	// pubDate
    	} else if (localName.equalsIgnoreCase("pubDate")) {
            currentRssItem.setPubDate(mCharBuffer.toString());
    	// link
    	} else if (localName.equalsIgnoreCase("link")) {
   	     	currentRssItem.setLink(mCharBuffer.toString());
    	// author
    	} else if (localName.equalsIgnoreCase("author")) {
   	     	currentRssItem.setAuthor(mCharBuffer.toString());
    	}
    	// did we reach the end of an item?
    	if (localName.equalsIgnoreCase("item")) {
			// An item without a title is not added, and its object is reused, so its fields carry
			// into the next item.
			if (currentRssItem.hasTitle()) {
			    rssItemList.add(currentRssItem);
			    currentRssItem = new RssItem();
			}
    	}
    }
 
    public void characters(char ch[], int start, int length) {
    	// SAX may deliver one element's text in several chunks, so each chunk is appended.
    	mCharBuffer.append(new String(ch, start, length));
    }
}
