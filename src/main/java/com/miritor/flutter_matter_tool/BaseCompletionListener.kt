/*
 * Gives the three CompletionListener callbacks shown here default bodies that only log at debug
 * level. A subclass can override just the events it acts on, and it keeps the logging if it calls
 * super.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipDeviceController

/**
 * Logs each controller event. ChipClient's listeners extend it and act on the events they wait for.
 */
open class BaseCompletionListener : ChipDeviceController.CompletionListener {
    companion object {
        private const val TAG = "BaseCompletionListener"
    }

    override fun onStatusUpdate(status: Int) {
        Log.d(TAG, "onStatusUpdate status: $status")
    }

    /**
     * An errorCode of 0 is logged the same way as a failure; nothing here tells success from
     * failure.
     */
    override fun onPairingComplete(errorCode: Long) {
        Log.d(TAG, "onPairingComplete errorCode: $errorCode")
    }

    override fun onCommissioningComplete(nodeId: Long, errorCode: Long) {
        Log.d(TAG, "onCommissioningComplete nodeId: $nodeId errorCode: $errorCode")
    }
}
