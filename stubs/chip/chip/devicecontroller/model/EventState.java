// Stand-in for Google's CHIP controller (not served): one reported event (number, priority,
// timestamp, TLV-encoded data).
package chip.devicecontroller.model;

public final class EventState {
    private long eventNumber;
    private int priorityLevel;
    private long timestampValue;
    private byte[] tlv;

    /** The simulated devices emit no events, so none is made. */
    private EventState() {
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
