package de.ixbenia.model.timeline;

/**
 * Base of the objects a TimelineEntry shows (text, image, route) and of its comments and likes.
 * Each subclass keeps its own fields, because JSONMapper only fills fields declared on the
 * object's own class; what they share is the client uuid they are looked up by.
 */
public abstract class TimelineObject {

    /**
     * The client uuid. A subclass may keep it under another field, as TimelineLikeObject does in
     * likeUuid.
     */
    public abstract String getUuid();

    public abstract void setUuid(String uuid);
}
