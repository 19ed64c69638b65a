// Stand-in for Google Play services' Matter API entry point (play-services-home):
// hands out the commissioning client.
package com.google.android.gms.home.matter;

import android.content.Context;
import com.google.android.gms.home.matter.commissioning.CommissioningClient;

public final class Matter {
    private Matter() {}

    public static CommissioningClient getCommissioningClient(Context context) {
        return new CommissioningClient(context);
    }
}
