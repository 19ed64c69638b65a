// Stand-in for Play services' Matter DeviceDescriptor: vendor, product and device type of a device.
package com.google.android.gms.home.matter.common;

public final class DeviceDescriptor {
    private final int vendorId;
    private final int productId;
    private final int deviceType;

    private DeviceDescriptor(Builder b) {
        vendorId = b.vendorId;
        productId = b.productId;
        deviceType = b.deviceType;
    }

    public static Builder builder() { return new Builder(); }

    public int getVendorId() { return vendorId; }
    public int getProductId() { return productId; }
    public int getDeviceType() { return deviceType; }

    public static final class Builder {
        private int vendorId;
        private int productId;
        private int deviceType;

        public Builder setVendorId(int vendorId) { this.vendorId = vendorId; return this; }
        public Builder setProductId(int productId) { this.productId = productId; return this; }
        public Builder setDeviceType(int deviceType) { this.deviceType = deviceType; return this; }
        public DeviceDescriptor build() { return new DeviceDescriptor(this); }
    }
}
