// Stand-in for Google's CHIP controller (not served): an event path (endpoint, cluster, event, urgency).
package chip.devicecontroller.model;

public final class ChipEventPath {
    private final ChipPathId endpointId;
    private final ChipPathId clusterId;
    private final ChipPathId eventId;
    private final boolean isUrgent;

    private ChipEventPath(ChipPathId endpointId, ChipPathId clusterId, ChipPathId eventId, boolean isUrgent) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.eventId = eventId;
        this.isUrgent = isUrgent;
    }

    public static ChipEventPath newInstance(ChipPathId endpointId, ChipPathId clusterId, ChipPathId eventId, boolean isUrgent) {
        return new ChipEventPath(endpointId, clusterId, eventId, isUrgent);
    }

    public static ChipEventPath newInstance(int endpointId, long clusterId, long eventId, boolean isUrgent) {
        return new ChipEventPath(ChipPathId.forId(endpointId), ChipPathId.forId(clusterId), ChipPathId.forId(eventId), isUrgent);
    }

    @Override
    public String toString() {
        return "ChipEventPath{endpoint=" + endpointId + ", cluster=" + clusterId + ", event=" + eventId
                + ", urgent=" + isUrgent + "}";
    }
}
