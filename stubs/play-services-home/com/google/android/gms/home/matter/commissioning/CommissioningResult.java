// Stand-in for Play services' Matter CommissioningResult: what the commissioning screen hands back
// to the app (the commissioning service's token, the device's name and descriptor).
package com.google.android.gms.home.matter.commissioning;

import android.content.Intent;
import com.google.android.gms.home.matter.common.DeviceDescriptor;

public final class CommissioningResult {
    private static final String P = "com.google.android.gms.home.matter.";

    private final String token;
    private final String deviceName;
    private final DeviceDescriptor descriptor;

    private CommissioningResult(String token, String deviceName, DeviceDescriptor descriptor) {
        this.token = token;
        this.deviceName = deviceName;
        this.descriptor = descriptor;
    }

    /**
     * This stub ignores resultCode; Play services instead throws ApiException when the
     * commissioning screen did not end in success.
     */
    public static CommissioningResult fromIntentSenderResult(int resultCode, Intent data) {
        if (data == null) {
            throw new IllegalArgumentException("commissioning result has no data");
        }
        DeviceDescriptor d = DeviceDescriptor.builder()
                .setVendorId(data.getIntExtra(P + "EXTRA_VENDOR_ID", 0))
                .setProductId(data.getIntExtra(P + "EXTRA_PRODUCT_ID", 0))
                .setDeviceType(data.getIntExtra(P + "EXTRA_DEVICE_TYPE", 0))
                .build();
        return new CommissioningResult(data.getStringExtra(P + "EXTRA_TOKEN"),
                data.getStringExtra(P + "EXTRA_DEVICE_NAME"), d);
    }

    /** The screen's result data as Play services gives it (used by whoever plays Play services). */
    public static Intent newResultIntent(String token, String deviceName, DeviceDescriptor d) {
        return new Intent()
                .putExtra(P + "EXTRA_TOKEN", token)
                .putExtra(P + "EXTRA_DEVICE_NAME", deviceName)
                .putExtra(P + "EXTRA_VENDOR_ID", d.getVendorId())
                .putExtra(P + "EXTRA_PRODUCT_ID", d.getProductId())
                .putExtra(P + "EXTRA_DEVICE_TYPE", d.getDeviceType());
    }

    public String getToken() { return token; }
    public String getDeviceName() { return deviceName; }
    public DeviceDescriptor getCommissionedDeviceDescriptor() { return descriptor; }
}
