// Stand-in for Play services' Matter CommissioningClient: turns a request into an IntentSender for
// Play services' commissioning / sharing screen, the request's contents carried as extras.
package com.google.android.gms.home.matter.commissioning;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.home.matter.common.DeviceDescriptor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class CommissioningClient {
    private static final String P = "com.google.android.gms.home.matter.";
    public static final String ACTION_COMMISSION_DEVICE_SCREEN = P + "ACTION_COMMISSION_DEVICE_SCREEN";
    public static final String ACTION_SHARE_DEVICE_SCREEN = P + "ACTION_SHARE_DEVICE_SCREEN";

    /** The last request given to commissionDevice, for whoever plays Play services' screen. */
    public static volatile CommissioningRequest lastCommissioningRequest;

    private final Context context;

    public CommissioningClient(Context context) { this.context = context; }

    public Task<IntentSender> commissionDevice(CommissioningRequest request) {
        lastCommissioningRequest = request;
        Intent intent = new Intent(ACTION_COMMISSION_DEVICE_SCREEN)
                .putExtra(P + "EXTRA_COMMISSIONING_SERVICE", request.getCommissioningService())
                .putExtra(P + "EXTRA_ONBOARDING_PAYLOAD", request.getOnboardingPayload());
        DeviceInfo info = request.getDeviceInfo();
        if (info != null) {
            intent.putExtra(P + "EXTRA_VENDOR_ID", info.getVendorId())
                    .putExtra(P + "EXTRA_PRODUCT_ID", info.getProductId());
        }
        return Tasks.forResult(senderFor(intent));
    }

    public Task<IntentSender> shareDevice(ShareDeviceRequest request) {
        Intent intent = new Intent(ACTION_SHARE_DEVICE_SCREEN)
                .putExtra(P + "EXTRA_DEVICE_NAME", request.getDeviceName());
        DeviceDescriptor d = request.getDeviceDescriptor();
        if (d != null) {
            intent.putExtra(P + "EXTRA_VENDOR_ID", d.getVendorId())
                    .putExtra(P + "EXTRA_PRODUCT_ID", d.getProductId())
                    .putExtra(P + "EXTRA_DEVICE_TYPE", d.getDeviceType());
        }
        CommissioningWindow w = request.getCommissioningWindow();
        if (w != null) {
            intent.putExtra(P + "EXTRA_PASSCODE", w.getPasscode())
                    .putExtra(P + "EXTRA_WINDOW_OPEN_MILLIS", w.getWindowOpenMillis())
                    .putExtra(P + "EXTRA_DURATION_SECONDS", w.getDurationSeconds());
            if (w.getDiscriminator() != null) {
                intent.putExtra(P + "EXTRA_DISCRIMINATOR", w.getDiscriminator().getLongValue());
            }
        }
        return Tasks.forResult(senderFor(intent));
    }

    private IntentSender senderFor(Intent intent) {
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(context, 0, intent, flags).getIntentSender();
    }
}
