// Stand-in for Google's CHIP controller (not served): one reported attribute value, TLV-encoded.
package chip.devicecontroller.model;

public final class AttributeState {
    private final byte[] tlv;

    public AttributeState(byte[] tlv) {
        // The real class also keeps the decoded value and JSON.
        this.tlv = tlv;
    }

    public byte[] getTlv() {
        return tlv;
    }
}
