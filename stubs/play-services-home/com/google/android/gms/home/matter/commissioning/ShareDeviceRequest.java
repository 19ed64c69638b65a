// Stand-in for Play services' Matter ShareDeviceRequest: a device to share with other ecosystems
// through the commissioning window the app opened on it.
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.DeviceDescriptor;

public final class ShareDeviceRequest {
    private final DeviceDescriptor deviceDescriptor;
    private final String deviceName;
    private final CommissioningWindow commissioningWindow;

    private ShareDeviceRequest(Builder b) {
        deviceDescriptor = b.deviceDescriptor;
        deviceName = b.deviceName;
        commissioningWindow = b.commissioningWindow;
    }

    public static Builder builder() { return new Builder(); }

    public DeviceDescriptor getDeviceDescriptor() { return deviceDescriptor; }
    public String getDeviceName() { return deviceName; }
    public CommissioningWindow getCommissioningWindow() { return commissioningWindow; }

    public static final class Builder {
        private DeviceDescriptor deviceDescriptor;
        private String deviceName;
        private CommissioningWindow commissioningWindow;

        public Builder setDeviceDescriptor(DeviceDescriptor descriptor) { deviceDescriptor = descriptor; return this; }
        public Builder setDeviceName(String deviceName) { this.deviceName = deviceName; return this; }
        public Builder setCommissioningWindow(CommissioningWindow window) { commissioningWindow = window; return this; }
        public ShareDeviceRequest build() { return new ShareDeviceRequest(this); }
    }
}
