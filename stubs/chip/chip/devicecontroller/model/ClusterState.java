// Stand-in for Google's CHIP controller (not served): the reported attributes and events of one cluster.
package chip.devicecontroller.model;

import java.util.ArrayList;
import java.util.Map;

public final class ClusterState {
    private final Map<Long, AttributeState> attributeStates;
    private final Map<Long, ArrayList<EventState>> eventStates;

    /** eventStates is null when the cluster reports no events. */
    public ClusterState(Map<Long, AttributeState> attributeStates, Map<Long, ArrayList<EventState>> eventStates) {
        this.attributeStates = attributeStates;
        this.eventStates = eventStates;
    }

    public Map<Long, AttributeState> getAttributeStates() {
        return attributeStates;
    }

    public Map<Long, ArrayList<EventState>> getEventStates() {
        return eventStates;
    }
}
