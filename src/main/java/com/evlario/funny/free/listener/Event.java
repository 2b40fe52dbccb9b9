/*
 * Pairs an event type string with a typed source; both are set in the constructor and only read.
 */
package com.evlario.funny.free.listener;

public class Event<T> {

    private String    eventType;
    private T       source;

    public Event(String eventType, T source) {
        this.eventType = eventType;
        this.source = source;
    }

    public String getEventType() {
        return eventType;
    }

    public T getSource() {
        return source;
    }
}
