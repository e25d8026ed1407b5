// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a GPX metadata element.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class Metadata {
    private final String mName;
    private final DateTime mTime;

    public Metadata(String name, DateTime time) {
        mName = name;
        mTime = time;
    }

    public String getName() {
        return mName;
    }

    public DateTime getTime() {
        return mTime;
    }
}
