/*
 * Wraps a CHIP device controller and the Android platform objects it needs, and turns the
 * controller's callback-based pairing and commissioning steps into suspend functions. Construction
 * loads the native library and builds the platform. createDeviceController must run before any
 * await method, because they reach the controller through a non-null assertion. Each await method
 * installs a completion listener and only then starts its operation, so callback results land in
 * the suspended coroutine. awaitConnectDeviceUsingBLE returns the connection id that the BLE
 * overload of awaitEstablishPaseConnection takes, and stopController shuts down commissioning and
 * clears the controller.
 */
package com.miritor.flutter_matter_tool

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.CommissionParameters
import chip.devicecontroller.ControllerParams
import chip.devicecontroller.NetworkCredentials
import chip.devicecontroller.ChipStructs
import chip.platform.AndroidBleManager
import chip.platform.AndroidChipPlatform
import chip.platform.ChipMdnsCallbackImpl
import chip.platform.DiagnosticDataProviderImpl
import chip.platform.NsdManagerServiceBrowser
import chip.platform.NsdManagerServiceResolver
import chip.platform.PreferencesConfigurationManager
import chip.platform.PreferencesKeyValueStoreManager
import java.util.Optional
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ChipClient private constructor(context: Context) {

    var androidPlatform: AndroidChipPlatform
    /**
     * Null from construction until createDeviceController runs, and null again after
     * stopController; any await method called in between throws NullPointerException at its
     * non-null assertion.
     */
    private var mChipDeviceController: ChipDeviceController?
    private var context: Context

    /**
     * The constructor is private, so instances come only through this companion, which hands the
     * constructor reference to ChipClientHoler.
     */
    companion object : ChipClientHoler<ChipClient, Context>(::ChipClient) {
        private const val TAG = "ChipClient"
    }

    init {
        this.context = context
        this.mChipDeviceController = null

        // The native library is loaded first, ahead of building the platform and any controller.
        ChipDeviceController.loadJni()
        // Every platform manager except the mDNS callback is built from the same context, covering
        // BLE, key-value storage, configuration, mDNS resolve and browse, and diagnostics.
        this.androidPlatform =
            AndroidChipPlatform(
                AndroidBleManager(context),
                PreferencesKeyValueStoreManager(context),
                PreferencesConfigurationManager(context),
                NsdManagerServiceResolver(context),
                NsdManagerServiceBrowser(context),
                ChipMdnsCallbackImpl(),
                DiagnosticDataProviderImpl(context),
            )

    }

    //MARK: - Functions
    @Synchronized
    fun createDeviceController(fabricId: Long, vendorId: Int)  {
        // Port 0 lets the operating system choose the UDP listen port. Both fail-safe timers are
        // 600 seconds, and the new controller replaces the reference held before.
        this.mChipDeviceController = ChipDeviceController(
            ControllerParams.newBuilder()
                .setUdpListenPort(0)
                .setControllerVendorId(vendorId)
                .setFabricId(fabricId)
                .setEnableServerInteractions(true)
                .setCASEFailsafeTimerSeconds(600)
                .setFailsafeTimerSeconds(600)
                .setAttemptNetworkScanWiFi(true)
                .build()
        )
    }

    /**
     * Does nothing when no controller exists, and stopDnssd below does the same.
     */
    fun startDnssd() {
        this.mChipDeviceController?.startDnssd()
    }

    fun stopDnssd() {
        this.mChipDeviceController?.stopDnssd()
    }

    /**
     * The reference is cleared after shutdown, so later await calls fail fast instead of using a
     * shut-down controller.
     */
    fun stopController() {
        this.mChipDeviceController?.shutdownCommissioning()
        this.mChipDeviceController = null
    }

    fun getController() = this.mChipDeviceController

    /**
     * Throws NullPointerException when no controller has been created.
     */
    private fun getDeviceBeingCommissionedPointer(nodeId: Long):Long {
        return this.mChipDeviceController!!.getDeviceBeingCommissionedPointer(nodeId)
    }

    /**
     * Removes everything from the first percent sign onward, dropping an IPv6 zone suffix, so
     * "fe80::1%wlan0" becomes "fe80::1".
     */
    private fun stripLinkLocalInIpAddress(ipAddress: String): String {
        val regex = "%.*".toRegex()
        return ipAddress.replace(regex, "")
    }

    /**
     * Best-effort cleanup. It reads the current fabric index, then the fabric list, and looks for
     * a fabric whose root public key matches this controller's. If one matches, that fabric is
     * removed. Read failures and a null list resume normally, and only a failed removal resumes
     * with a CommissionError.
     */
    suspend fun awaitDeleteExistFabricIfExist(nodeId: Long): Unit = suspendCoroutine { cont ->
        val pointer = this.getDeviceBeingCommissionedPointer(nodeId)
        // Endpoint 0 is used for the operational credentials cluster.
        val cluster = ChipClusters.OperationalCredentialsCluster(pointer, 0)
        cluster.readCurrentFabricIndexAttribute(object : ChipClusters.IntegerAttributeCallback {
            override fun onSuccess(currentFabricIndex: Int) {
                Log.d(TAG, "read current fabric index success, current index: $currentFabricIndex")
                // The false argument turns off the fabric filter for this read. The current fabric
                // index read above is only logged.
                cluster.readFabricsAttributeWithFabricFilter(object: ChipClusters.OperationalCredentialsCluster.FabricsAttributeCallback {
                    override fun onSuccess(fabrics: List<ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct>?) {
                        if (fabrics == null) {
                            cont.resume(Unit)
                            return
                        }
                        var shouldRemoveFabric = false
                        val controllerRootPublicKey = getController()!!.getControllerRootPublicKey()
                        // The key is rendered by concatenating signed byte values with no
                        // separator, for logging only. For example, bytes 4 and -1 give "4-1".
                        var controllerRootPublicKeyStr = ""
                        for (p in controllerRootPublicKey.indices) {
                            controllerRootPublicKeyStr += controllerRootPublicKey[p].toInt()
                        }
                        Log.d(TAG, "controllerRootPublicKey: $controllerRootPublicKeyStr")
                        for (descriptor in fabrics) {
                            val rootPublicKey = descriptor.rootPublicKey
                            var rootPublicKeyStr = ""
                            for (index in rootPublicKey.indices) {
                                rootPublicKeyStr += rootPublicKey[index].toInt()
                            }
                            Log.d(TAG, "exist fabric index: ${descriptor.fabricIndex} nodeId: ${descriptor.nodeID} rootPublicKey: $rootPublicKeyStr")
                            // Byte-by-byte content comparison, since two separate arrays would
                            // never be equal by reference.
                            if (rootPublicKey.contentEquals(controllerRootPublicKey)) {
                                shouldRemoveFabric = true
                                Log.d(TAG, "removing fabric index: ${descriptor.fabricIndex}")
                                // Removal is asynchronous, so the continuation is resumed from
                                // this callback rather than from the loop.
                                cluster.removeFabric(object : ChipClusters.OperationalCredentialsCluster.NOCResponseCallback {
                                    override fun onError(error: Exception?) {
                                        Log.d(TAG, "remove fabric index: ${descriptor.fabricIndex} failed")
                                        cont.resumeWithException(CommissionError(FlutterMatterToolPlugin.ERROR_CODE_LOGIC, "Delete existed fabric falied."))
                                    }

                                    // A null statusCode also fails the check below, because null
                                    // is not equal to 0.
                                    override fun onSuccess(
                                        statusCode: Int?,
                                        fabricIndex: Optional<Int>,
                                        debugText: Optional<String>
                                    ) {
                                        // A non-zero status is the device refusing the removal.
                                        if (statusCode != 0) {
                                            cont.resumeWithException(CommissionError(FlutterMatterToolPlugin.ERROR_CODE_LOGIC, "Delete existed fabric falied."))
                                            return
                                        }
                                        Log.d(TAG, "removeg fabric index: ${descriptor.fabricIndex} success")
                                        cont.resume(Unit)
                                    }
                                }, descriptor.fabricIndex)
                                // Stops after the first match, so only one removal is issued and
                                // its callback resumes the continuation once.
                                break
                            }
                        }
                        // With a match, the removal callback resumes the coroutine, so resuming
                        // here as well would resume it twice.
                        if (!shouldRemoveFabric) {
                            cont.resume(Unit)
                        }
                    }

                    // A failed fabric list read is treated as nothing to remove.
                    override fun onError(ex: Exception?) {
                        cont.resume(Unit)
                    }

                }, false)
            }

            override fun onError(ex: Exception?) {
                Log.d(TAG, "read current fabric index failed: ${ex?.message}")
                cont.resume(Unit)
            }
        })
    }

    /**
     * Pairs using an onboarding payload string. The listener is set before the call that starts
     * pairing, so early callbacks are not lost.
     */
    suspend fun awaitEstablishPaseConnection(nodeId: Long, onboardingPayload: String, useOnlyOnNetworkDiscovery: Boolean): Unit = suspendCoroutine { cont ->
        Log.d(TAG, "establishPaseConnection")
        this.mChipDeviceController!!.setCompletionListener(object : BaseCompletionListener() {
            override fun onPairingComplete(errorCode: Long) {
                super.onPairingComplete(errorCode)
                if (errorCode != 0L) {
                    Log.d(TAG, "onPairingComplete errorCode: $errorCode")
                    cont.resumeWithException(CommissionError("$errorCode", "pairing complete with error code: $errorCode"))
                } else {
                    cont.resume(Unit)
                }
            }
            override fun onStatusUpdate(status: Int) {
                super.onStatusUpdate(status)
                // A status of 0 is ignored, and the coroutine keeps waiting for onPairingComplete.
                if (status != 0) {
                    cont.resumeWithException(CommissionError("$status", "Pairing complete with error code: $status"))
                }
            }
        })
        this.mChipDeviceController!!.establishPaseConnection(nodeId, onboardingPayload, useOnlyOnNetworkDiscovery)
    }

    /**
     * Pairs over an existing BLE connection, identified by the id that awaitConnectDeviceUsingBLE
     * returns.
     */
    suspend fun awaitEstablishPaseConnection(nodeId: Long, connId: Int, setupPincode: Long): Unit = suspendCoroutine { cont ->
        Log.d(TAG, "establishPaseConnection")
        this.mChipDeviceController!!.setCompletionListener(object : BaseCompletionListener() {
            override fun onPairingComplete(errorCode: Long) {
                super.onPairingComplete(errorCode)
                Log.d(TAG, "onPairingComplete errorCode: $errorCode")
                if (errorCode != 0L) {
                    cont.resumeWithException(CommissionError("$errorCode", "Pairing complete with error code: $errorCode"))
                } else {
                    cont.resume(Unit)
                }
            }
            override fun onStatusUpdate(status: Int) {
                super.onStatusUpdate(status)
                if (status != 0) {
                    cont.resumeWithException(CommissionError("$status", "Pairing complete with error code: $status"))
                }
            }
        })
        // The completion listener is replaced on each call, so only the most recent await method
        // receives controller events.
        this.mChipDeviceController!!.establishPaseConnection(nodeId, connId, setupPincode)
    }

    /**
     * Pairs with a device at a known IP address and port.
     */
    suspend fun awaitEstablishPaseConnection(nodeId: Long, ipAddress: String, port: Int, setupPinCode: Long): Unit = suspendCoroutine { cont ->
        Log.d(TAG, "establishPaseConnection")
        this.mChipDeviceController!!.setCompletionListener(object : BaseCompletionListener() {
            override fun onPairingComplete(errorCode: Long) {
                super.onPairingComplete(errorCode)
                Log.d(TAG, "onPairingComplete errorCode: $errorCode")
                if (errorCode != 0L) {
                    cont.resumeWithException(CommissionError("$errorCode", "Pairing complete with error code: $errorCode"))
                } else {
                    cont.resume(Unit)
                }
            }

            override fun onStatusUpdate(status: Int) {
                super.onStatusUpdate(status)
                if (status != 0) {
                    cont.resumeWithException(CommissionError("$status", "Pairing complete with error code: $status"))
                }
            }

        })
        // The zone suffix is removed before the address reaches the controller.
        this.mChipDeviceController!!.establishPaseConnection(nodeId, stripLinkLocalInIpAddress(ipAddress), port, setupPinCode)
    }

    /**
     * Runs commissioning after PASE has been established for the same nodeId. This listener
     * replaces the PASE listener and reacts only to onCommissioningComplete.
     */
    suspend fun awaitCommissionDevice(nodeId: Long, networkCredentials: NetworkCredentials?): Unit = suspendCoroutine { cont ->
        this.mChipDeviceController!!.setCompletionListener(object : BaseCompletionListener() {
            override fun onCommissioningComplete(nodeId: Long, errorCode: Long) {
                super.onCommissioningComplete(nodeId, errorCode)
                if (errorCode != 0L) {
                    // The numeric error code becomes the CommissionError code string, so an
                    // errorCode of 50 gives code "50".
                    cont.resumeWithException(CommissionError("$errorCode","Commissioning complete with error code: $errorCode"))
                } else {
                    cont.resume(Unit)
                }
            }
        })
        Log.d(TAG, "commissionDevice")
        // Null credentials pass straight to the builder, with no network step chosen here.
        this.mChipDeviceController!!.commissionDevice(nodeId ,
            CommissionParameters.Builder()
                .setNetworkCredentials(networkCredentials)
                .build())
    }

    /**
     * Finds a device advertising the given discriminator, which may be the short form, then opens
     * a GATT connection.
     */
    suspend fun awaitConnectDeviceUsingBLE(discriminator: Int, isShortDiscriminator: Boolean): Int {
        val bluetoothManager = BluetoothManager(this)
        val bluetoothDevice =
            bluetoothManager.getBluetoothDevice(this.context, discriminator, isShortDiscriminator)
        if (bluetoothDevice == null) {
            throw Exception("Device not found! Make sure your device is in pairing mode.")
        }
        var bluetoothGatt: BluetoothGatt? = null
        // The counter starts at 0 and the loop runs while i <= 5, giving at most six connect
        // attempts, and it stops at the first non-null result.
        var i = 0
        //最多尝试连接六次
        while (bluetoothGatt == null && i <= 5) {
            bluetoothGatt = bluetoothManager.connect(this.context, bluetoothDevice)
            Log.d(TAG, i.toString())
            ++i
        }
        // Every attempt returned null, so the error tells the user to move closer to the device.
        if (bluetoothGatt == null) {
            throw Exception("Connect device failed! Try get closer to the device.")
        }
        // The id comes from the manager's state after the successful connect, and callers pass it
        // as connId to awaitEstablishPaseConnection.
        return bluetoothManager.getConnectionId()
    }
}
