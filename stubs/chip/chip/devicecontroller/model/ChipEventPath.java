// Stand-in for Google's CHIP controller (not served): an event path (endpoint, cluster, event, urgency);
// the simulated devices emit no events, so nothing of it is kept.
package chip.devicecontroller.model;

public final class ChipEventPath {
    private ChipEventPath() {
    }

    public static ChipEventPath newInstance(ChipPathId endpointId, ChipPathId clusterId, ChipPathId eventId, boolean isUrgent) {
        // The real class keeps these arguments for its getters.
        return new ChipEventPath();
    }

    public static ChipEventPath newInstance(int endpointId, long clusterId, long eventId, boolean isUrgent) {
        return new ChipEventPath();
    }
}
