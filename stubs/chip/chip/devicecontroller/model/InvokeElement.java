// Stand-in for Google's CHIP controller (not served): a command path with its TLV-encoded fields
// (a request, or a response).
package chip.devicecontroller.model;

public final class InvokeElement {
    private final ChipPathId endpointId;
    private final ChipPathId clusterId;
    private final ChipPathId commandId;
    private final byte[] tlv;

    private InvokeElement(ChipPathId endpointId, ChipPathId clusterId, ChipPathId commandId, byte[] tlv) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.commandId = commandId;
        this.tlv = tlv;
    }

    /** The fields come as TLV; the JSON form is not used by the simulated devices. */
    public static InvokeElement newInstance(ChipPathId endpointId, ChipPathId clusterId, ChipPathId commandId,
            byte[] tlv, String jsonString) {
        // Unlike the real class, jsonString is dropped here, so there is no JSON getter.
        return new InvokeElement(endpointId, clusterId, commandId, tlv);
    }

    public ChipPathId getEndpointId() {
        return endpointId;
    }

    public ChipPathId getClusterId() {
        return clusterId;
    }

    public ChipPathId getCommandId() {
        return commandId;
    }

    public byte[] getTlvByteArray() {
        return tlv;
    }
}
