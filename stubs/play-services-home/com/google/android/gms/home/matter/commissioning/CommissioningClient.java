// Stand-in for Play services' Matter CommissioningClient: turns a request into an IntentSender for
// Play services' commissioning / sharing screen.
package com.google.android.gms.home.matter.commissioning;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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
        // Keeping the request in a static field belongs to this stub alone; Play services passes
        // it to its own screen.
        lastCommissioningRequest = request;
        return Tasks.forResult(senderFor(new Intent(ACTION_COMMISSION_DEVICE_SCREEN)));
    }

    public Task<IntentSender> shareDevice(ShareDeviceRequest request) {
        // The request is ignored here, unlike Play services, which reads it to share the device.
        return Tasks.forResult(senderFor(new Intent(ACTION_SHARE_DEVICE_SCREEN)));
    }

    private IntentSender senderFor(Intent intent) {
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(context, 0, intent, flags).getIntentSender();
    }
}
