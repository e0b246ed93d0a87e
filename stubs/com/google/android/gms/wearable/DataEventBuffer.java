/*
 * Stand-in for Play Services' DataEventBuffer: the events that the in-memory data layer of this
 * folder hands a listener. close() releases them.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Events are reached only by iterating here, while Play Services' buffer also offers getCount()
 * and get(int).
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    public DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    public void close() {
        mEvents.clear();
    }
}
