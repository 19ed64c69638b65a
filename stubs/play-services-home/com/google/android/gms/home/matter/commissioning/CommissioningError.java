// Stand-in for Play services' Matter CommissioningError: why the app's commissioning service failed.
package com.google.android.gms.home.matter.commissioning;

public enum CommissioningError {
    OTHER
}
