// Stand-in for Google's CHIP controller (not served): the reported clusters of one endpoint.
package chip.devicecontroller.model;

import java.util.Map;

public final class EndpointState {
    private final Map<Long, ClusterState> clusterStates;

    public EndpointState(Map<Long, ClusterState> clusterStates) {
        this.clusterStates = clusterStates;
    }

    public Map<Long, ClusterState> getClusterStates() {
        return clusterStates;
    }
}
