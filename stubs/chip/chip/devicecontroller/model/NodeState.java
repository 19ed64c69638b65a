// Stand-in for Google's CHIP controller (not served): what a read or a subscription report holds,
// by endpoint.
package chip.devicecontroller.model;

import java.util.Map;

public final class NodeState {
    private final Map<Integer, EndpointState> endpointStates;

    public NodeState(Map<Integer, EndpointState> endpointStates) {
        this.endpointStates = endpointStates;
    }

    public Map<Integer, EndpointState> getEndpointStates() {
        return endpointStates;
    }
}
