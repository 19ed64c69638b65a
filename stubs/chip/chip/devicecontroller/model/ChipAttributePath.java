// Stand-in for Google's CHIP controller (not served): an attribute path (endpoint, cluster, attribute).
package chip.devicecontroller.model;

public final class ChipAttributePath {
    private final ChipPathId endpointId;
    private final ChipPathId clusterId;
    private final ChipPathId attributeId;

    private ChipAttributePath(ChipPathId endpointId, ChipPathId clusterId, ChipPathId attributeId) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.attributeId = attributeId;
    }

    public static ChipAttributePath newInstance(ChipPathId endpointId, ChipPathId clusterId, ChipPathId attributeId) {
        return new ChipAttributePath(endpointId, clusterId, attributeId);
    }

    public ChipPathId getEndpointId() {
        return endpointId;
    }

    public ChipPathId getClusterId() {
        return clusterId;
    }

    public ChipPathId getAttributeId() {
        return attributeId;
    }

    @Override
    public String toString() {
        return "ChipAttributePath{endpoint=" + endpointId + ", cluster=" + clusterId + ", attribute=" + attributeId + "}";
    }
}
