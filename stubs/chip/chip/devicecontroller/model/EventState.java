// Stand-in for Google's CHIP controller (not served): one reported event (number, priority,
// timestamp, TLV-encoded data).
package chip.devicecontroller.model;

public final class EventState {
    private final long eventNumber;
    private final int priorityLevel;
    private final long timestampValue;
    private final byte[] tlv;

    public EventState(long eventNumber, int priorityLevel, long timestampValue, byte[] tlv) {
        this.eventNumber = eventNumber;
        this.priorityLevel = priorityLevel;
        this.timestampValue = timestampValue;
        this.tlv = tlv;
    }

    public long getEventNumber() {
        return eventNumber;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public long getTimestampValue() {
        return timestampValue;
    }

    public byte[] getTlv() {
        return tlv;
    }
}
