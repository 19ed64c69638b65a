// Stand-in for Play services' Matter CommissioningRequestMetadata: the device Play services asks the
// app's commissioning service to commission (where it is, its passcode).
package com.google.android.gms.home.matter.commissioning;

import com.google.android.gms.home.matter.common.DeviceDescriptor;
import com.google.android.gms.home.matter.common.NetworkLocation;

public final class CommissioningRequestMetadata {
    private final NetworkLocation networkLocation;
    private final long passcode;

    /**
     * The descriptor is dropped; Play services' class keeps it for getDeviceDescriptor.
     */
    public CommissioningRequestMetadata(DeviceDescriptor deviceDescriptor, NetworkLocation networkLocation, long passcode) {
        this.networkLocation = networkLocation;
        this.passcode = passcode;
    }

    public NetworkLocation getNetworkLocation() { return networkLocation; }
    public long getPasscode() { return passcode; }
}
