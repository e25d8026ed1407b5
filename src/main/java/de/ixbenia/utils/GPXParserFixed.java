package de.ixbenia.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The GPX parser with a fix for files written by many devices and web tools: a byte order mark
 * or blank lines before the XML declaration, which the XML parser refuses. These leading bytes
 * are skipped before the file is parsed.
 */
public class GPXParserFixed extends GPXParser {

    private static final String TAG = "GPXParserFixed";

    @Override
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        BufferedInputStream stream = new BufferedInputStream(in);
        while (true) {
            // mark(1) lets reset put back the byte just read, so the first byte of the XML is not
            // lost.
            stream.mark(1);
            int b = stream.read();
            // UTF-8 byte order mark (EF BB BF) and whitespace come before the first '<'.
            if (b == -1 || b == '<' || !(b == 0xEF || b == 0xBB || b == 0xBF || Character.isWhitespace(b))) {
                stream.reset();
                break;
            }
        }
        return super.parse(stream);
    }
}
