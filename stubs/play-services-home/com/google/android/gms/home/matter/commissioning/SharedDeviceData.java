// Stand-in for Play services' Matter SharedDeviceData: the device another ecosystem shares with
// this app, read from the ACTION_COMMISSION_DEVICE intent's extras.
package com.google.android.gms.home.matter.commissioning;

import android.content.Intent;

public final class SharedDeviceData {
    private static final String P = "com.google.android.gms.home.matter.";

    private final String manualPairingCode;
    private final int vendorId;
    private final int productId;
    private final int deviceType;
    private final String deviceName;
    private final long commissioningWindowExpirationMillis;

    private SharedDeviceData(Intent intent) {
        manualPairingCode = intent.getStringExtra(P + "EXTRA_MANUAL_PAIRING_CODE");
        vendorId = intent.getIntExtra(P + "EXTRA_VENDOR_ID", -1);
        productId = intent.getIntExtra(P + "EXTRA_PRODUCT_ID", -1);
        deviceType = intent.getIntExtra(P + "EXTRA_DEVICE_TYPE", -1);
        deviceName = intent.getStringExtra(P + "EXTRA_DEVICE_NAME");
        commissioningWindowExpirationMillis = intent.getLongExtra(P + "EXTRA_COMMISSIONING_WINDOW_EXPIRATION", -1);
    }

    public static SharedDeviceData fromIntent(Intent intent) { return new SharedDeviceData(intent); }

    /**
     * Only the pairing code has a getter here; the other fields show up only in toString, where
     * Play services' class has a getter for each.
     */
    public String getManualPairingCode() { return manualPairingCode; }

    @Override
    public String toString() {
        return "SharedDeviceData{manualPairingCode=" + manualPairingCode + ", vendorId=" + vendorId
                + ", productId=" + productId + ", deviceType=" + deviceType + ", deviceName=" + deviceName
                + ", commissioningWindowExpirationMillis=" + commissioningWindowExpirationMillis + "}";
    }
}
