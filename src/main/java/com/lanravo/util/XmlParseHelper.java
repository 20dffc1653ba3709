/*
 * Drives an XmlPullParser from its current event to END_DOCUMENT, handing each start tag to an
 * XmlParsable that reads the tag's name and attributes to fill itself. fill returns the same
 * object it was given.
 */
package com.lanravo.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class XmlParseHelper {
    private XmlParseHelper() { }

    /**
     * Data filled from an XML document, one element at a time.
     */
    public interface XmlParsable {
        /** Called with the parser on each start tag, in document order. */
        void onStartTag(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    public static <T extends XmlParsable> T fill(XmlPullParser parser, T parsable) throws XmlPullParserException, IOException {
        // Starts from getEventType, so tags before the parser's current position are never seen;
        // errors from next() reach the caller.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                parsable.onStartTag(parser);
            }
        }
        return parsable;
    }
}
