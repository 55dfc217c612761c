// Stand-in for the Easemob SDK's chat event: its kind and its data (a message, or a List of them).
package com.easemob;

public class EMNotifierEvent {
    public enum Event {
        EventNewMessage, EventNewCMDMessage, EventReadAck, EventDeliveryAck, EventOfflineMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
