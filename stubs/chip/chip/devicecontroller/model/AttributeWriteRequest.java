// Stand-in for Google's CHIP controller (not served): one attribute write (a concrete path and the
// TLV-encoded value).
package chip.devicecontroller.model;

public final class AttributeWriteRequest {
    private final ChipPathId endpointId;
    private final ChipPathId clusterId;
    private final ChipPathId attributeId;
    private final byte[] tlv;

    private AttributeWriteRequest(ChipPathId endpointId, ChipPathId clusterId, ChipPathId attributeId, byte[] tlv) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.attributeId = attributeId;
        this.tlv = tlv;
    }

    public static AttributeWriteRequest newInstance(ChipPathId endpointId, ChipPathId clusterId, ChipPathId attributeId, byte[] tlv) {
        return new AttributeWriteRequest(endpointId, clusterId, attributeId, tlv);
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

    public byte[] getTlvByteArray() {
        return tlv;
    }
}
