package de.ixbenia.model.timeline;

import de.ixbenia.annotations.JSONElement;

/**
 * The route part of a route TimelineEntry. It is not stored on its own; the entry keeps its id and
 * uuid.
 */
public class TimelineRouteObject extends TimelineObject {

    /**
     * Server id. There is no separate row key because this object never gets its own row.
     */
    @JSONElement(key = "id")
    private int id;

    @JSONElement(key = "uuid")
    private String uuid;

    public TimelineRouteObject() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
