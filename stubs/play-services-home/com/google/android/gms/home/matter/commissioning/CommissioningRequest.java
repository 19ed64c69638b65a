// Stand-in for Play services' Matter CommissioningRequest: what the app asks Play services to
// commission, and which of the app's services does the commissioning onto its own fabric.
package com.google.android.gms.home.matter.commissioning;

import android.content.ComponentName;

public final class CommissioningRequest {
    private final ComponentName commissioningService;
    private final DeviceInfo deviceInfo;

    private CommissioningRequest(Builder b) {
        commissioningService = b.commissioningService;
        deviceInfo = b.deviceInfo;
    }

    public static Builder builder() { return new Builder(); }

    public ComponentName getCommissioningService() { return commissioningService; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }

    public static final class Builder {
        private ComponentName commissioningService;
        private DeviceInfo deviceInfo;

        public Builder setCommissioningService(ComponentName service) { commissioningService = service; return this; }
        public Builder setDeviceInfo(DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; return this; }
        /** No one reads the payload back here, so it is not kept. */
        public Builder setOnboardingPayload(String payload) { return this; }
        public CommissioningRequest build() { return new CommissioningRequest(this); }
    }
}
