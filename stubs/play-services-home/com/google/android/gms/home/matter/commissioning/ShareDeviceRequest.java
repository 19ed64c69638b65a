// Stand-in for Play services' Matter ShareDeviceRequest: a device to share with other ecosystems
// through the commissioning window the app opened on it.
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.DeviceDescriptor;

public final class ShareDeviceRequest {
    private final CommissioningWindow commissioningWindow;

    private ShareDeviceRequest(Builder b) {
        commissioningWindow = b.commissioningWindow;
    }

    public static Builder builder() { return new Builder(); }

    public CommissioningWindow getCommissioningWindow() { return commissioningWindow; }

    public static final class Builder {
        private CommissioningWindow commissioningWindow;

        /** No one reads the device's descriptor nor its name back here, so neither is kept. */
        public Builder setDeviceDescriptor(DeviceDescriptor descriptor) { return this; }
        public Builder setDeviceName(String deviceName) { return this; }
        public Builder setCommissioningWindow(CommissioningWindow window) { commissioningWindow = window; return this; }
        public ShareDeviceRequest build() { return new ShareDeviceRequest(this); }
    }
}
