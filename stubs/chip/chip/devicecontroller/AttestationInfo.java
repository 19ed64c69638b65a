// Stand-in for Google's CHIP controller (not served): what attestation learnt of the device.
package chip.devicecontroller;

public final class AttestationInfo {
    private final int vendorId;
    private final int productId;

    AttestationInfo(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
