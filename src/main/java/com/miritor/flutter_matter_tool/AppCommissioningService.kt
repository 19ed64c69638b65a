/*
 * Runs as a bound service: onCreate builds the CommissioningService with this class as its
 * callback, onBind hands out that service's binder, and each request is then commissioned on an IO
 * coroutine. The node id is read from shared preferences, where it must already be stored, and the
 * same id goes back to the caller as the completion token. Both CHIP steps, PASE to the given
 * address and then commissioning, go through the shared ChipClient instance. Any exception along
 * the way becomes a generic commissioning error.
 */
package com.miritor.flutter_matter_tool

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.android.gms.home.matter.commissioning.CommissioningCompleteMetadata
import com.google.android.gms.home.matter.commissioning.CommissioningError
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata
import com.google.android.gms.home.matter.commissioning.CommissioningService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The commissioning service named in openCommissionFlow's request. Google Play services binds it
 * and, once its own screen has found the device, asks it to commission the device onto this app's
 * fabric. The token it reports is the node id, which onActivityResult reads back.
 */
class AppCommissioningService : Service(), CommissioningService.Callback {
    companion object {
        private const val TAG = "AppCommissioningService"
    }

    /**
     * With a SupervisorJob, one failed request does not cancel the scope for later ones. onDestroy
     * cancels the scope, which stops any commissioning still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var commissioningService: CommissioningService

    override fun onCreate() {
        super.onCreate()
        // This must run in onCreate, before onBind. Reading the lateinit field any earlier would
        // throw UninitializedPropertyAccessException.
        commissioningService = CommissioningService.Builder(this).setCallback(this).build()
    }

    override fun onBind(intent: Intent): IBinder {
        return commissioningService.asBinder()
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    override fun onCommissioningRequested(metadata: CommissioningRequestMetadata) {
        Log.d(TAG, "onCommissioningRequested: ${metadata.networkLocation.ipAddress}:${metadata.networkLocation.port}")
        serviceScope.launch {
            try {
                // openCommissionFlow stores the node id before it asks Play services to commission
                val prefs = getSharedPreferences("com.miritor.flutter_matter_tool.commission", Context.MODE_PRIVATE)
                // The code checks for the key instead of trusting getLong's default, so a missing
                // id fails here and node 0 is never commissioned.
                if (!prefs.contains("commissionNodeId")) {
                    throw IllegalStateException("no node id stored for commissioning")
                }
                val nodeId = prefs.getLong("commissionNodeId", 0)
                val chipClient = ChipClient.getInstance(applicationContext)
                // The PASE session must be up before awaitCommissionDevice, which runs next under
                // the same node id.
                chipClient.awaitEstablishPaseConnection(
                    nodeId,
                    metadata.networkLocation.ipAddress.hostAddress!!,
                    metadata.networkLocation.port,
                    metadata.passcode
                )
                chipClient.awaitCommissionDevice(nodeId, null)
                Log.d(TAG, "commissioned node $nodeId")
                // The token is the node id in decimal, for example "12345" for node 12345.
                commissioningService.sendCommissioningComplete(
                    CommissioningCompleteMetadata.builder().setToken(nodeId.toString()).build()
                )
            } catch (e: Exception) {
                Log.e(TAG, "commissioning failed", e)
                // Every failure, including a missing node id, is reported as OTHER; only the log
                // keeps the cause.
                commissioningService.sendCommissioningError(CommissioningError.OTHER)
            }
        }
    }
}
